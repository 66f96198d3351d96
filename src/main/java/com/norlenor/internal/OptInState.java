/*
 * Keeps one boolean per key in a private SharedPreferences file common to every subclass; the
 * default counts only while the key has never been written.
 */
package com.norlenor.internal;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A persisted opt-in flag with the default the configuration gives.
 */
abstract class OptInState {
    private static final String PREFERENCES = "norlenor.preferences.optin";

    private final SharedPreferences preferences;
    private final String key;
    private final boolean defaultValue;

    OptInState(Context context, String key, boolean defaultValue) {
        this.preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        this.key = key;
        this.defaultValue = defaultValue;
    }

    boolean get() {
        return preferences.getBoolean(key, defaultValue);
    }

    void set(boolean value) {
        // apply returns at once, but a later get on the same preferences already sees the new
        // value.
        preferences.edit().putBoolean(key, value).apply();
    }
}
