/*
 * Static helpers for asking the user to rate the app, opening its store page, counting days since
 * 2000 and checking the running package name. showRateDialog gates on shouldAskToRate, which reads
 * and updates counters in the host's preferences, and then picks one of three dialogs. The dialogs
 * are built on the UI thread and log each step through AnalyticsTools, which must be initialized
 * first. The star dialog's listeners share the static fields ratingInitial, ratingSent and
 * commentRequested, so these always hold the values of the most recently opened star dialog.
 */
package com.torderen.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderen.GameHost;
import com.torderen.memegenerator.AppPreferences;
import com.torderen.memegenerator.DrawResources;
import com.torderen.memegenerator.R;

import java.util.Calendar;
import java.util.List;

public class MiscTools {
    public enum RateStyle{
        NORMAL, FILTERED, MEME_STYLE
    }

    /**
     * First star chosen in the current filtered dialog, from 1 to 5, or -1 before any choice; it
     * is reset each time that dialog opens.
     */
    private static int ratingInitial=-1;
    private static int ratingSent;
    /**
     * Set once the user picks a star different from their first choice; it reveals the comment
     * prompt on Submit.
     */
    private static boolean commentRequested=false;

    /**
     * Counts whole days from 1 January 2000 to today in the default calendar, adding one day for
     * each leap year before the current year. E.g. on 2 January 2001, year is 1 and day is 1; the
     * loop's i=0 adds 365 plus 1 (0%400==0), giving 367.
     */
    public static int daysSince2000() {
        int daysSince2000 = 0;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR) - 2000;
        int day = calendar.get(Calendar.DAY_OF_YEAR) - 1;
        for (int i = 0; i < year; i++) {
            daysSince2000 += 365;
            // i is the offset from 2000, and 2000 is divisible by 4, 100 and 400, so testing i
            // gives the same result as testing the year 2000+i.
            if ((i % 4 == 0 && i % 100 != 0) || (i % 400 == 0)) {
                daysSince2000++;
            }
        }
        daysSince2000 += day;
        return daysSince2000;
    }

    /**
     * Nothing is shown unless shouldAskToRate returns true. NORMAL goes to the plain three-button
     * dialog; FILTERED and MEME_STYLE go to their own dialogs.
     */
    public static void showRateDialog(final GameHost host, RateStyle style){
        if(shouldAskToRate(host)){
            if (style!=RateStyle.NORMAL && !AppPreferences.isRatingSuppressed()) {
                if (style == RateStyle.FILTERED) {
                    showFilteredRateDialog(host);
                } else if (style == RateStyle.MEME_STYLE) {
                    showMemeRateDialog(host);
                }
            }else{
                showRateNowDialog(host);
            }
        }
    }

    /**
     * This call has side effects. When the base checks pass and the current meme count hasn't been
     * prompted yet, it bumps a stored call counter and returns true only when the counter's
     * previous value is 2 or 30. E.g. the third qualifying call reads 2. It then marks this meme
     * count as asked, increments prefNumTimesAskedToRate and returns true.
     */
    public static boolean shouldAskToRate(GameHost host){
        // The base checks are: rating not suppressed, not already rated, not opted out, and
        // DrawResources initialized with a standard aspect ratio.
        if(!AppPreferences.isRatingSuppressed() && !hasRatedGame(host) && !host.getApp().getPreferences().getBoolean("DontAskAgainToRateGame",false) &&
            DrawResources.isInitialized() && DrawResources.getInstance().isStandardAspect){
            // Keying the asked flag by the meme count allows at most one prompt for each number of
            // memes created.
            int numMemeCreated = host.getApp().getPreferences().getInt("prefNumMemeCreated", 0);
            boolean alreadyAskedForNumMemeCreated = host.getApp().getPreferences().getBoolean(
            "prefAlreadyAskedForNumMemeCreated_" + numMemeCreated, false);
            if (!alreadyAskedForNumMemeCreated) {
                int numTimesShouldHaveBeenAskedToRate = host.getApp().getPreferences().
                    getInt("prefNumTimesShouldHaveBeenAskedToRate", 0);
                int[] thresholdToPrompt={2,30};
                // the stored counter is incremented, but the previous value is compared
                host.getApp().getPreferences().put("prefNumTimesShouldHaveBeenAskedToRate", numTimesShouldHaveBeenAskedToRate + 1);
                for (int aThresholdToPrompt : thresholdToPrompt) {
                    if (numTimesShouldHaveBeenAskedToRate == aThresholdToPrompt) {
                        host.getApp().getPreferences().put("prefAlreadyAskedForNumMemeCreated_" + numMemeCreated, true);
                        int numTimesAskedToRate = host.getApp().getPreferences().
                        getInt("prefNumTimesAskedToRate", 0);
                        numTimesAskedToRate++;
                        host.getApp().getPreferences().put("prefNumTimesAskedToRate", numTimesAskedToRate);
                        host.getApp().getPreferences().put("prefAlreadyAskedForNumMemeCreated_" + numMemeCreated, true);
                        return  true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * "Don't ask again" stores the opt-out flag that shouldAskToRate checks. "Rate Now" marks the
     * app rated and opens the store. "Maybe later" stores nothing, so a later call may ask again.
     */
    private static void showRateNowDialog(final GameHost host){
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int which) {
                host.getApp().getPreferences().put("HasRatedGame", true);
                openStore(host,false);
            }
        };
        ScreenTools.showAlertDialog(host,
            "Please rate our app",
            "Good rating motivates us to create more apps like this. Thanks!<br>",
            true,"Don't ask again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    host.getApp().getPreferences().put("DontAskAgainToRateGame", true);
                }
            },"Rate Now",onClickListener,"Maybe later",null);
    }


    private static final String[] ratingLabels=new String[]{"Hated it","Disliked it","It's OK","Liked it","Loved it"};
    private static long lastDialogTime=0;
    /**
     * Builds the star-rating dialog. Stars 1 to 4 only record a choice and enable Submit. Submit
     * first reveals a comment box; a second press logs the rating and comment and closes the
     * dialog. Star 5's own listener marks the app rated, then after 300 ms and another 120 ms
     * closes the dialog and opens the store with a scroll hint.
     */
    private static void showFilteredRateDialog(final GameHost host){
        final Activity activity=host.getActivity();
        // The shared state is reset here, before the new dialog can receive any touch.
        ratingInitial=-1;
        commentRequested=false;
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View layout= View.inflate(activity, R.layout.rate_dialog, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("Rate our App");
                builder.setView(layout);
                // An empty listener is still passed so the dialog gets a positive button. Its
                // handling is replaced below by a View listener, which, unlike a builder listener,
                // does not close the dialog by itself.
                builder.setPositiveButton("Submit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTools.sendRatingEvent("Rate-filtered dialog - clicked 'Cancel'");
                    }
                });
                final AlertDialog dialog = builder.create();
                // Nothing behind this dialog is dimmed.
                dialog.getWindow().setDimAmount(0);
                host.showDialog(dialog);
                AnalyticsTools.sendRatingEvent("Rate-filtered dialog - opened");
                lastDialogTime=System.currentTimeMillis();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AnalyticsTools.sendRatingEvent("Rate-filtered dialog - dismissed(all)");
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AnalyticsTools.sendRatingEvent("Rate-filtered dialog - canceled(back,outside)");
                    }
                });
                try {
                    // Centers the platform's title view, looked up by its framework id name. If
                    // the view is missing or the lookup throws, the title keeps its default
                    // alignment.
                    TextView tv=(TextView)dialog.findViewById(activity.getResources().getIdentifier("alertTitle", "id", "android"));
                    if(tv!=null)
                        tv.setGravity(Gravity.CENTER);
                }catch(Exception e){}
                // Submit stays disabled until a star is touched; bindStarTouch enables it.
                final Button button=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                button.setEnabled(false);
                // The first press hides the two prompt texts and shows the comment field, plus its
                // prompt if the star choice changed. It then swaps in the final listener, so the
                // second press sends.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.findViewById(R.id.rate_dialog_text1).setVisibility(View.GONE);
                        dialog.findViewById(R.id.rate_dialog_text2).setVisibility(View.GONE);
                        if (commentRequested) {
                            dialog.findViewById(R.id.rate_dialog_comment_text).setVisibility(View.VISIBLE);
                        }
                        dialog.findViewById(R.id.rate_dialog_comment).setVisibility(View.VISIBLE);
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Any failure while reading or sending is swallowed, so the
                                    // submit event is still logged and the dialog still closes.
                                    final String comment = ((EditText) dialog.findViewById(R.id.rate_dialog_comment)).getText().toString();
                                    dialog.findViewById(R.id.rate_dialog_comment).setVisibility(View.VISIBLE);
                                    AnalyticsTools.sendRatingEvent("RATING tried to rate: init = " + ratingInitial + ", sent = " + ratingSent);
                                        AnalyticsTools.sendRatingEvent("RATING tried to send rating=" + ratingSent + ", comment=" + comment);
                                }catch(Exception e){}
                                AnalyticsTools.sendRatingEvent("Rate-filtered dialog - clicked 'Submit',1-4star");
                                dialog.dismiss();
                            }
                        });
                    }
                });

                final TextView textView=(TextView) dialog.findViewById(R.id.rate_dialog_text3);

                final ImageView[] views=new ImageView[]{(ImageView)dialog.findViewById(R.id.rate_now_star1),
                    (ImageView)dialog.findViewById(R.id.rate_now_star2),
                    (ImageView)dialog.findViewById(R.id.rate_now_star3),
                    (ImageView)dialog.findViewById(R.id.rate_now_star4),
                    (ImageView)dialog.findViewById(R.id.rate_now_star5)};

                // Only stars 1 to 4 are bound here; star 5 gets the store-opening listener below
                // until a lower star is touched.
                for(int i=0;i<4;i++)
                    bindStarTouch(host,dialog,views,i);

                views[4].setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // All star listeners are cleared at once and the stars get a dark tint, so
                        // further touches do nothing during the delayed close.
                        for(int i=0;i<5;i++) {
                            views[i].setOnTouchListener(null);
                            views[i].setBackgroundColor(0x1F000000);
                        }
                        host.getApp().getPreferences().put("HasRatedGame", true);
                        AnalyticsTools.sendRatingEvent("RATING clicked '5-star' in 'Rate this App' dialog");
                        ScreenTools.runDelayed(new Runnable() {
                            @Override
                            public void run() {
                                for(int i=0;i<5;i++)
                                    views[i].setBackgroundColor(0x00000000);
                                ScreenTools.runDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsTools.sendRatingEvent("Rate-filtered dialog - clicked 'Submit',5star");
                                        dialog.dismiss();
                                        openStore(host,true);
                                    }
                                },120,false,host);
                            }
                        },300,false,host);
                        // The action is not checked, so this runs on the first touch event, and
                        // because it clears itself it runs once.
                        return true;
                    }
                });
            }
        });
    }

    /**
     * Binds a handler on the star at idx (0-based). On ACTION_DOWN it colors stars 0..idx green
     * and the rest gray, shows the matching label, enables Submit and records idx+1. E.g. touching
     * the third star (idx 2) first sets ratingInitial and ratingSent to 3; touching the fourth
     * afterwards sets ratingSent to 4 and commentRequested to true.
     */
    public static void bindStarTouch(final GameHost host, final AlertDialog dialog, final ImageView[] views, final int idx){
        final TextView textView=(TextView) dialog.findViewById(R.id.rate_dialog_text3);
        final Button button=dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        views[idx].setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN){
                    for(int i=0;i<5;i++) {
                        views[i].setImageResource(i<=idx?R.drawable.rate_star_green:R.drawable.rate_star_gray);
                    }
                    textView.setText(ratingLabels[idx]);
                    button.setEnabled(true);
                    if(ratingInitial==-1){
                        ratingInitial=idx+1;
                    }else if(ratingInitial!=idx+1){
                        commentRequested=true;
                    }
                    ratingSent=idx+1;
                    // Picking any of stars 1 to 4 replaces star 5's store-opening handler with
                    // this ordinary one. After a lower choice, choosing 5 only records it.
                    if(idx!=4)
                        bindStarTouch(host,dialog,views,4);
                    // Any star choice marks the app as rated, which stops shouldAskToRate from
                    // asking again.
                    host.getApp().getPreferences().put("HasRatedGame",true);
                }
                // The event is not consumed; only ACTION_DOWN is acted on.
                return false;
            }
        });
    }

    /**
     * Shows a dark-themed dialog over a fully dimmed background. Its Rate button logs the click,
     * closes the dialog and opens the store without the scroll hint. Cancel, dismiss and back or
     * outside cancel are each logged under the same prefix.
     */
    public static void showMemeRateDialog(final GameHost host){
        final Activity activity=host.getActivity();
        ScreenTools.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String ratingPostfix = "Rate";
                // The prefix takes only the first letter of ratingPostfix, giving "Rate-meme-R
                // dialog - ".
                final String prefix = "Rate-meme-" + ratingPostfix.substring(0, 1) + " dialog - ";
                View layout = View.inflate(activity, R.layout.rate_dialog_meme1, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_DARK);
                builder.setView(layout);

                builder.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {/*.onClick method gets overwritten later*/
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        AnalyticsTools.sendRatingEvent(prefix + "clicked 'Cancel'");
                    }
                });

                final AlertDialog dialog = builder.create();
                dialog.getWindow().setDimAmount(1);
                host.showDialog(dialog);
                AnalyticsTools.sendRatingEvent(prefix + "opened");
                lastDialogTime = System.currentTimeMillis();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        AnalyticsTools.sendRatingEvent(prefix + "dismissed(all)");
                    }
                });
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        AnalyticsTools.sendRatingEvent(prefix + "canceled(back,outside)");
                    }
                });
                final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // Setting the button's View listener overrides the builder's no-op listener, so
                // the dialog closes only through the dismiss call here.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AnalyticsTools.sendRatingEvent(prefix + "clicked PositiveButton");
                        dialog.dismiss();
                        openStore(host, false);
                    }
                });
            }
        });
    }

    public static boolean hasRatedGame(GameHost host){
        return host.getApp().getPreferences().getBoolean("HasRatedGame",false);
    }

    /**
     * Opens the app's store page through a market: URI as a separate task kept out of history. If
     * no activity takes that URI, the failure is logged and the http store page is opened instead.
     * With showScrollHint, a toast tells the user to scroll down.
     */
    public static void openStore(final GameHost host, boolean showScrollHint){
        Uri uri = Uri.parse("market://details?id="+host.getActivity().getPackageName());
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        // FLAG_ACTIVITY_NEW_DOCUMENT exists from API 21 (LOLLIPOP); older releases get
        // CLEAR_WHEN_TASK_RESET instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        else
            flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
        i.addFlags(flags);

        // The resolve check only logs. startActivity is tried either way, and its
        // ActivityNotFoundException chooses the fallback.
        List<ResolveInfo> resolveInfos = host.getActivity().getPackageManager().queryIntentActivities(i,0);
        if(resolveInfos.size()==0){
            AnalyticsTools.sendRatingEvent("RATING can't handle intent to open store");
        }
        try{
            host.getActivity().startActivity(i);
            // The hint toast is shown 2000 ms after the store opens.
            if(showScrollHint){
                ScreenTools.runDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScreenTools.showToast(host.getActivity(), Html.fromHtml("<big><b>Scroll down to rate our app.</b></big>"),true);
                    }
                },2000,false,host);
            }
        }catch (ActivityNotFoundException e){
            AnalyticsTools.sendRatingEvent("RATING failed to open store");
            host.getActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + host.getActivity().getPackageName())));
        }
    }

    /**
     * Set when checkPackageIntegrity finds an unexpected package name; read through isTampered.
     */
    private static boolean tampered=false;


    /**
     * Checks that the running package name contains an expected substring. On a mismatch it
     * reports through AnalyticsTools, sets tampered, and schedules a randomly chosen throwable
     * after a random delay of 0 to 5000 ms.
     */
    public static void checkPackageIntegrity(final GameHost host){
        final String packageName=host.getActivity().getPackageName();
        if (!packageName.contains("com" + (Math.random() > -1 ? ".exa" : "a") + (Math.random() > -1 ? "mplea" : "b") + (Math.random() > -1 ? "pp" : "c") + (Math.random() > -1 ? "s." : "d"))) {
            AnalyticsTools.reportException(host.getActivity(), new NullPointerException("HACKING ATTEMPT: " + packageName), true);
            tampered=true;
            ScreenTools.runDelayed(new Runnable() {
                @Override
                public void run() {
                    // Math.random() is below 1, so the index is 0 to 4; two of the five values map
                    // to NullPointerException.
                    switch ((int) (Math.random() * 5)) {
                    case 0:
                    case 1:
                        throw new NullPointerException();
                    case 2:
                        throw new IndexOutOfBoundsException();
                    case 3:
                        throw new OutOfMemoryError();
                    case 4:
                        throw new IllegalThreadStateException();
                    }
                    if (Math.random() > 0.9) {
                        ScreenTools.showToast(host.getActivity(), "HACKING DETECTED! REPORT SENT!");
                    }
                }
            }, (int) (5000 * Math.random()), false, host);
        }
    }

    public static boolean isTampered() {
        return tampered;
    }
}
