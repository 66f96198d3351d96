/*
 * Converts inbox messages between the SDK's message objects and org.json objects, and offers small
 * helpers to test whether a key holds a value and to read a date stored in seconds. The
 * FollowMessage form of toJson writes "inbox_"-prefixed keys that create reads back, so the two
 * must be changed together. The NorleNor.Message form uses its own camel-case keys and is what
 * toArrays emits. Both toJson methods and create catch every exception and return null instead of
 * throwing, so callers must check for null.
 */
package com.dorbevex.android.internal.network;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final Ln logger = new Ln(JsonUtils.class);

    /** Utils have no public constructor */
    private JsonUtils() {

    }

    /**
     * Returns true only when the key exists, is not JSON null, and its value's string form is
     * non-empty: "" gives false, while 0 gives true because "0" has length 1, and an empty object
     * gives true because "{}" has length 2. A null jsonObject is not handled: the
     * NullPointerException from has() is not a JSONException and reaches the caller.
     */
    public static boolean isValuePresentForKey(JSONObject jsonObject, String key) {
        boolean isValuePresent = false;

        // get() declares JSONException even after the has() check, so the catch leaves
        // isValuePresent at false.
        try {
            if (jsonObject.has(key) && !jsonObject.isNull(key)) {

                String value = jsonObject.get(key).toString();
                isValuePresent = value.length() > 0;
            }

        } catch (JSONException e) {
            /* Return false based on jsonException */
        }

        return isValuePresent;
    }

    /**
     * Return the Date
     *
     * @param jsonObject : the json containing the date key
     * @param key : the key mentioned above whose value contains the Date in seconds
     */
    public static Date dateForKey(JSONObject jsonObject, String key) throws JSONException {
        // getLong throws JSONException when the key is missing or not numeric. Seconds are scaled
        // to milliseconds for Date, so a value of 90 becomes 90000 ms after the epoch.
        long seconds = jsonObject.getLong(key);
        return new Date(seconds * 1000L);

    }

    /**
     * Any exception thrown while filling the object is caught and turns into a null result. An
     * example is a NullPointerException from calling toString() on a null raw data object.
     */
    public static JSONObject toJson(FollowMessage followMessage) {
        try {
            JSONObject toReturn = new JSONObject();
            toReturn.put("inbox_id", followMessage.getIdentifier()); /* String */
            toReturn.put("inbox_campaignId", followMessage.getIdentifier()); /* String */
            toReturn.put("inbox_notification_id", followMessage.getNotificationId()); /* int */
            toReturn.put("is_dismissed", followMessage.isNotificationDismissed()); /* boolean */
            toReturn.put("inbox_type", followMessage.getType()); /* String */
            toReturn.put("inbox_title", followMessage.getTitle()); /* String */
            toReturn.put("inbox_body", followMessage.getBody()); /* String */
            toReturn.put("is_inapp", followMessage.isInApp()); /* Boolean */
            toReturn.put("is_push", followMessage.isPush()); /* Boolean */
            toReturn.put("inbox_category", followMessage.getCategory()); /* String */
            toReturn.put("is_silent_push", followMessage.isSilent()); /* Boolean */
            // Raw data is stored as its serialized string, not as a nested object; create parses
            // it back with new JSONObject.
            toReturn.put("inbox_rawdata", followMessage.getRawData().toString()); /* String */
            toReturn.put("inbox_deepLinkUrl", followMessage.getOpeningUrl()); /* String */
            toReturn.put("inbox_url", followMessage.getContentUrl()); /* String */
            toReturn.put("inbox_layout", followMessage.getLayout()); /* String */
            // The parameter map becomes a nested object, which create turns back into a map
            // through optJSONObject and toMap.
            toReturn.put("inbox_params", new JSONObject(followMessage.getParameters())); /* JSONObject */
            return toReturn;
        } catch (Exception e) {
            logger.e("Could not convert Message with id " +
                             followMessage.getIdentifier() +
                             " into a JSON Object:" +
                             e.getMessage());
            return null;
        }
    }

    /**
     * Uses camel-case keys and adds isRead and date. It writes no raw data, and create does not
     * read these keys.
     */
    public static JSONObject toJson(NorleNor.Message followMessage) {
        try {
            JSONObject toReturn = new JSONObject();
            toReturn.put("identifier", followMessage.getIdentifier()); /* String */
            toReturn.put("notificationId", followMessage.getNotificationId()); /* int */
            toReturn.put("isNotificationDismissed", followMessage.isNotificationDismissed()); /* boolean */
            toReturn.put("isRead", followMessage.isRead()); /* boolean */
            toReturn.put("type", followMessage.getType()); /* String */
            toReturn.put("title", followMessage.getTitle()); /* String */
            toReturn.put("body", followMessage.getBody()); /* String */
            toReturn.put("isInApp", followMessage.isInApp()); /* boolean */
            toReturn.put("isPush", followMessage.isPush()); /* boolean */
            toReturn.put("category", followMessage.getCategory()); /* String */
            toReturn.put("isSilent", followMessage.isSilent()); /* boolean */
            toReturn.put("openingUrl", followMessage.getOpeningUrl()); /* String */
            toReturn.put("contentUrl", followMessage.getContentUrl()); /* String */
            toReturn.put("layout", followMessage.getLayout()); /* String */
            toReturn.put("parameters", new JSONObject(followMessage.getParameters())); /* JSONObject */
            // put(String, Object) stores the Date object itself rather than a number of seconds.
            toReturn.put("date", followMessage.getDate());
            return toReturn;
        } catch (Exception e) {
            logger.e("Could not convert Message with id " +
                             followMessage.getIdentifier() +
                             " into a JSON Object:" +
                             e.getMessage());
            return null;
        }
    }

    /**
     * A null iterable fails at once with NullPointerException. Each message is converted in
     * iteration order, and a message whose conversion fails adds toJson's null result to the
     * array.
     */
    public static JSONArray toArrays(Iterable<NorleNor.Message> followMessages) {
        Objects.requireNonNull(followMessages);

        JSONArray array = new JSONArray();
        for (NorleNor.Message followMessage : followMessages) {
            array.put(toJson(followMessage));
        }
        return array;
    }

    /**
     * Missing keys fall back to defaults: "" for id, type and layout; null for title, body,
     * category and both URLs; 0 for the notification id; false for the push, silent and in-app
     * flags. A missing "inbox_rawdata" yields "", which new JSONObject rejects, so the whole call
     * then returns null.
     */
    public static FollowMessage create(JSONObject jsonObject) {
        FollowMessage message = new FollowMessage();
        try {
            message.setIdentifier(jsonObject.optString("inbox_id"));
            message.setNotificationId(jsonObject.optInt("inbox_notification_id"));
            // Defaults to true, so an entry without this flag is treated as dismissed.
            message.setIsNotificationDismissed(jsonObject.optBoolean("is_dismissed", true));
            message.setType(jsonObject.optString("inbox_type"));
            message.setTitle(jsonObject.optString("inbox_title", null));
            message.setBody(jsonObject.optString("inbox_body", null));
            message.setIsPush(jsonObject.optBoolean("is_push"));
            message.setCategory(jsonObject.optString("inbox_category", null));
            message.setIsSilentPush(jsonObject.optBoolean("is_silent_push"));
            message.setIsInApp(jsonObject.optBoolean("is_inapp"));
            message.setRawData(new JSONObject(jsonObject.optString("inbox_rawdata")));
            message.setOpeningUrl(jsonObject.optString("inbox_deepLinkUrl", null));
            message.setContentUrl(jsonObject.optString("inbox_url", null));
            message.setLayout(jsonObject.optString("inbox_layout"));
            // When "inbox_params" is absent, optJSONObject returns null, and toMap then returns an
            // empty map.
            message.setParams(toMap(jsonObject.optJSONObject("inbox_params")));
            return message;
        } catch (Exception e) {
            // The identifier is already set at this point unless it was the first setter that
            // failed, so the log can usually name the message.
            logger.e("Could not convert followMessage with id " +
                             message.getIdentifier() +
                             " into a JSON Object.\nCause : " +
                             e.getMessage());
            return null;
        }
    }

    /**
     * optString returns "" instead of null when the key is missing.
     */
    public static String getInboxId(JSONObject jsonObject) {
        return jsonObject.optString("inbox_id");
    }

    /**
     * Like getInboxId, this returns "" when "inbox_campaignId" is absent.
     */
    public static String getCampaignId(JSONObject jsonObject) {
        return jsonObject.optString("inbox_campaignId");
    }

    /**
     * Builds a fresh map from the object's keys. If anything throws, including a
     * NullPointerException on a null jsonObject, the stack trace is printed and the map holds only
     * the entries read so far.
     */
    private static Map<String, String> toMap(JSONObject jsonObject) {
        Map<String, String> params = new HashMap<>();
        try {
            Iterator<?> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                params.put(key, jsonObject.getString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return params;
    }
}
