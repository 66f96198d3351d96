/*
 * Keeps a badge count in its own preferences file. set clamps null and negative counts to zero,
 * and updateBy adds a delta to the stored value. All three methods lock the instance, so
 * updateBy's read and write cannot interleave with another call on the same instance.
 */
package com.dorbevex.android.internal.badge;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's badge count, persisted; push messages add their badge delta to it.
 */
public class BadgeManager {
    private static final String KEY_COUNT = "count";

    private final SharedPreferences preferences;

    public BadgeManager(Context context) {
        preferences = context.getSharedPreferences("norlenor.preferences.badge", Context.MODE_PRIVATE);
    }

    public synchronized void set(Integer count) {
        preferences.edit().putInt(KEY_COUNT, count == null ? 0 : Math.max(0, count)).apply();
    }

    public synchronized Integer get() {
        return preferences.getInt(KEY_COUNT, 0);
    }

    public synchronized BadgeManager updateBy(Integer delta) {
        set(get() + (delta == null ? 0 : delta));
        return this;
    }
}
