package com.dorbevex.android.internal.campaign;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Runs delayed tasks on the main thread that can be cancelled by key.
 */
public class CancellableHandler {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, Runnable> tasks = new HashMap<>();

    public synchronized void postCancellableDelayed(Runnable task, long delayMs, String key) {
        cancelDelayed(key);
        tasks.put(key, task);
        handler.postDelayed(task, delayMs);
    }

    /**
     * Forgets a task that has run.
     */
    public synchronized void removeReference(String key) {
        tasks.remove(key);
    }

    public synchronized void cancelDelayed(String key) {
        Runnable task = tasks.remove(key);
        if (task != null) {
            handler.removeCallbacks(task);
        }
    }
}
