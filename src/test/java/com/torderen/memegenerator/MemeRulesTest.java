/*
 * Checks the rules behind a meme directly on MainMenuScreen state: how text is split into lines
 * and sized, the weighted random text pick, crop bounds under drag and pinch, and how the touch
 * queue merges moves. Text and category fields are written by reflection inside a synchronized
 * block on the menu. pickRandomText is called by reflection so its results can be counted over
 * many draws. The touch-queue test needs no app at all and feeds events straight into an
 * EventsHandler built on a plain View.
 */
package com.torderen.memegenerator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.torderen.GRendererView;
import com.torderen.memegenerator.screens.MainMenuScreen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** The rules that making a meme rests on: line splitting, font fit, text pick, crop and touch queue. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DisplayShadow.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MemeRulesTest {
    private AppDriver app;

    @After
    public void close() {
        if (app != null) {
            app.close();
        }
    }

    private MainMenuScreen menuWithSample(int index) {
        app = AppDriver.launchToMainMenu();
        app.pickSample(index);
        return app.menu();
    }

    /**
     * Sets the top text, empties the bottom text, and returns what the next frame draws.
     */
    private AppDriver.MemeTextRecorder draw(MainMenuScreen menu, String top) throws Exception {
        // Both fields are set inside one block synchronized on the menu, so any drawing that also
        // locks the menu sees both changes together.
        synchronized (menu) {
            AppDriver.setField(MainMenuScreen.class, menu, "topTextUpper", top);
            AppDriver.setField(MainMenuScreen.class, menu, "bottomTextUpper", "");
        }
        return app.drawnMemeText();
    }

    @Test
    public void memeTextIsSplitIntoLinesAndFittedToTheSquare() throws Exception {
        MainMenuScreen menu = menuWithSample(0);
        Paint fill = AppDriver.field(menu, "memeTextFill");
        int width = AppDriver.field(menu, "imageDrawSize");

        // 24 characters fit on a single line.
        AppDriver.MemeTextRecorder one = draw(menu, "TWENTY FOUR CHARS OF TXT");
        assertEquals(1, one.lines.size());
        AppDriver.MemeTextRecorder two = draw(menu, "A LONGER TEXT THAT NEEDS TWO LINES");
        assertEquals(2, two.lines.size());
        assertEquals("A LONGER TEXT THAT NEEDS TWO LINES", two.text());
        String long3 = "THIS TEXT IS MUCH TOO LONG FOR TWO LINES SO IT IS SPLIT INTO THREE LINES INSTEAD";
        AppDriver.MemeTextRecorder three = draw(menu, long3);
        assertEquals(3, three.lines.size());
        assertEquals(long3, three.text());
        String noSpaces = "X".repeat(100);
        AppDriver.MemeTextRecorder chunks = draw(menu, noSpaces);
        // Text without spaces is cut into chunks of 48 characters: 100 = 48 + 48 + 4.
        assertEquals(List.of("X".repeat(48), "X".repeat(48), "XXXX"), chunks.lines);

        // Each fitted line stays within 88% of the square; more lines take a smaller font.
        for (AppDriver.MemeTextRecorder drawn : new AppDriver.MemeTextRecorder[]{one, two, three}) {
            // A copy of the fill paint set to the font size recorded for the first line.
            Paint paint = new Paint(fill);
            paint.setTextSize(drawn.sizes.get(0));
            for (String line : drawn.lines) {
                // Each line must measure no more than 88% of the square's drawn width.
                assertTrue(line, paint.measureText(line) <= 0.88f * width);
            }
        }
        // A short one-line text gets a larger font than the three-line text.
        assertTrue(draw(menu, "HELLO WORLD").sizes.get(0) > three.sizes.get(0));
    }

    @Test
    public void randomTextFollowsTheWeights() throws Exception {
        MainMenuScreen menu = menuWithSample(0);
        Method pick = MainMenuScreen.class.getDeclaredMethod("pickRandomText");
        pick.setAccessible(true);
        String[][] texts = AppPreferences.categoryTexts[1];
        // The first text in category 1 has weight 3.
        assertEquals("3", texts[0][2]);
        int first = 0;
        int draws = 3000;
        // The menu's lock is held through all 3000 calls, so nothing else changes topTextUpper
        // between a pick and its check.
        synchronized (menu) {
            AppDriver.setField(MainMenuScreen.class, menu, "categoryIndex", 1);
            for (int i = 0; i < draws; i++) {
                pick.invoke(menu);
                first += texts[0][0].equals(AppDriver.field(menu, "topTextUpper")) ? 1 : 0;
            }
        }
        // Weights 3, 1, 1, 1: the first text is picked half of the time.
        assertEquals(0.5, first / (double) draws, 0.05);
    }

    @Test
    public void cropStaysInsideTheBitmap() {
        MainMenuScreen menu = menuWithSample(0);
        Bitmap source = AppDriver.field(menu, "sourceBitmap");
        Rect square = AppDriver.field(menu, "imageRect");
        float cx = square.centerX(), cy = square.centerY();
        int size = AppDriver.field(menu, "imageSize");

        app.touch(MotionEvent.ACTION_DOWN, cx, cy);
        app.touch(MotionEvent.ACTION_MOVE, cx - 1000, cy - 1000);
        // Dragging far left and up clamps the offset at the largest value that still fits: the
        // source side minus the crop side.
        assertEquals(source.getWidth() - size, (int) AppDriver.field(menu, "imageOffsetX"));
        assertEquals(source.getHeight() - size, (int) AppDriver.field(menu, "imageOffsetY"));
        app.touch(MotionEvent.ACTION_MOVE, cx + 1000, cy + 1000);
        // Dragging far right and down clamps both offsets at 0.
        assertEquals(0, (int) AppDriver.field(menu, "imageOffsetX"));
        assertEquals(0, (int) AppDriver.field(menu, "imageOffsetY"));

        // Pinching in cannot make the crop larger than the bitmap's smaller side, nor spreading
        // smaller than 10 px.
        app.touch(MotionEvent.ACTION_UP, cx + 1000, cy + 1000);
        app.touch(MotionEvent.ACTION_DOWN, cx - 50, cy);
        app.touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{cx - 50, cy}, new float[]{cx + 50, cy});
        // The fingers close from 100 px to 1 px apart, which would grow the crop past the source,
        // so the side stops at the smaller source side.
        app.touch(MotionEvent.ACTION_MOVE, new float[]{cx, cy}, new float[]{cx + 1, cy});
        assertEquals(Math.min(source.getWidth(), source.getHeight()), (int) AppDriver.field(menu, "imageSize"));
        // The fingers spread to 10000 px apart, so the side stops at the minimum of 10.
        app.touch(MotionEvent.ACTION_MOVE, new float[]{cx - 5000, cy}, new float[]{cx + 5000, cy});
        assertEquals(10, (int) AppDriver.field(menu, "imageSize"));
        int x = AppDriver.field(menu, "imageOffsetX"), y = AppDriver.field(menu, "imageOffsetY");
        assertTrue(x >= 0 && y >= 0 && x + 10 <= source.getWidth() && y + 10 <= source.getHeight());
    }

    @Test
    public void touchQueueKeepsOnlyTheLastMovePerPointer() {
        View view = new View(RuntimeEnvironment.getApplication());
        // The handler is built on a plain View, with no renderer or app.
        GRendererView.EventsHandler events = new GRendererView.EventsHandler(view);
        events.onTouch(view, AppDriver.motionEvent(MotionEvent.ACTION_DOWN, new float[]{1, 1}));
        events.onTouch(view, AppDriver.motionEvent(MotionEvent.ACTION_MOVE, new float[]{2, 2}, new float[]{5, 5}));
        events.onTouch(view, AppDriver.motionEvent(MotionEvent.ACTION_MOVE, new float[]{3, 3}, new float[]{6, 6}));
        events.onTouch(view, AppDriver.motionEvent(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                new float[]{3, 3}, new float[]{6, 6}));
        events.onTouch(view, AppDriver.motionEvent(MotionEvent.ACTION_MOVE, new float[]{4, 4}));

        List<String> drained = new ArrayList<>();
        for (GRendererView.EventsHandler.TouchEvent event : events.drainTouchEvents()) {
            drained.add(event.toString());
        }
        // Consecutive moves are merged to the last one per pointer: pointer 0's moves at (2,2) and
        // (3,3) are replaced by (4,4), now at the end of the queue, while pointer 1's last move
        // (6,6) stays before its UP.
        assertArrayEquals(new String[]{"TouchDOWN(1,1:id=0)", "TouchMOVE(6,6:id=1)", "TouchUP(6,6:id=1)",
                "TouchMOVE(4,4:id=0)"}, drained.toArray());
        // Draining empties the queue, so a second drain returns nothing.
        assertTrue(events.drainTouchEvents().isEmpty());
    }
}
