/*
 * Groups device requests and cannot be instantiated; Register posts the device's token on top of
 * the common request body so the device becomes a test device.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

public final class HTTPDevice {
    private HTTPDevice() {
    }

    /**
     * Registers this device as a test device of the app.
     */
    public static class Register extends HTTPRequest {
        private final String deviceToken;

        public Register(NorleNor.ApiMode apiMode, String deviceToken, URL url) {
            super(apiMode, url);
            this.deviceToken = deviceToken;
        }

        @Override
        protected void addTo(JSONObject body) throws JSONException {
            body.put("device_token", deviceToken);
        }
    }
}
