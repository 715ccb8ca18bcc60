/*
 * Each showMessage retires the bubble still showing and adds a new Bubble effect to the layer,
 * which steps it every frame with the frame time. A bubble counts down from SHOW_SECONDS and draws
 * a grey rounded box with the text centred on position. It fades over its last FADE_SECONDS; once
 * its time is spent it draws nothing, reports finished and is dropped.
 */
package com.torderen.tool;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.torderen.GameHost;

/**
 * A message bubble: showMessage draws the text, on a rounded box, as an effect of its layer for a
 * while, fading out at the end. A new message replaces the one still showing.
 */
public class GestureState {
    private static final float SHOW_SECONDS = 1.5f;
    private static final float FADE_SECONDS = 0.3f;

    private final EffectLayer layer;
    private final Paint textPaint;
    private final Paint boxPaint;
    private final Vector2 position;
    private final float padding;
    private Bubble current;

    public GestureState(EffectLayer layer, Paint textPaint, Vector2 position, float padding) {
        this.layer = layer;
        this.textPaint = textPaint;
        this.position = position;
        this.padding = padding;
        boxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        boxPaint.setColor(0xFFBDBDBD);
    }

    public synchronized void showMessage(String text) {
        if (current != null) {
            // Zeroing the old bubble's time makes its next step skip drawing and report finished,
            // so the layer drops it and only the new one shows.
            current.remaining = 0;
        }
        current = new Bubble(text);
        layer.add(current);
    }

    private class Bubble implements EffectLayer.Effect {
        private final String text;
        private double remaining = SHOW_SECONDS;

        Bubble(String text) {
            this.text = text;
        }

        @Override
        public void step(double time, Canvas canvas) {
            remaining -= time;
            if (remaining <= 0) {
                return;
            }
            // Full opacity until the last 0.3 s, then linear: 0.15 s left gives alpha 0.5.
            float alpha = (float) Math.min(1.0, remaining / FADE_SECONDS);
            float halfWidth = textPaint.measureText(text) / 2 + padding;
            // ascent is negative, so the box runs from the top of the text to its descent, with
            // half the padding above and below and the full padding at each side.
            float top = position.y + textPaint.ascent() - padding / 2;
            float bottom = position.y + textPaint.descent() + padding / 2;
            // The text paint belongs to the caller and both paints outlive this frame, so their
            // alpha is scaled for the draw and restored afterwards.
            int boxAlpha = boxPaint.getAlpha();
            int textAlpha = textPaint.getAlpha();
            boxPaint.setAlpha((int) (boxAlpha * alpha));
            textPaint.setAlpha((int) (textAlpha * alpha));
            canvas.drawRoundRect(new RectF(position.x - halfWidth, top, position.x + halfWidth, bottom),
                    padding / 2, padding / 2, boxPaint);
            canvas.drawText(text, position.x, position.y, textPaint);
            boxPaint.setAlpha(boxAlpha);
            textPaint.setAlpha(textAlpha);
        }

        @Override
        public boolean isFinished() {
            return remaining <= 0;
        }

        @Override
        public GameHost.FrameCallback createEndAction() {
            // No end action, so the layer only removes a finished bubble.
            return null;
        }
    }
}
