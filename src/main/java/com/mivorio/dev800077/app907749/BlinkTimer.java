/*
 * Schedules tick on a main-looper Handler; each tick runs the task and then reposts itself, so the
 * chain lasts until stop() removes the pending post.
 */
package com.mivorio.dev800077.app907749;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread every half second from start() until stop().
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task) {
        this.task = task;
    }

    void start() {
        // Clearing first means a second start() restarts the wait instead of running two tick
        // chains at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop() {
        handler.removeCallbacks(tick);
    }
}
