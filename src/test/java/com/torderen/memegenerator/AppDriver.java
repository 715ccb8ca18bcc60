/*
 * Drives a Robolectric build of GActivity as the host for tests. The constructor clears the static
 * singletons, sets up the activity and creates the shadow display the game view draws to. run,
 * runUntil and step then advance the main looper in 10 ms slices while real time passes. Touches,
 * sample picks and redraws send their input and then wait on posted frames; screen and
 * drawnMemeText read back what was drawn. close must be called at the end.
 */
package com.torderen.memegenerator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;

import com.torderen.AbGActivity;
import com.torderen.GRendererView;
import com.torderen.PrefStore;
import com.torderen.memegenerator.b.AppState;
import com.torderen.memegenerator.screens.MainMenuScreen;
import com.torderen.tool.AnalyticsTools;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Plays the host for the tests and the start example: launches GActivity, gives its view a
 * display, runs the main looper while real time passes, and composes what the display shows.
 */
public class AppDriver {
    public final ActivityController<GActivity> controller;
    public final GActivity activity;
    public final DisplayShadow.Display display;

    private AppDriver() {
        // Cleared before the build, so this activity makes fresh singletons rather than reusing
        // those of a closed launch.
        resetSingletons();
        controller = Robolectric.buildActivity(GActivity.class).setup();
        activity = controller.get();
        GRendererView view = activity.findViewById(R.id.gameRenderView);
        // Under the DisplayShadow config the tests use, the holder is the display object that
        // counts and keeps posted frames.
        display = (DisplayShadow.Display) view.getHolder();
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The display gets the full screen size from the display metrics.
        display.create(metrics.widthPixels, metrics.heightPixels);
    }

    /** Launches the app and runs it until the main menu has shown and posted a frame. */
    public static AppDriver launchToMainMenu() {
        AppDriver driver = new AppDriver();
        // Allows up to 20 s of real time for loading to reach a loaded main menu.
        driver.runUntil(() -> driver.isOn("MainMenuScreen"), 20000);
        int posted = driver.display.getPostedFrames();
        // Waits for at least two more frames than were posted so far, so a frame drawn after the
        // menu loaded has surely been posted.
        driver.runUntil(() -> driver.display.getPostedFrames() > posted + 1, 5000);
        driver.run(300);
        return driver;
    }

    public boolean isOn(String screenName) {
        // Both the screen's name and the loaded flag must match, so a screen still loading does
        // not count.
        return activity.getActiveScreen() != null && activity.getActiveScreen().name().equals(screenName)
                && activity.isScreenLoaded();
    }

