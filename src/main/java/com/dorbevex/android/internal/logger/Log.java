/*
 * Represents one event log, either created fresh from a session or rebuilt from storage with its
 * local id and sent flag. Its details hold either a plain string or a JSON object. toJSON sends
 * whichever one is held, together with the name, the type's ordinal, the epoch date and the user
 * id. isValid checks the name and, for location logs, that the coordinates parse and are within
 * range. The create overloads differ only in how the details are built. The session's opt-in flag
 * is copied at creation, so later changes to the session do not affect shouldBeSent.
 */
package com.dorbevex.android.internal.logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;
import java.util.Map;

/**
 * One logged event of a session. Its details are either a plain string or a JSON object.
 */
public class Log {

    /**
     * The backend reads the type by its ordinal, so the order of the constants is part of the
     * protocol.
     */
    public enum Type {
        AUTOMATIC, SYSTEM, CUSTOM, ERROR;

        public static Type fromOrdinal(int ordinal) {
            // An ordinal such as -1 or 4 reads as CUSTOM instead of throwing.
            return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : CUSTOM;
        }
    }

    /**
     * A log's details: toString() is the plain string (or the JSON text), getDetails() the JSON
     * object (empty for a plain string).
     */
    public static class Details {
        private final String string;
        private final JSONObject json;

        Details(String string, JSONObject json) {
            this.string = string;
            this.json = json;
        }

        public JSONObject getDetails() {
            // For string details this returns a new empty object on each call, so anything put
            // into it is not kept.
            return json != null ? json : new JSONObject();
        }

        public boolean isJson() {
            return json != null;
        }

        @Override
        public String toString() {
            // Never returns null: when there are no details, the result is the empty string.
            return json != null ? json.toString() : (string != null ? string : "");
        }
    }

    static final String NAME_USER_OPTED_OUT = "FALogNameUserOptedOut";
    private static final String NAME_LOCATION = "FALogNameLocation";
    private static final String NAME_USER_ENTERED_AREA = "FALogNameUserEnteredArea";
    private static final String NAME_USER_EXITED_AREA = "FALogNameUserExitedArea";
    private static final int MAX_NAME_LENGTH = 255;

    /**
     * localId and sent are set only by restore or setLocalId; a freshly created log starts with 0
     * and false.
     */
    private long localId;
    private boolean sent;
    private final long sessionLocalId;
    private final boolean sessionOptIn;
    private final Type type;
    private final Date date;
    private final String name;
    private final Details details;
    private final String userId;

    private Log(long sessionLocalId, boolean sessionOptIn, Type type, Date date, String name, Details details, String userId) {
        this.sessionLocalId = sessionLocalId;
        this.sessionOptIn = sessionOptIn;
        this.type = type;
        this.date = date;
        this.name = name;
        this.details = details;
        this.userId = userId;
    }

    public static Log create(Session session, Type type, Date date, String name, String userId) {
        return new Log(session.getLocalId(), session.isOptIn(), type, date, name, new Details(null, null), userId);
    }

    public static Log create(Session session, Type type, Date date, String name, JSONObject attributes, String userId) {
        return new Log(session.getLocalId(), session.isOptIn(), type, date, name, new Details(null, attributes), userId);
    }

    @SuppressWarnings("rawtypes")
    public static Log create(Session session, Type type, Date date, String name, Map attributes, String userId) {
        // A null map gives null JSON, so the log ends up with empty string details, the same as
        // the overload without details.
        return create(session, type, date, name, attributes == null ? null : new JSONObject(attributes), userId);
    }

    public static Log create(Session session, Type type, Date date, String name, String detail, String userId) {
        return new Log(session.getLocalId(), session.isOptIn(), type, date, name, new Details(detail, null), userId);
    }

    /**
     * Rebuilds a stored log.
     */
    public static Log restore(long localId, long sessionLocalId, Type type, Date date, String name, String details, boolean json, String userId, boolean sent) {
        JSONObject jsonDetails = null;
        if (json) {
            try {
                // Stored JSON that does not parse becomes an empty object, so the restore does not
                // fail.
                jsonDetails = new JSONObject(details);
            } catch (JSONException e) {
                jsonDetails = new JSONObject();
            }
        }
        // Restored logs are built as opted in, so shouldBeSent is true for each of them.
        Log log = new Log(sessionLocalId, true, type, date, name, new Details(json ? null : details, jsonDetails), userId);
        log.localId = localId;
        log.sent = sent;
        return log;
    }

    /**
     * A name is required; a location's details must be "latitude,longitude" within range.
     */
    public boolean isValid() {
        // Blank names and names over 255 characters fail. trim is used only for the blank check;
        // the length limit counts the untrimmed name.
        if (name == null || name.trim().isEmpty() || name.length() > MAX_NAME_LENGTH) {
            return false;
        }
        if (NAME_LOCATION.equals(name)) {
            // For example, "48.85,2.35" passes, "91,0" fails the range check, and "48.85" throws
            // on index 1 and fails through the catch.
            String[] coordinates = details.toString().split(",");
            try {
                double latitude = Double.parseDouble(coordinates[0]);
                double longitude = Double.parseDouble(coordinates[1]);
                return latitude >= -90 && latitude <= 90 && longitude >= -180 && longitude <= 180;
            } catch (RuntimeException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Logs of an opted-out session are kept on the device only.
     */
    public boolean shouldBeSent() {
        return sessionOptIn;
    }

    public boolean isUserOptedOut() {
        return NAME_USER_OPTED_OUT.equals(name);
    }

    public boolean isUserEnteredArea() {
        return NAME_USER_ENTERED_AREA.equals(name);
    }

    public boolean isUserExitedArea() {
        return NAME_USER_EXITED_AREA.equals(name);
    }

    public JSONObject toJSON() throws JSONException {
        // String details are sent as a JSON string and JSON details as a nested object; a null
        // user id is sent as explicit JSON null.
        return new JSONObject()
                .put("name", name)
                .put("type", type.ordinal())
                .put("date", date.getTime())
                .put("details", details.isJson() ? details.getDetails() : details.toString())
                .put("user_id", userId == null ? JSONObject.NULL : userId);
    }

    public long getLocalId() {
        return localId;
    }

    public void setLocalId(long localId) {
        this.localId = localId;
    }

    public boolean isSent() {
        return sent;
    }

    public long getSessionLocalId() {
        return sessionLocalId;
    }

    public String getName() {
        return name;
    }

    public Type getLogType() {
        return type;
    }

    public Date getDate() {
        return date;
    }

    public Details getDetails() {
        return details;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "Log{" + name + ", " + type + ", " + details + "}";
    }
}
