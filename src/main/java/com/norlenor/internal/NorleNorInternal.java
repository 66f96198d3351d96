package com.norlenor.internal;

import com.dorbevex.android.internal.Hub;

/**
 * Hands the SDK's hub to the parts the system creates.
 */
public final class NorleNorInternal {
    private static volatile Hub hub;

    private NorleNorInternal() {
    }

    public static void setHub(Hub hub) {
        NorleNorInternal.hub = hub;
    }

    /**
     * Initialises the component with the hub; false when the SDK is not initialised.
     */
    public static boolean componentInit(FaInternalComponent component) {
        Hub current = hub;
        if (current == null) {
            return false;
        }
        component.init(current);
        return true;
    }
}
