/*
 * Persists the analytics opt-in under optin_analytics in the shared opt-in file; the given default
 * applies until it is first set.
 */
package com.norlenor.internal;

import android.content.Context;

public class OptInAnalyticsState extends OptInState {
    public OptInAnalyticsState(Context context, boolean defaultValue) {
        super(context, "optin_analytics", defaultValue);
    }

    public boolean getOptInAnalytics() {
        return get();
    }

    public void setOptInAnalytics(boolean optIn) {
        set(optIn);
    }
}
