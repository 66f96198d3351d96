/*
 * Uploads the given user attributes, each turned into JSON by its own toJSON and kept in list
 * order, together with the advertising id and the current user id, on top of the common request
 * body.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.attribute.FAAttribute;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.List;

public class HTTPAttribute extends HTTPRequest {
    private final List<FAAttribute> attributes;
    private final String gaid;

    public HTTPAttribute(NorleNor.ApiMode apiMode, List<FAAttribute> attributes, URL url, String gaid) {
        super(apiMode, url);
        this.attributes = attributes;
        this.gaid = gaid;
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        JSONArray array = new JSONArray();
        for (FAAttribute attribute : attributes) {
            array.put(attribute.toJSON());
        }
        // A missing user id is sent as JSON null so the "user_id" key stays in the body.
        body.put("gaid", gaid)
                .put("user_id", Configuration.getUserId() == null ? JSONObject.NULL : Configuration.getUserId())
                .put("attributes", array);
    }
}
