package com.torderen.memegenerator;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torderen.AbGActivity;
import com.torderen.GRendererView;
import com.torderen.PrefStore;
import com.torderen.memegenerator.b.AppState;
import com.torderen.tool.AnalyticsTools;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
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
        resetSingletons();
        controller = Robolectric.buildActivity(GActivity.class).setup();
        activity = controller.get();
        GRendererView view = activity.findViewById(R.id.gameRenderView);
        display = (DisplayShadow.Display) view.getHolder();
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        display.create(metrics.widthPixels, metrics.heightPixels);
    }

    /** Launches the app and runs it until the main menu has shown and posted a frame. */
    public static AppDriver launchToMainMenu() {
        AppDriver driver = new AppDriver();
        driver.runUntil(() -> driver.isOn("MainMenuScreen"), 20000);
        int posted = driver.display.getPostedFrames();
        driver.runUntil(() -> driver.display.getPostedFrames() > posted + 1, 5000);
        driver.run(300);
        return driver;
    }

    public boolean isOn(String screenName) {
        return activity.getCurrentScreen2() != null && activity.getCurrentScreen2().name().equals(screenName)
                && activity.isScreenLoaded();
    }

    /** Runs the main looper in 10 ms steps for ms of real and looper time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    public void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting in " + activity.getCurrentScreen2());
            }
            step();
        }
    }

    private void step() {
        try {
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
        setStatic(AppState.class, "instance2");
        setStatic(PrefStore.class, "instance");
        setStatic(AnalyticsTools.class, "instance");
        setStatic(GDialog.class, "instance");
        setStatic(DrawResources.class, "instance");
    }

    private static void setStatic(Class<?> type, String field) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
