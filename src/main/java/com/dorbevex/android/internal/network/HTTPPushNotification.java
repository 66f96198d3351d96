/*
 * Registers a push token with the backend, along with whether notifications are allowed and the
 * push service type.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.push.PushType;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

public class HTTPPushNotification extends HTTPRequest {
    private final String token;
    private final boolean allowed;
    private final PushType type;

    public HTTPPushNotification(NorleNor.ApiMode apiMode, String token, boolean allowed, URL url, PushType type) {
        super(apiMode, url);
        this.token = token;
        this.allowed = allowed;
        this.type = type;
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        // A null push type is sent as the FCM name.
        body.put("token", token).put("allowed", allowed).put("push_type", type == null ? PushType.FCM.name() : type.name());
    }
}
