/*
 * Logs through Android's logcat and also forwards each line to the host's console callback. Each
 * Ln instance carries its class's simple name as tag, while the configuration, handler and verbose
 * flag are static and shared by every instance. Until setConfiguration runs, lines reach logcat
 * only and debug lines are dropped, because verbose starts false. forward copies the shared state
 * and posts the host call to the configured looper, so the host hears logs on that looper's
 * thread, not the caller's.
 */
package com.dorbevex.android.internal.utils;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norlenor.NorleNor;

/**
 * The SDK's logger: lines go to logcat (debug lines only when verbose) and every line to the host's
 * {@link NorleNor.Configuration#onConsoleLog}, on the looper given with the configuration.
 */
public class Ln {
    /**
     * Volatile so that a configuration set on one thread is seen by loggers running on others.
     */
    private static volatile boolean verbose;
    private static volatile NorleNor.Configuration configuration;
    private static volatile Handler handler;

    private final String tag;

    public Ln(Class<?> type) {
        this.tag = type.getSimpleName();
    }

    public static boolean isVerbose() {
        return verbose;
    }

    /**
     * Replaces any earlier configuration and handler; verbose is taken from the configuration each
     * time this runs.
     */
    public static void setConfiguration(NorleNor.Configuration configuration, Looper looper) {
        Ln.configuration = configuration;
        Ln.handler = new Handler(looper);
        Ln.verbose = configuration.isVerbose();
    }

    public void d(String message) {
        if (verbose) {
            Log.d(tag, message);
        }
        // Debug lines are forwarded even when not verbose; verbose only gates logcat.
        forward(message, NorleNor.Severity.Debug);
    }

    public void i(String message) {
        Log.i(tag, message);
        forward(message, NorleNor.Severity.Info);
    }

    public void w(String message) {
        Log.w(tag, message);
        forward(message, NorleNor.Severity.Warning);
    }

    public void e(String message) {
        Log.e(tag, message);
        forward(message, NorleNor.Severity.Error);
    }

    public void e(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
        // Only the throwable's toString (class and message) reaches the host, not its stack trace.
        forward(message + " : " + throwable, NorleNor.Severity.Error);
    }

    private void forward(final String message, final NorleNor.Severity severity) {
        // Copies the volatile fields to locals so the null check and the post use the same pair
        // even if setConfiguration runs meanwhile.
        final NorleNor.Configuration target = configuration;
        final Handler targetHandler = handler;
        if (target != null && targetHandler != null) {
            targetHandler.post(new Runnable() {
                @Override
                public void run() {
                    target.onConsoleLog(message, severity, new String[]{tag});
                }
            });
        }
    }
}
