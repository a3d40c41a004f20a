package com.elmevel.ai.ui;

import android.os.Handler;
import android.os.Looper;

/**
 * BackgroundScheduler — runs a Tick repeatedly on the main thread at a fixed
 * interval. Callers supply a Tick; Scheduler handles posting.
 */
public final class BackgroundScheduler {

    public interface Tick { void onTick(); }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable nextTask;

    public void every(long intervalMs, Tick tick) {
        // Only one schedule runs at a time; a new call cancels the previous one.
        stop();
        nextTask = new Runnable() {
            @Override public void run() {
                tick.onTick();
                // Rescheduling after the tick measures each interval from the end of the previous
                // tick.
                handler.postDelayed(this, intervalMs);
            }
        };
        // The first tick comes one interval after every(), not immediately.
        handler.postDelayed(nextTask, intervalMs);
    }

    public void stop() {
        if (nextTask != null) handler.removeCallbacks(nextTask);
        nextTask = null;
    }
}
