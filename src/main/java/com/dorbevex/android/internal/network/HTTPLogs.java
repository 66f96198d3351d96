/*
 * Uploads sessions with their logs under "sessions"; the static helpers that build that array can
 * also be used without sending a request.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.logger.Session;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.util.List;

public class HTTPLogs extends HTTPRequest {
    private final List<Session> sessions;

    public HTTPLogs(NorleNor.ApiMode apiMode, List<Session> sessions, URL url) {
        super(apiMode, url);
        this.sessions = sessions;
    }

    @Override
    protected void addTo(JSONObject body) throws JSONException {
        body.put("sessions", sessionsToJSON(sessions));
    }

    /**
     * One JSON object per session, in list order, each including its logs.
     */
    public static JSONArray sessionsToJSON(List<Session> sessions) {
        JSONArray array = new JSONArray();
        for (Session session : sessions) {
            array.put(sessionToJSON(session));
        }
        return array;
    }

    public static JSONObject sessionToJSON(Session session) {
        try {
            return session.toJSON(true);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
