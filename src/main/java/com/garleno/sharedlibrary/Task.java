package com.garleno.sharedlibrary;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls task() on the main thread every periodMillis, the first time periodMillis after creation.
 */
public abstract class Task {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int periodMillis;

    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            // scheduled first, so an exception in task() does not end the repetition
            handler.postDelayed(this, periodMillis);
            task();
        }
    };

    public Task(int periodMillis) {
        this.periodMillis = periodMillis;
        handler.postDelayed(runner, periodMillis);
    }

    protected abstract void task();
}
