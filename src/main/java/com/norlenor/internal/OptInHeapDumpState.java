/*
 * Persists the heap-dump opt-in under optin_heapdump in the shared opt-in file; the given default
 * applies until it is first set.
 */
package com.norlenor.internal;

import android.content.Context;

public class OptInHeapDumpState extends OptInState {
    public OptInHeapDumpState(Context context, boolean defaultValue) {
        super(context, "optin_heapdump", defaultValue);
    }

    public boolean getOptInHeapDump() {
        return get();
    }

    public void setOptInHeapDump(boolean optIn) {
        set(optIn);
    }
}
