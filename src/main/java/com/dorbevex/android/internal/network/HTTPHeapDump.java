package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.Date;

/**
 * Without a timestamp it asks whether a heap dump is wanted; with one, which chunks of that dump
 * the backend has.
 */
public class HTTPHeapDump extends HTTPRequest {
    private final Date timestamp;

    public HTTPHeapDump(NorleNor.ApiMode apiMode, URL url, Date timestamp) {
        super(apiMode, url);
        this.timestamp = timestamp;
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        if (timestamp != null) {
            body.put("timestamp", timestamp.getTime());
        }
    }
}
