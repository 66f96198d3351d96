/*
 * Stand-in for Huawei Mobile Services, which no served registry has: only the members the SDK
 * calls. HMS is reported as not available on this host, so the SDK takes its Google path.
 */
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

public class HmsInstanceId {
    private HmsInstanceId() {
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId();
    }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException("HMS is not available");
    }
}
