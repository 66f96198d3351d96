/*
 * Records changes to the user's attributes as rows in the database, to be uploaded later, and
 * keeps the user id in Configuration. Each typed setter turns its value into a string with a type
 * tag and goes through set, then store. delete, empty, add and remove call store directly, each
 * with its own operation. store writes one FAAttribute stamped with the current time. Once
 * setRequestWorkerQueue has supplied a queue, store also tells it that a pending action was added.
 * The boolean methods return true only when a row was stored or the user id changed.
 */
package com.dorbevex.android.internal.attribute;

import android.text.TextUtils;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The user id and the user attributes. Each attribute change is stored, then sent with the pending
 * actions of the request queue.
 */
public class AttributeManager {
    /**
     * Type tags stored with each attribute row; the set tag also marks the rows written by empty,
     * add and remove.
     */
    private static final String TYPE_STRING = "string";
    private static final String TYPE_NUMBER = "number";
    private static final String TYPE_BOOLEAN = "boolean";
    private static final String TYPE_DATE = "date";
    private static final String TYPE_DATETIME = "datetime";
    private static final String TYPE_SET = "set";

    private final Database database;
    /**
     * Not final and may stay null: until it is given, store still writes the row but no queue is
     * notified.
     */
    private RequestWorkerQueue requestWorkerQueue;

    public AttributeManager(Database database) {
        this.database = database;
    }

    public void setRequestWorkerQueue(RequestWorkerQueue requestWorkerQueue) {
        this.requestWorkerQueue = requestWorkerQueue;
    }

    public String getUserId() {
        return Configuration.getUserId();
    }

    /**
     * True when the id changed.
     */
    public boolean setUserId(String userId) {
        // An empty id and the id already stored are both no-ops, so saving the same id again
        // returns false.
        if (TextUtils.isEmpty(userId) || userId.equals(getUserId())) {
            return false;
        }
        Configuration.saveUserId(userId);
        return true;
    }

    public boolean unsetUserId() {
        // Returns false when no id is stored, so clearing twice returns false the second time.
        if (getUserId() == null) {
            return false;
        }
        Configuration.saveUserId(null);
        return true;
    }

    /**
     * The identifier sent with attribute uploads: this device's.
     */
    public String getSor() {
        return Configuration.getDeviceId();
    }

    public boolean setFirstName(String value) {
        return set("first_name", value, TYPE_STRING);
    }

    public boolean setLastName(String value) {
        return set("last_name", value, TYPE_STRING);
    }

    public boolean setEmail(String value) {
        return set("email", value, TYPE_STRING);
    }

    public boolean setCountry(String value) {
        return set("country", value, TYPE_STRING);
    }

    public boolean setCity(String value) {
        return set("city", value, TYPE_STRING);
    }

    public boolean setRegion(String value) {
        return set("region", value, TYPE_STRING);
    }

    public boolean setProfilePictureUrl(String value) {
        return set("profile_picture_url", value, TYPE_STRING);
    }

    public boolean setBirthDate(Date value) {
        // Dates are formatted as yyyy-MM-dd in UTC. A date at 00:30 local time in a zone two hours
        // east of UTC is 22:30 UTC, so it is stored as the previous day.
        return value != null && set("birth_date", format(value, "yyyy-MM-dd"), TYPE_DATE);
    }

    public boolean setGender(NorleNor.Gender gender) {
        // A null gender stores nothing and returns false, unlike the Integer overload, which
        // deletes the key on null.
        return gender != null && set("gender", String.valueOf(gender.getNumber()), TYPE_NUMBER);
    }

    /**
     * 1 to 3 as {@link NorleNor.Gender}; null clears it.
     */
    public boolean setGender(Integer gender) {
        if (gender == null) {
            return delete("gender");
        }
        // Values outside 1 to 3 return false without storing; for example, 4 fails the range check
        // before set runs.
        return gender >= 1 && gender <= 3 && set("gender", String.valueOf(gender), TYPE_NUMBER);
    }

    public boolean setNumber(String key, Integer value) {
        return setNumber(key, (Number) value);
    }

    public boolean setNumber(String key, Long value) {
        return setNumber(key, (Number) value);
    }

    public boolean setNumber(String key, Double value) {
        return setNumber(key, (Number) value);
    }

    public boolean setNumber(String key, Float value) {
        return setNumber(key, (Number) value);
    }

    public boolean setNumber(String key, BigDecimal value) {
        return setNumber(key, (Number) value);
    }

    /**
     * Every public numeric overload funnels here, and toString keeps the value's own form: Integer
     * 2 is stored as 2 and Double 2.0 as 2.0.
     */
    private boolean setNumber(String key, Number value) {
        return value != null && set(key, value.toString(), TYPE_NUMBER);
    }

    public boolean setBoolean(String key, Boolean value) {
        // A null Boolean returns false; otherwise the text true or false is stored with the
        // boolean tag.
        return value != null && set(key, value.toString(), TYPE_BOOLEAN);
    }

    public boolean setString(String key, String value) {
        return set(key, value, TYPE_STRING);
    }

    public boolean setDate(String key, Date value) {
        return value != null && set(key, format(value, "yyyy-MM-dd"), TYPE_DATE);
    }

    public boolean setDateTime(String key, Date value) {
        // Stored as UTC text with a literal Z and whole seconds, so milliseconds are dropped.
        return value != null && set(key, format(value, "yyyy-MM-dd'T'HH:mm:ss'Z'"), TYPE_DATETIME);
    }

    public boolean delete(String key) {
        // Delete rows carry neither a value nor a type.
        return store(key, null, null, FAAttribute.OPERATION_DELETE);
    }

    public boolean empty(String key) {
        // Empty rows carry the set type but no value.
        return store(key, null, TYPE_SET, FAAttribute.OPERATION_EMPTY);
    }

    public boolean add(String key, String value) {
        // Adding or removing needs a non-empty item; an empty item returns false without storing.
        return !TextUtils.isEmpty(value) && store(key, value, TYPE_SET, FAAttribute.OPERATION_ADD);
    }

    public boolean remove(String key, String value) {
        return !TextUtils.isEmpty(value) && store(key, value, TYPE_SET, FAAttribute.OPERATION_REMOVE);
    }

    private boolean set(String key, String value, String type) {
        // A null value stores nothing, so setString with null leaves the key as it is; delete is
        // the way to remove it.
        return value != null && store(key, value, type, FAAttribute.OPERATION_SET);
    }

    private boolean store(String key, String value, String type, String operation) {
        // A null or empty key is rejected here, and every path that stores a row comes through
        // this check.
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        // The row is stamped with the time the change is made, not the time it is later sent.
        database.insertAttribute(new FAAttribute(key, value, type, operation, new Date()));
        if (requestWorkerQueue != null) {
            // Passes false, the same flag the per-log path uses; only session closing passes true.
            requestWorkerQueue.notifyPendingActionAdded(false);
        }
        return true;
    }

    private static String format(Date date, String pattern) {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe. Locale.US keeps the output the same whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }
}
