/*
 * Holds one attribute change in the form it is stored and sent. The five operation names are the
 * strings written to storage and JSON, and AttributeManager decides which value and type go with
 * each. id is the only mutable field; it stays zero until setId is called.
 */
package com.dorbevex.android.internal.attribute;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Date;

/**
 * One change of a user attribute, kept until the backend has it: a value set, a key deleted, a set
 * emptied, or an item added to or removed from a set.
 */
public class FAAttribute {
    public static final String OPERATION_SET = "set";
    public static final String OPERATION_DELETE = "delete";
    public static final String OPERATION_EMPTY = "empty";
    public static final String OPERATION_ADD = "add";
    public static final String OPERATION_REMOVE = "remove";

    /**
     * Zero until setId assigns it; every other field is fixed at construction.
     */
    private long id;
    private final String key;
    private final String value;
    private final String type;
    private final String operation;
    private final Date date;

    public FAAttribute(String key, String value, String type, String operation, Date date) {
        this.key = key;
        this.value = value;
        this.type = type;
        this.operation = operation;
        this.date = date;
    }

    /**
     * A null value is written as JSON null so the key stays present, and the date is sent as epoch
     * milliseconds. A null date throws NullPointerException here.
     */
    public JSONObject toJSON() throws JSONException {
        return new JSONObject()
                .put("key", key)
                .put("value", value == null ? JSONObject.NULL : value)
                .put("type", type)
                .put("operation", operation)
                .put("date", date.getTime());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getOperation() {
        return operation;
    }

    public Date getDate() {
        return date;
    }
}
