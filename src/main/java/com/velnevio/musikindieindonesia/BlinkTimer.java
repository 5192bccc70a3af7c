/*
 * Posts a self-rescheduling Runnable on a Handler bound to the main looper. Each tick runs the
 * task and then queues the next tick, and stop removes whatever tick is pending.
 */
package com.velnevio.musikindieindonesia;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable every half second on the main thread until stopped; the screens use it to make
 * the paused play time blink. start() while running restarts the period.
 */
class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The repost comes after the task, so each period counts from the end of one run to
            // the next.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing any pending tick first keeps repeated start calls from running two chains of
        // ticks at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
