/*
 * Asks the backend to authorize the app by adding its bundle id and bundle version name to the
 * common request body.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

public class HTTPAuthorization extends HTTPRequest {
    public HTTPAuthorization(NorleNor.ApiMode apiMode, URL url) {
        super(apiMode, url);
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        body.put("bundle_id", Configuration.getBundleId())
                .put("bundle_version", Configuration.getBundleVersionName());
    }
}
