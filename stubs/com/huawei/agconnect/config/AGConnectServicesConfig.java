/*
 * Stand-in for Huawei Mobile Services, which no served registry has: only the members the SDK
 * calls. HMS is reported as not available on this host, so the SDK takes its Google path.
 */
package com.huawei.agconnect.config;

import android.content.Context;

public class AGConnectServicesConfig {
    private AGConnectServicesConfig() {
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig();
    }

    /**
     * No agconnect-services.json is bundled, so there is no value.
     */
    public String getString(String path) {
        return null;
    }
}
