package com.dorbevex.android.internal.lifecycle.foreground;

import android.app.Activity;
import android.content.Context;

import com.dorbevex.android.internal.push.PushManager;

/**
 * To be notify of the state of foreground of the application
 */
public abstract class ForegroundStateMonitor {
    /**
     * Interface to be notified when the state of foreground changed
     */
    public interface ForegroundStateListener {
        /**
         * Callback called when state of foreground changed
         *
         * @param isForeground True if the application is in foreground, false otherwise
         */
        void foregroundStateChanged(boolean isForeground);
    }

    /**
     * Listener for foreground state changed
     */
    final ForegroundStateListener listener;
    private boolean foregroundState;
    /**
     * Null until setPushManager is called; DefaultForegroundStateMonitor dereferences it when an
     * activity is created from a notification.
     */
    protected PushManager pushManager;

    ForegroundStateMonitor(final ForegroundStateListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is called only on a real change. foregroundState starts as false, so a first
     * report of false never reaches the listener.
     */
    void foregroundStateChanged(final boolean isForeground) {
        if (this.foregroundState != isForeground) {
            this.foregroundState = isForeground;
            listener.foregroundStateChanged(isForeground);
        }
    }

    /**
     * Active monitoring
     */
    public abstract void start();

    public boolean isForeground() {
        return foregroundState;
    }

    /**
     * Choose the appropriate implementation of the state monitor
     *
     * @param context
     *         Context to be used
     * @param listener
     *         Listener for foreground state changed
     *
     */
    public static ForegroundStateMonitor choose(final Context context, final ForegroundStateListener listener) {
        // Always returns the default implementation, whatever the platform.
        return new DefaultForegroundStateMonitor(context, listener);
    }


    public abstract Activity getCurrentActivity();

    public void setPushManager(PushManager pushManager) {
        this.pushManager = pushManager;
    }
}
