/*
 * Drives the launched app's rating prompt through MiscTools and the shared AppState prefs. Each
 * test presets counters such as prefNumTimesShouldHaveBeenAskedToRate and prefNumMemeCreated, then
 * calls shouldAskToRate or showRateDialog. It then checks the stored counts, the dialog's buttons
 * and views, and the store intent the activity started. askToRate and click both call app.run(50)
 * after acting, so the dialog and its button handlers have run before anything is asserted. The
 * activity is closed after every test.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torderen.memegenerator.b.AppState;
import com.torderen.tool.MiscTools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** The rating prompt's rules and its FILTERED and NORMAL dialogs, asked of the launched app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RatingTest {
    private AppDriver app;
    private AppState prefs;

    @Before
    public void launch() {
        app = AppDriver.launchToMainMenu();
        prefs = AppState.getInstance();
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Takes the next started activity's intent from the shadow, so each call uses it up. It gives
     * null when nothing was started, which is how a test shows that no store page opened.
     */
    private Uri storePage() {
        Intent intent = shadowOf(app.activity).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    /**
     * The store page the rate buttons are expected to open, compared by Uri equality.
     */
    private static final Uri STORE = Uri.parse("market://details?id=com.torderen.memegenerator");

    /** Asks for a rating in the given style when the counted asks before it are asked. */
    private AlertDialog askToRate(int asked, MiscTools.RateStyle style) {
        // Presets the number of earlier counted asks. The tests pass 2 or 30, the counts just
        // before the third and thirty-first asks named in the first test.
        prefs.put("prefNumTimesShouldHaveBeenAskedToRate", asked);
        MiscTools.showRateDialog(app.activity, style);
        app.run(50);
        // The shadow keeps the most recently shown dialog, so this is the one showRateDialog just
        // opened.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        app.run(50);
    }

    @Test
    public void askIsDueOnTheThirdAndThirtyFirstCountedCallOncePerMemeCount() {
        // With one meme created, all four calls below fall on the same meme count.
        prefs.put("prefNumMemeCreated", 1);
        StringBuilder answers = new StringBuilder();
        // Calls 1 and 2 answer n and call 3 answers Y. Call 4 answers n and is not counted, so the
        // counter stays at 3.
        for (int i = 0; i < 4; i++) {
            answers.append(MiscTools.shouldAskToRate(app.activity) ? 'Y' : 'n');
        }
        // The third call asks; later calls for the same meme count are not even counted.
        assertEquals("nnYn", answers.toString());
        assertEquals(3, prefs.getInt("prefNumTimesShouldHaveBeenAskedToRate", 0));
        // Memes 2 to 28 make 27 more counted calls, taking the counter from 3 to 30 without an
        // ask. Meme 29 then makes the thirty-first counted call, which asks.
        for (int memes = 2; memes <= 28; memes++) {
            prefs.put("prefNumMemeCreated", memes);
            assertFalse(MiscTools.shouldAskToRate(app.activity));
        }
        prefs.put("prefNumMemeCreated", 29);
        assertTrue(MiscTools.shouldAskToRate(app.activity));
        // Only the asks that came due are counted here: the third and the thirty-first call, so 2.
        assertEquals(2, prefs.getInt("prefNumTimesAskedToRate", 0));
    }

    @Test
    public void normalDialogDontAskAgainStopsLaterAsks() {
        AlertDialog dialog = askToRate(2, MiscTools.RateStyle.NORMAL);
        assertEquals("Don't ask again", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        click(dialog, AlertDialog.BUTTON_NEUTRAL);

        // A counter of 30 would make the next call the thirty-first. The false answer, with the
        // counter left at 30, shows that after Don't ask again there is neither an ask nor any
        // counting.
        prefs.put("prefNumTimesShouldHaveBeenAskedToRate", 30);
        prefs.put("prefNumMemeCreated", 1);
        assertFalse(MiscTools.shouldAskToRate(app.activity));
        assertEquals(30, prefs.getInt("prefNumTimesShouldHaveBeenAskedToRate", 0));
    }

    @Test
    public void normalDialogRateNowOpensTheStoreAndMaybeLaterChangesNothing() {
        // The negative button marks nothing as rated and starts no activity; only the positive
        // press on the later ask opens the store.
        click(askToRate(2, MiscTools.RateStyle.NORMAL), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(MiscTools.hasRatedGame(app.activity));
        assertEquals(null, storePage());

        prefs.put("prefNumMemeCreated", 1);
        click(askToRate(30, MiscTools.RateStyle.NORMAL), AlertDialog.BUTTON_POSITIVE);
        assertTrue(MiscTools.hasRatedGame(app.activity));
        assertEquals(STORE, storePage());
    }

    /**
     * Sends only an ACTION_DOWN at view point (1, 1) with no matching UP; the tests rely on this
     * alone to choose a star.
     */
    private static void touch(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    private static ImageView star(AlertDialog dialog, int id) {
        return dialog.findViewById(id);
    }

    @Test
    public void filteredDialogLowStarsAskForACommentThenSendTheRating() {
        AlertDialog dialog = askToRate(2, MiscTools.RateStyle.FILTERED);
        // Before any star is touched, the positive button is disabled.
        assertFalse(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Choosing three stars turns stars up to the third green, leaves the fourth gray and shows
        // the third label.
        touch(star(dialog, R.id.rate_now_star3));
        assertEquals(R.drawable.rate_star_green, shadowOf(star(dialog, R.id.rate_now_star3).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.rate_star_gray, shadowOf(star(dialog, R.id.rate_now_star4).getDrawable()).getCreatedFromResId());
        assertEquals("It's OK", ((TextView) dialog.findViewById(R.id.rate_dialog_text3)).getText().toString());

        // With three stars, the first positive press leaves the dialog open and shows the comment
        // field instead of closing.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.rate_dialog_comment).getVisibility());
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.rate_dialog_comment)).setText("more cats");
        // The second press closes the dialog and sends rating and comment, which the Analytics log
        // tag records.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream()
                .anyMatch(log -> log.msg.contains("RATING tried to send rating=3, comment=more cats")));
    }

    @Test
    public void filteredDialogFiveStarsMarksRatedAndOpensTheStore() {
        AlertDialog dialog = askToRate(2, MiscTools.RateStyle.FILTERED);
        // Five stars need no button press: after run(600) the dialog has closed itself, the game
        // is marked rated and the store page was started.
        touch(star(dialog, R.id.rate_now_star5));
        app.run(600);
        assertFalse(dialog.isShowing());
        assertTrue(MiscTools.hasRatedGame(app.activity));
        assertEquals(STORE, storePage());
    }
}
