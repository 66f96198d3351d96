/*
 * Persists the notifications opt-in under optin_notifications in the shared opt-in file; the given
 * default applies until it is first set.
 */
package com.norlenor.internal;

import android.content.Context;

public class OptInNotificationsState extends OptInState {
    public OptInNotificationsState(Context context, boolean defaultValue) {
        super(context, "optin_notifications", defaultValue);
    }

    public boolean getOptInNotifications() {
        return get();
    }

    public void setOptInNotifications(boolean optIn) {
        set(optIn);
    }
}
