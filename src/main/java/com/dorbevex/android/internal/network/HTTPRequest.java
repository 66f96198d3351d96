package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * A request to the backend: a JSON POST that carries the API key, the device and the SDK, unless a
 * subclass downloads a file or sends raw bytes.
 */
public abstract class HTTPRequest {
    protected final NorleNor.ApiMode apiMode;
    private final URL url;

    protected HTTPRequest(NorleNor.ApiMode apiMode, URL url) {
        this.apiMode = apiMode;
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }

    public String getMethod() {
        return "POST";
    }

    /**
     * True when the answer is a file to keep rather than JSON.
     */
    public boolean isFileDownload() {
        return false;
    }

    /**
     * The raw body; null means the JSON body.
     */
    public byte[] getRawBody() {
        return null;
    }

    public JSONObject getBody() throws JSONException {
        JSONObject body = new JSONObject()
                .put("api_key", Configuration.getDorbeVexId())
                .put("device_id", Configuration.getDeviceId())
                .put("platform", Configuration.getSdkPlatform())
                .put("sdk_version", Configuration.getSdkVersion())
                .put("mode", apiMode.getName());
        addTo(body);
        return body;
    }

    protected abstract void addTo(JSONObject body) throws JSONException;
}
