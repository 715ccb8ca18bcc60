/*
 * Holds the screen size set by setScreenSize and derives from it, lazily on first use,
 * per-ScreenType offsets, usable heights and scales, which screens read through the getters. The
 * remaining methods put work on the UI thread through one main-looper Handler: plain or delayed
 * posts, toasts, dialogs, and layouts added over or removed from the game view.
 */
package com.torderen.tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.torderen.AbGActivity;
import com.torderen.GameHost;
import com.torderen.memegenerator.R;

/**
 * Screen size and the per-ScreenType metrics, plus the UI-thread helpers that screens use.
 */
public class ScreenTools {
    public enum ScreenType {ADS_SHOWN, ADS_NEVER_SHOWN}

    /** Height of the band kept for an ad, in dp. No ad is shown in it. */
    private static final float AD_BAND_DP = 50f;

    public static int screenWidth;
    public static int screenHeight;
    /**
     * volatile so a reset made on one thread is seen by getters on another; false means the arrays
     * are stale.
     */
    public static volatile boolean loaded = false;

    private static float density = 1f;
    /**
     * These arrays are indexed by ScreenType ordinal and are filled only by load.
     */
    private static final float[] offsets = new float[ScreenType.values().length];
    private static final float[] heights = new float[ScreenType.values().length];
    private static final float[] scales = new float[ScreenType.values().length];

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void setScreenSize(Activity activity, int width, int height) {
        screenWidth = width;
        screenHeight = height;
        density = activity.getResources().getDisplayMetrics().density;
        // Forces the next getter to call load with the new size and density.
        loaded = false;
    }

    /**
     * Works out, for each ScreenType, the ad band at the top, the height left below it and the
     * scale at which a 360 x 640 dp design fits that area.
     */
    public static synchronized void load() {
        for (ScreenType type : ScreenType.values()) {
            // Only ADS_SHOWN keeps a band; the density turns its dp height into pixels.
            float band = type == ScreenType.ADS_SHOWN ? AD_BAND_DP * density : 0f;
            offsets[type.ordinal()] = band;
            heights[type.ordinal()] = screenHeight - band;
            // Example: a 1080 x 1920 screen at density 3 gives ADS_SHOWN a 150 px band, height
            // 1770 and scale min(3, 2.765625) = 2.765625. ADS_NEVER_SHOWN gets offset 0, height
            // 1920 and scale 3.
            scales[type.ordinal()] = Math.min(screenWidth / 360f, (screenHeight - band) / 640f);
        }
        loaded = true;
    }

    /**
     * Loads on demand, so a getter returns current values even if nothing called load since the
     * last setScreenSize.
     */
    public static float getOffset(ScreenType type) {
        if (!loaded) {
            load();
        }
        return offsets[type.ordinal()];
    }

    public static float getScreenHeight(ScreenType type) {
        if (!loaded) {
            load();
        }
        return heights[type.ordinal()];
    }

    public static float getScale(ScreenType type) {
        if (!loaded) {
            load();
        }
        return scales[type.ordinal()];
    }

    public static void post(Runnable runnable) {
        mainHandler.post(runnable);
    }

    /** Runs at once on the UI thread, else posts there. */
    public static void runOnUiThread(Runnable runnable) {
        // On the main thread the runnable finishes before this method returns; from any other
        // thread it runs later, in post order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /**
     * Runs on the UI thread after delayMs. With onlyWhileCurrent set it runs only if host is still
     * the current activity then.
     */
    public static void runDelayed(final Runnable runnable, int delayMs, final boolean onlyWhileCurrent,
                                  final GameHost host) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check happens when the delay ends, not when the runnable is posted, so a
                // runnable queued for an activity that has since been replaced is dropped.
                if (!onlyWhileCurrent || AbGActivity.isCurrentActivity(host)) {
                    runnable.run();
                }
            }
        }, delayMs);
    }

    /**
     * Marks a screen transition; on start the callback, which swaps the screens, runs at once on
     * the UI thread.
     */
    public static void setTransitionActive(boolean active, Activity activity, final GameHost.FrameCallback callback) {
        // An inactive transition or a null callback does nothing.
        if (active && callback != null) {
            runOnUiThread(callback);
        }
    }

    /** Inflates a layout over the game view, in the frame that holds it. */
    public static void addLayout(Activity activity, int layoutId) {
        // The layout is inflated into the game view's parent after its existing children, so it
        // draws above the game view.
        ViewGroup frame = (ViewGroup) activity.findViewById(R.id.gameRenderView).getParent();
        View.inflate(activity, layoutId, frame);
    }

    public static void removeLayout(Activity activity, int rootId) {
        // A missing view makes this a no-op.
        View root = activity.findViewById(rootId);
        if (root != null) {
            ((ViewGroup) root.getParent()).removeView(root);
        }
    }

    public static void showToast(Activity activity, CharSequence text) {
        showToast(activity, text, false);
    }

    public static void showToast(final Activity activity, final CharSequence text, final boolean longDuration) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A dialog with up to three buttons, shown through the host. A null button text leaves that
     * button out; a null listener only closes the dialog.
     */
    public static void showAlertDialog(final GameHost host, final String title, final String message,
                                       final boolean isHtml,
                                       final String neutralText, final DialogInterface.OnClickListener neutral,
                                       final String positiveText, final DialogInterface.OnClickListener positive,
                                       final String negativeText, final DialogInterface.OnClickListener negative) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(host.getActivity());
                builder.setTitle(title);
                // With isHtml set, the message is parsed as HTML markup; otherwise it is shown as
                // plain text.
                builder.setMessage(isHtml ? Html.fromHtml(message) : message);
                if (neutralText != null) {
                    builder.setNeutralButton(neutralText, neutral);
                }
                if (positiveText != null) {
                    builder.setPositiveButton(positiveText, positive);
                }
                if (negativeText != null) {
                    builder.setNegativeButton(negativeText, negative);
                }
                // The host, not this class, shows the dialog.
                host.showDialog(builder.create());
            }
        });
    }
}
