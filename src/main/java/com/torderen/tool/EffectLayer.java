/*
 * draw copies the effect list under the lock and steps each effect with the frame time. When an
 * effect finishes, draw removes it under the lock and runs its end action outside the lock. This
 * lets add, clear and the end actions themselves touch the layer while a frame is drawing.
 */
package com.torderen.tool;

import android.graphics.Canvas;

import com.torderen.GameHost;

import java.util.ArrayList;

/**
 * Effects drawn each frame until they finish; a finished effect is removed and its end action
 * runs.
 */
public class EffectLayer {
    public interface Effect {
        void step(double time, Canvas canvas);

        boolean isFinished();

        GameHost.FrameCallback createEndAction();
    }

    private final ArrayList<Effect> effects = new ArrayList<>();

    public synchronized void add(Effect effect) {
        effects.add(effect);
    }

    public synchronized void clear() {
        effects.clear();
    }

    public synchronized int getEffectCount() {
        return effects.size();
    }

    public void draw(double deltaTime, Canvas canvas) {
        ArrayList<Effect> current;
        synchronized (this) {
            // A snapshot, so effects added during this frame first step on the next one, and ones
            // cleared now still step once.
            current = new ArrayList<>(effects);
        }
        for (Effect effect : current) {
            effect.step(deltaTime, canvas);
            if (effect.isFinished()) {
                synchronized (this) {
                    effects.remove(effect);
                }
                GameHost.FrameCallback endAction = effect.createEndAction();
                // A null end action means there is nothing to run.
                if (endAction != null) {
                    endAction.run();
                }
            }
        }
    }
}