    /** A touch action with a pointer (ids 0, 1, ...) at each {x, y}. */
    public static MotionEvent motionEvent(int action, float[]... points) {
        long now = android.os.SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[points.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[points.length];
        for (int i = 0; i < points.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = points[i][0];
            coords[i].y = points[i][1];
        }
        // One pointer per point, with no meta or button state, precision 1, and zero device, edge,
        // source and flags.
        return MotionEvent.obtain(now, now, action, points.length, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Sends the touch action to the game view, then lets the game take it. */
    public void touch(int action, float[]... points) {
        MotionEvent event = motionEvent(action, points);
        activity.findViewById(R.id.gameRenderView).dispatchTouchEvent(event);
        event.recycle();
        // Gives the game 100 ms to handle the event before the next call.
        run(100);
    }

    public void touch(int action, float x, float y) {
        touch(action, new float[]{x, y});
    }

    public void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Taps a sample image of the grid and runs until its meme is drawn. */
    public void pickSample(int index) {
        GridLayout grid = activity.findViewById(R.id.list_images_gridlayout);
        grid.getChildAt(index).performClick();
        // The text list's root view appearing marks that the pick went through; a frame is then
        // awaited so the meme is drawn.
        runUntil(() -> activity.findViewById(R.id.list_texts_root) != null, 10000);
        nextFrame();
    }

    public MainMenuScreen menu() {
        return (MainMenuScreen) activity.getActiveScreen();
    }

    /** A private field of the object, for reading the state that a job leaves. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object object, String name) {
        try {
            Field f = object.getClass().getDeclaredField(name);
            f.setAccessible(true);
            // Looks only at fields declared on the object's own class, not inherited ones; a
            // missing name becomes a RuntimeException.
            return (T) f.get(object);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs until a new frame has been posted after the ones already posted, then a little more. */
    public void nextFrame() {
        int posted = display.getPostedFrames();
        runUntil(() -> display.getPostedFrames() > posted, 5000);
        run(100);
    }

    /** A canvas that notes each line of meme text drawn on it, with its size. */
    public static class MemeTextRecorder extends Canvas {
        private final Paint memeFill;
        public final List<String> lines = new CopyOnWriteArrayList<>();
        public final List<Float> sizes = new CopyOnWriteArrayList<>();
        /**
         * Keyed by baseline y, so text() reads top to bottom; two lines drawn at the same y keep
         * only the later one.
         */
        private final java.util.TreeMap<Float, String> byHeight = new java.util.TreeMap<>();

        MemeTextRecorder(Bitmap bitmap, Paint memeFill) {
            super(bitmap);
            this.memeFill = memeFill;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            // Compared by identity with the menu's meme fill paint, so text drawn with any other
            // paint passes through unrecorded.
            if (paint == memeFill) {
                lines.add(text);
                sizes.add(paint.getTextSize());
                byHeight.put(y, text);
            }
            // Every text still reaches the bitmap, so the frame looks as usual.
            super.drawText(text, x, y, paint);
        }

        /** The lines read from top to bottom, joined by spaces. */
        public String text() {
            return String.join(" ", byHeight.values());
        }
    }

    /** Redraws the main menu on a recorder and gives the meme text lines it drew. */
    public MemeTextRecorder drawnMemeText() {
        MainMenuScreen menu = menu();
        MemeTextRecorder recorder = new MemeTextRecorder(activity.getScreenBitmap(), field(menu, "memeTextFill"));
        // The canvas swap and the redraw request are made while holding the menu's monitor.
        synchronized (menu) {
            setField(MainMenuScreen.class, menu, "canvas", recorder);
            menu.requestRedraw();
        }
        // The recorder holds the lines once the next frame is posted.
        nextFrame();
        return recorder;
    }

    /** Runs the main looper in 10 ms steps for ms of real and looper time. */
    public void run(long ms) {
        // Bounded by wall-clock time; each step also advances looper time by 10 ms, so looper time
        // roughly tracks real time.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                // The message names the active screen, to show where the wait stalled.
                throw new AssertionError("Timed out waiting in " + activity.getActiveScreen());
            }
            step();
        }
    }

    private void step() {
        try {
            // The sleep gives other threads real time to work; the idle then runs the main-looper
            // tasks due within 10 ms of looper time.
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** The last posted frame with the native views laid over the game view, as a display shows them. */
    public Bitmap screen() {
        Bitmap screen = display.getLastFrame();
        Canvas canvas = new Canvas(screen);
        View gameView = activity.findViewById(R.id.gameRenderView);
        ViewGroup frame = (ViewGroup) gameView.getParent();
        // Every child of the game view's frame except the game view itself is drawn over the frame
        // at its own position, as layouts added by ScreenTools.addLayout appear.
        for (int i = 0; i < frame.getChildCount(); i++) {
            View child = frame.getChildAt(i);
            if (child != gameView) {
                canvas.save();
                canvas.translate(child.getLeft(), child.getTop());
                child.draw(canvas);
                canvas.restore();
            }
        }
        return screen;
    }

    public static File writePng(Bitmap bitmap, String name) throws IOException {
        // Written under target, creating the folder if needed, as a full-quality PNG.
        File file = new File("target", name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Stops the render thread and closes the activity. */
    public void close() {
        controller.pause().stop().destroy();
    }

    /** Each launch starts as a new process would, without the singletons of an earlier one. */
    private static void resetSingletons() {
        // A null object makes setField set the static field, here each class's instance, to null.
        setField(AppState.class, null, "instance", null);
        setField(PrefStore.class, null, "instance", null);
        setField(AnalyticsTools.class, null, "instance", null);
        setField(GDialog.class, null, "instance", null);
        setField(DrawResources.class, null, "instance", null);
    }

    /** Sets a private field of the object (null for a static field) of the given class. */
    public static void setField(Class<?> type, Object object, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(object, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
