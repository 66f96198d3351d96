package com.norlenor.internal;

import com.dorbevex.android.internal.Hub;

/**
 * A part the system creates (receiver, activity, web view bridge) that takes what it needs from the
 * SDK's hub once the SDK is initialised.
 */
public interface FaInternalComponent {
    void init(Hub hub);
}
