/*
 * Gives SurfaceView a holder that works under Robolectric by drawing into an in-memory screen
 * bitmap. A test calls create(width, height) to make that bitmap and fire surfaceCreated on every
 * registered callback. The renderer then locks a Canvas on the bitmap, and each post copies the
 * bitmap into lastFrame and counts the frame. screen and lastFrame are read and written only under
 * the Display's monitor, so the render thread and the test thread never see a frame halfway
 * through being copied.
 */
package com.torderen.memegenerator;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The display's part under Robolectric, whose SurfaceView has no Surface: the holder has a valid
 * surface and locks canvases on a screen-sized bitmap, and each post keeps a copy of the frame.
 */
@Implements(SurfaceView.class)
public class DisplayShadow extends ShadowSurfaceView {
    /**
     * One Display per shadowed view, returned on every getHolder call, so the callbacks the view
     * registers and the test's create call reach the same object.
     */
    private final Display display = new Display();

    @Implementation
    protected SurfaceHolder getHolder() {
        return display;
    }

    public static class Display implements SurfaceHolder {
        private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
        /**
         * A Surface that always reports itself valid, so code that checks isValid before drawing
         * goes ahead.
         */
        private final Surface surface = new Surface() {
            @Override
            public boolean isValid() {
                return true;
            }
        };
        private Bitmap screen;
        private Bitmap lastFrame;
        /**
         * volatile so a test thread polling getPostedFrames sees the increments made on the render
         * thread.
         */
        private volatile int postedFrames;

        /** Gives the display its size and tells the view's callbacks that the surface exists. */
        public void create(int width, int height) {
            // The bitmap is set under the lock, and the callbacks run only after the lock is
            // released.
            synchronized (this) {
                screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            }
            for (Callback callback : callbacks) {
                callback.surfaceCreated(this);
            }
        }

        public int getPostedFrames() {
            return postedFrames;
        }

        /** A copy of the last frame posted. */
        public synchronized Bitmap getLastFrame() {
            // Needs at least one posted frame, because lastFrame stays null until the first
            // unlockCanvasAndPost.
            return lastFrame.copy(Bitmap.Config.ARGB_8888, true);
        }

        @Override
        public synchronized Canvas lockCanvas() {
            // Null before create or once screen has been cleared, which tells the renderer there
            // is no surface to draw on.
            return screen == null ? null : new Canvas(screen);
        }

        @Override
        public synchronized Canvas lockCanvas(Rect dirty) {
            // Calls the synchronized lockCanvas while holding the same monitor; this works because
            // Java monitors are reentrant.
            Canvas canvas = lockCanvas();
            if (canvas != null) {
                canvas.clipRect(dirty);
            }
            return canvas;
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            // Copies the whole screen, whatever canvas is passed in; the copy is immutable, so the
            // next frame drawn on screen leaves it unchanged.
            lastFrame = screen.copy(Bitmap.Config.ARGB_8888, false);
            postedFrames++;
        }

        @Override
        public Surface getSurface() {
            return surface;
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            // An empty Rect before create, so size queries give zero instead of failing.
            return screen == null ? new Rect() : new Rect(0, 0, screen.getWidth(), screen.getHeight());
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        /**
         * Size, type and format requests are ignored; only create sets the size.
         */
        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }
    }
}
