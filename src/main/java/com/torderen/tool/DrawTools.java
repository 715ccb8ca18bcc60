/*
 * Small canvas helpers for fills, rectangles, centred bitmaps, stacked text lines, and bitmap
 * scaling or copying.
 */
package com.torderen.tool;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public class DrawTools {
    /**
     * One paint shared by every fillRect call. Its colour is set right before each draw, which is
     * why fillRect is synchronized.
     */
    private static final Paint rectPaint = new Paint();

    public static void fillCanvas(Canvas canvas, Paint paint) {
        canvas.drawPaint(paint);
    }

    public static void fillBackground(Canvas canvas, int color) {
        canvas.drawColor(color);
    }

    public static synchronized void fillRect(Canvas canvas, float left, float top, float width, float height, int color) {
        rectPaint.setColor(color);
        canvas.drawRect(left, top, left + width, top + height, rectPaint);
    }

    /** Draws the bitmap centred on x, y. */
    public static void drawBitmapCentered(Canvas canvas, Bitmap bitmap, float x, float y, Paint paint) {
        canvas.drawBitmap(bitmap, x - bitmap.getWidth() / 2f, y - bitmap.getHeight() / 2f, paint);
    }

    /** Draws one line under another from the baseline y, lineSpacing text sizes apart. */
    public static void drawTextLines(Canvas canvas, String[] lines, float x, float y, Paint paint, float lineSpacing) {
        for (int i = 0; i < lines.length; i++) {
            // With text size 40 and lineSpacing 1.2, the lines sit at baselines y, y + 48 and y +
            // 96.
            canvas.drawText(lines[i], x, y + i * paint.getTextSize() * lineSpacing, paint);
        }
    }

    /** Scales the bitmap to the given width, keeping its aspect ratio. */
    public static Bitmap scaleBitmap(Bitmap bitmap, int width) {
        // The float cast keeps the division exact before rounding: a 400 x 300 bitmap scaled to
        // width 200 gets height 150.
        int height = Math.max(1, Math.round((float) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** A mutable copy that can be drawn on. */
    public static Bitmap copyBitmap(Bitmap bitmap) {
        // ARGB_8888 and the mutable flag let a Canvas draw on the copy.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }
}
