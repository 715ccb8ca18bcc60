/*
 * Decodes drawable resources and scales them to a target width or height, and builds text paints
 * sized by the same scale factor.
 */
package com.torderen.tool;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;

public class BitmapLoader {
    /** The drawable scaled to size * scale pixels wide, keeping its aspect ratio. */
    public static Bitmap loadBitmap(Resources res, int resId, float scale, float size, boolean filter) {
        return loadBitmapWithOptions(res, resId, scale, size, filter, false, 1f, true);
    }

    /**
     * The drawable decoded at its own pixel size, then scaled so that its width (or its height,
     * with byHeight) is size * scale * factor pixels, keeping its aspect ratio. argb decodes in
     * ARGB_8888, else RGB_565.
     */
    public static Bitmap loadBitmapWithOptions(Resources res, int resId, float scale, float size, boolean filter,
                                               boolean byHeight, float factor, boolean argb) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Decodes at the file's own pixel size instead of letting the decoder apply density
        // scaling first.
        options.inScaled = false;
        options.inPreferredConfig = argb ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        Bitmap raw = BitmapFactory.decodeResource(res, resId, options);
        float target = size * scale * factor;
        // Example: size 100, scale 2 and factor 1 give a target of 200; a 400 x 300 image scaled
        // by width gets ratio 0.5 and comes out 200 x 150.
        float ratio = target / (byHeight ? raw.getHeight() : raw.getWidth());
        // Rounding can reach 0 for a very thin image, so each side is kept at 1 pixel or more.
        int width = Math.max(1, Math.round(raw.getWidth() * ratio));
        int height = Math.max(1, Math.round(raw.getHeight() * ratio));
        Bitmap scaled = Bitmap.createScaledBitmap(raw, width, height, filter);
        // createScaledBitmap can return the same object when the size is unchanged; recycling it
        // then would hand back a recycled bitmap.
        if (scaled != raw) {
            raw.recycle();
        }
        return scaled;
    }

    public static Paint createTextPaint(float size, float scale, Paint.Align align, int color, Typeface typeface) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(size * scale);
        paint.setTextAlign(align);
        paint.setColor(color);
        paint.setTypeface(typeface);
        return paint;
    }
}
