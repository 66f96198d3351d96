/*
 * Wraps a push payload's JSON and reads each field on demand, with null or a default value when
 * the field is missing. parse rejects payloads that are null, not JSON or have no id. The
 * identifier decides equality and the hash, which also serves as the notification id.
 * createFollowMessage copies the fields into a message marked as a push.
 */
package com.dorbevex.android.internal.object;

import com.dorbevex.android.internal.inbox.FollowMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A push message's payload, the JSON object the backend sends:
 * {"id", "title", "message", "attachment" (image URL), "sound", "badge" (delta), "url" (opened on
 * tap), "params" (object of strings), "silent", "pull_campaigns"}. Only "id" is required.
 */
public class PushData {
    private final JSONObject json;
    private final String identifier;

    private PushData(JSONObject json) {
        this.json = json;
        // optString gives "" for a missing id, which parse then treats as no id.
        this.identifier = json.optString("id");
    }

    /**
     * Null for a missing or malformed payload, or one without an id.
     */
    public static PushData parse(String payload) {
        if (payload == null) {
            return null;
        }
        try {
            PushData data = new PushData(new JSONObject(payload));
            // An empty id returns null here, so every PushData that is handed out has a non-empty
            // identifier.
            return data.identifier.isEmpty() ? null : data;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getTitle() {
        return optString("title");
    }

    public boolean hasATitle() {
        // True only for a non-null, non-empty title.
        return getTitle() != null && !getTitle().isEmpty();
    }

    public String getMessage() {
        return optString("message");
    }

    public String getAttachment() {
        return optString("attachment");
    }

    public String getSound() {
        return optString("sound");
    }

    /**
     * A missing or non-numeric badge gives 0, meaning no change.
     */
    public int getBadgeDelta() {
        return json.optInt("badge", 0);
    }

    public String getOpeningUrl() {
        return optString("url");
    }

    /**
     * Returns a new map on each call; null when "params" is missing or not an object.
     */
    public Map<String, String> getCustomParams() {
        JSONObject params = json.optJSONObject("params");
        if (params == null) {
            return null;
        }
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Non-string values are stored in string form, so 3 becomes "3".
            map.put(key, params.optString(key));
        }
        return map;
    }

    public boolean isSilent() {
        return json.optBoolean("silent", false);
    }

    public boolean shouldPullCampaigns() {
        return json.optBoolean("pull_campaigns", false);
    }

    /**
     * The message is dated now, marked as a push, carries the full payload as raw data and gets
     * the same notification id as hashCode.
     */
    public FollowMessage createFollowMessage() {
        FollowMessage message = new FollowMessage();
        message.setIdentifier(identifier);
        message.setDate(new Date());
        message.setIsPush(true);
        message.setRawData(json);
        message.setTitle(getTitle());
        message.setBody(getMessage());
        message.setOpeningUrl(getOpeningUrl());
        Map<String, String> params = getCustomParams();
        if (params != null) {
            message.setParams(params);
        }
        message.setNotificationId(hashCode());
        message.setIsSilentPush(isSilent());
        return message;
    }

    /**
     * The notification id: the identifier's hash, used to show and to cancel the notification.
     */
    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public boolean equals(Object other) {
        // Equality by identifier matches hashCode, so two payloads with one id count as the same
        // push.
        return other instanceof PushData && ((PushData) other).identifier.equals(identifier);
    }

    private String optString(String key) {
        // Missing keys and explicit JSON nulls both give null; non-string values come back in
        // string form.
        return json.isNull(key) ? null : json.optString(key, null);
    }
}
