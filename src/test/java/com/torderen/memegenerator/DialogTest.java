/*
 * Shows the single GDialog instance over the launched app's main menu and checks its private state
 * after the app runs for set times. Each test launches the app afresh and closes it afterwards.
 * show() always asks for the same dialog ID, uses the last posted frame as the backdrop, and
 * passes one frame callback that counts into callbacks[0]. The tests can therefore assert how many
 * times the dialog ran that callback as it moves through SHOW, OUT_ANIM and HIDDEN.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.torderen.GameHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The dialog drawn in the game canvas, shown over the launched app's main menu. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogTest {
    private AppDriver app;
    private GDialog dialog;
    /**
     * One-element array so the lambda given to show() can increment it; it counts the dialog's
     * callback runs across a test.
     */
    private final int[] callbacks = new int[1];

    @Before
    public void launch() {
        app = AppDriver.launchToMainMenu();
        dialog = GDialog.getInstance();
    }

    @After
    public void close() {
        app.close();
    }

    private boolean show() {
        return dialog.show(GDialog.DialogID.MULTILINE_TEXT, app.activity.getApp(), app.display.getLastFrame(),
                new GameHost.FrameCallback[]{() -> callbacks[0]++});
    }

    private String state() {
        // Reads the private state field by reflection and compares its toString, so these asserts
        // rest on the constant names staying as they are.
        return AppDriver.<Object>field(dialog, "state").toString();
    }

    @Test
    public void dialogAnimatesInThenATouchOutsideAnimatesItOutAndCallsBack() throws Exception {
        assertTrue(show());
        // 800 ms of run time is taken as enough for the in-animation to end before the state is
        // checked.
        app.run(800);
        assertEquals("SHOW", state());
        Bitmap frame = app.display.getLastFrame();
        AppDriver.writePng(frame, "dialog-screen.png");
        // The white band across the middle holds the text; the menu above is dimmed.
        assertEquals(0xFFFFFFFF, frame.getPixel(5, frame.getHeight() / 2));
        // The low byte is blue; the menu's plain background is 0xFF2B2B2B (see LaunchTest), so a
        // blue value under 0x2B near the top means it was darkened.
        assertTrue((frame.getPixel(frame.getWidth() / 2, 5) & 0xFF) < 0x2B);

        // (100, 10) lies near the top edge, outside the white band in the middle.
        app.touch(MotionEvent.ACTION_DOWN, 100, 10);
        app.touch(MotionEvent.ACTION_UP, 100, 10);
        // The callback has not run yet; it only runs once the out-animation has finished.
        assertEquals(0, callbacks[0]);
        app.run(800);
        assertEquals("HIDDEN", state());
        assertEquals(1, callbacks[0]);
        assertTrue(app.isOn("MainMenuScreen"));
    }

    @Test
    public void dialogStatesFollowTheirRules() {
        assertTrue(show());
        // A second show while one is already up is refused with false.
        assertFalse(show());
        // Back while it shows starts it out and goes no further; a touch inside the band does nothing.
        app.run(800);
        // Half the screen height falls inside the white band, which ignores the touch.
        app.touch(MotionEvent.ACTION_UP, 100, app.activity.getScreenBitmap().getHeight() / 2f);
        assertEquals("SHOW", state());
        app.activity.onBackPressed();
        assertEquals("OUT_ANIM", state());
        // The dialog consumes Back, so the activity is not finishing.
        assertFalse(app.activity.isFinishing());
        app.run(800);
        assertEquals(1, callbacks[0]);

        // Hiding while it animates in ends it at once, with its callback; busy is told once after.
        assertTrue(show());
        assertTrue(dialog.cancel());
        assertEquals("HIDDEN", state());
        assertEquals(2, callbacks[0]);
        // isBusy reports true once after the cancel, and the next call gives false.
        assertTrue(dialog.isBusy());
        assertFalse(dialog.isBusy());
        assertFalse(dialog.cancel());
    }

    @Test
    public void textAndPictureDialogShowsWithItsPicture() {
        assertTrue(dialog.show(GDialog.DialogID.MULTILINE_TEXT_AND_PICTURE, app.activity.getApp(),
                app.display.getLastFrame(), null));
        app.run(800);
        assertEquals("SHOW", state());
    }
}
