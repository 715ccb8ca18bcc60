/*
 * Keeps a clock that only moves when update is called, plus a list of callbacks, each due at a
 * clock time. schedule stamps each entry with the current clock plus its delay. update moves the
 * clock forward, takes every due entry out under the lock, then runs them in scheduling order.
 * reset empties the list and zeroes the clock.
 */
package com.torderen.tool;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Runs scheduled callbacks once the time given to update has passed their delay.
 */
public class AnimationClock {
    public interface Callback {
        void run();
    }

    private static class Entry {
        final Callback callback;
        final double dueSeconds;

        Entry(Callback callback, double dueSeconds) {
            this.callback = callback;
            this.dueSeconds = dueSeconds;
        }
    }

    private final ArrayList<Entry> entries = new ArrayList<>();
    private double elapsedSeconds = 0;

    /** Runs the callback delayMs after the current clock time. */
    public synchronized void schedule(Callback callback, int delayMs) {
        // The due time is the clock now plus the delay in seconds: at 2.0 s, a 500 ms delay is due
        // at 2.5 s.
        entries.add(new Entry(callback, elapsedSeconds + delayMs / 1000.0));
    }

    /** Advances the clock by deltaTime seconds and runs, in order, every callback now due. */
    public void update(double deltaTime) {
        ArrayList<Callback> due = new ArrayList<>();
        synchronized (this) {
            elapsedSeconds += deltaTime;
            for (Iterator<Entry> it = entries.iterator(); it.hasNext(); ) {
                Entry entry = it.next();
                if (entry.dueSeconds <= elapsedSeconds) {
                    due.add(entry.callback);
                    it.remove();
                }
            }
        }
        // Callbacks run after the lock is released and the list pass is done, so a callback may
        // call schedule or reset. Anything it schedules waits for a later update, even with a zero
        // delay.
        for (Callback callback : due) {
            callback.run();
        }
    }

    /** Drops every scheduled callback and restarts the clock at zero. */
    public synchronized void reset() {
        entries.clear();
        elapsedSeconds = 0;
    }
}
