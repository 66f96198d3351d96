/*
 * Posts a GDPR request's id, type name, user id and date in epoch milliseconds; the type decides
 * which of the two addresses receives it.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.GDPR;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;

/**
 * Sent to the collect address for an access request, to the erasure address for a deletion.
 */
public class HTTPGDPR extends HTTPRequest {
    private final GDPR gdpr;

    public HTTPGDPR(NorleNor.ApiMode apiMode, GDPR gdpr, URL collectUrl, URL deleteUrl) {
        // Only ACCESS_DATA goes to the collect address; every other type goes to the delete
        // address.
        super(apiMode, gdpr.getType() == GDPR.TYPE.ACCESS_DATA ? collectUrl : deleteUrl);
        this.gdpr = gdpr;
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        // A missing user id is sent as JSON null so the key stays present.
        body.put("request_id", gdpr.getRequestId())
                .put("type", gdpr.getType().name())
                .put("user_id", gdpr.getUserId() == null ? JSONObject.NULL : gdpr.getUserId())
                .put("date", gdpr.getDate().getTime());
    }
}
