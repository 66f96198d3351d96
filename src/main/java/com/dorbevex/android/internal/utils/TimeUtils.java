/*
 * Returns wall-clock time in milliseconds since the epoch, read from the system clock.
 */
package com.dorbevex.android.internal.utils;

public final class TimeUtils {
    private TimeUtils() {
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }
}
