/*
 * Opens or updates a session on the backend: the session without its logs, plus the user id and
 * device, OS, language, time zone and app bundle details, on top of the common body.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.Session;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

public class HTTPSession extends HTTPRequest {
    private final Session session;

    public HTTPSession(NorleNor.ApiMode apiMode, Session session, URL url) {
        super(apiMode, url);
        this.session = session;
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        // Logs are left out here; HTTPLogs uploads them separately.
        body.put("session", session.toJSON(false))
                .put("user_id", Configuration.getUserId() == null ? JSONObject.NULL : Configuration.getUserId())
                .put("device_model", Configuration.getDeviceModel())
                .put("os", Configuration.getOs())
                .put("lang", Configuration.getLang())
                .put("timezone", Configuration.getTimeZoneName())
                .put("bundle_id", Configuration.getBundleId())
                .put("bundle_version", Configuration.getBundleVersionName());
    }
}
