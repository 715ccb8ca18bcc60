/*
 * Draws a filled circular button on a Canvas, with an optional centered bitmap and label, and
 * turns touch events into a click. onTouch remembers the pointer that pressed inside the circle.
 * It fires the callback only when that same pointer lifts while still inside. draw reads the
 * shared pressed flag to enlarge the circle and switch to a black fill. x and y are public, so the
 * button can be moved between frames.
 */
package com.torderen.memegenerator.b;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.torderen.GRendererView;
import com.torderen.GameHost;
import com.torderen.memegenerator.DrawResources;
import com.torderen.tool.BitmapLoader;
import com.torderen.tool.DrawTools;
import com.torderen.tool.Vector2;

public class CircleButton {
    public float x, y;
    public final float radius, radiusSquared;
    public final String label;
    private final float labelOffsetY;
    private final float labelScale;
    private final Bitmap image;
    private final Paint imagePaint;
    private final Paint normalPaint;
    private final Paint pressedPaint;
    private final Paint labelPaint;
    private final float labelBaselineOffset;
    public boolean pressed;
    private static final Paint defaultPaint=new Paint(Paint.ANTI_ALIAS_FLAG);
    private GameHost.FrameCallback onClick;
    /**
     * Id of the pointer that pressed the button, or -1 when none; only this pointer's UP event can
     * release or click the button.
     */
    private int activePointer;


    public CircleButton(Vector2 pos,float radius, GameHost.FrameCallback onClick, String label, float labelOffsetY, Bitmap image, int color){
        // A radius below 1 is rejected; radiusSquared is cached so the hit test needs no square
        // root.
        if(radius<1){
            throw new IllegalArgumentException();
        }
        x=pos.x;
        y=pos.y;
        this.radius=radius;
        this.radiusSquared=radius*radius;
        this.label=label;
        this.labelOffsetY=labelOffsetY;
        labelScale=DrawResources.getInstance().scaleWidth;
        this.image=image;
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        imagePaint.setAlpha(222);
        normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        normalPaint.setColor(color);
        pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pressedPaint.setColor(0xFF000000);
        labelPaint= BitmapLoader.createTextPaint(9.0f, labelScale, Paint.Align.CENTER, 0xFFDEDEDE,
                DrawResources.getInstance().semiLightTypeface);
        // ascent() is negative, so this shifts the baseline down by a third of the text height
        // above it, bringing the centered label nearer the circle's middle.
        labelBaselineOffset=-labelPaint.ascent()/3;
        pressed=false;
        activePointer=-1;
        this.onClick =onClick;
    }

    public boolean onTouch(GRendererView.EventsHandler.TouchEvent event,float scale){
        if(event.type== GRendererView.EventsHandler.TouchType.UP
                &&event.pointerId==activePointer){
            // Compares squared distance with radiusSquared*scale. E.g. radius 10, scale 1 and a
            // touch at (x+6, y+8) gives 36+64=100, which is not below 100, so there is no click. A
            // release outside still clears the press and consumes the event.
            if(pressed&&onClick!=null&& ((event.x-x)*(event.x-x)+(event.y-y)*(event.y-y))<radiusSquared*scale ){
                onClick.run();
            }
            pressed=false;
            activePointer=-1;
            return true;
        } else if(event.type== GRendererView.EventsHandler.TouchType.DOWN
                &&((event.x-x)*(event.x-x)+(event.y-y)*(event.y-y))<radiusSquared*scale ) {
            pressed=true;
            activePointer=event.pointerId;
            return true;
        }
        return false;
    }

    public void draw(Canvas canvas){
        // While pressed, the circle is drawn 10% larger and black.
        float rad = radius * (pressed ? 1.1f : 1);
        canvas.drawCircle(x, y, rad, pressed ? pressedPaint : normalPaint);
        if (image != null) {
            DrawTools.drawBitmapCentered(canvas, image, x, y, imagePaint);
        }
        if(label!=null){
            canvas.drawText(label,x,y+labelBaselineOffset+labelOffsetY,labelPaint);
        }
    }
}
