/*
 * Launches the app to its main menu and checks how the launch ends: the loading screen's minimum
 * time, one grid cell per sample drawable, and the colours of the first menu frame. The second
 * test holds the render thread inside a once-callback using two latches. It then checks that a
 * callback set meanwhile runs on a later frame and that the held one runs only once. Finally it
 * takes away the display's bitmap to check that a frame without a canvas is skipped.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.GridLayout;

import com.torderen.GRendererView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchTest {
    private AppDriver app;

    @After
    public void close() {
        // app stays null if launching threw before the assignment.
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void launchReachesMainMenuWithSampleGrid() {
        long start = System.currentTimeMillis();
        app = AppDriver.launchToMainMenu();
        // The loading screen stays at least 500 ms.
        assertTrue(System.currentTimeMillis() - start >= 500);

        assertTrue(app.isOn("MainMenuScreen"));
        assertNull(app.activity.findViewById(R.id.loading_root));
        GridLayout grid = app.activity.findViewById(R.id.list_images_gridlayout);
        // The grid holds one child per sample drawable.
        assertEquals(DrawResources.getInstance().memeDrawableIds.length, grid.getChildCount());
        // The screen drew its dark background and, in the empty square, its light "TAP" text.
        Bitmap frame = app.display.getLastFrame();
        // A pixel near the top centre shows the plain dark background.
        assertEquals(0xFF2B2B2B, frame.getPixel(frame.getWidth() / 2, 5));
        int light = 0;
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = frame.getHeight() / 5; y < frame.getHeight() / 3; y++) {
                // A blue channel above 0xA0 counts as light; only rows between a fifth and a third
                // of the height are scanned, where the test expects the square's text.
                light += (frame.getPixel(x, y) & 0xFF) > 0xA0 ? 1 : 0;
            }
        }
        // More than 500 light pixels counts as drawn text; the message gives the count if the
        // check fails.
        assertTrue("light text pixels: " + light, light > 500);
    }

    @Test
    public void rendererRunsEachFrameCallbackOnceAndSkipsASurfaceItCannotLock() throws Exception {
        app = AppDriver.launchToMainMenu();
        GRendererView view = app.activity.findViewById(R.id.gameRenderView);
        // A callback set while the render thread runs the previous one waits for the next frame.
        CountDownLatch running = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        AtomicInteger firstRuns = new AtomicInteger();
        AtomicInteger secondRuns = new AtomicInteger();
        // Only the first run blocks, waiting up to 5 s for release, which keeps the render thread
        // inside the callback.
        view.setOnDrawFrameCallbackOnce(() -> {
            if (firstRuns.incrementAndGet() == 1) {
                running.countDown();
                try {
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        app.menu().requestRedraw();
        // Waits until the render thread is inside the first callback before setting the second.
        assertTrue(running.await(5, TimeUnit.SECONDS));
        // Set while the first callback is still running; it must wait for a later frame.
        view.setOnDrawFrameCallbackOnce(secondRuns::incrementAndGet);
        release.countDown();
        // A new redraw is needed for a frame to run the second callback.
        app.menu().requestRedraw();
        app.runUntil(() -> secondRuns.get() > 0, 5000);
        // The first callback ran exactly once, even though more frames were drawn after it.
        assertEquals(1, firstRuns.get());

        // A surface being destroyed gives no canvas: nothing is drawn.
        AppDriver.setField(DisplayShadow.Display.class, app.display, "screen", null);
        assertFalse(view.drawFrame());
    }
}
