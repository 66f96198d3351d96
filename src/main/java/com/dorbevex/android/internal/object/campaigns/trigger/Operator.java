package com.dorbevex.android.internal.object.campaigns.trigger;

/**
 * How an event's count compares with its threshold.
 */
public enum Operator {
    LESSER_THAN("<="),
    STRICT_LESSER_THAN("<"),
    GREATER_THAN(">="),
    STRICT_GREATER_THAN(">"),
    EQUAL("==");

    private final String representation;

    Operator(String representation) {
        this.representation = representation;
    }

    /**
     * Reads the operator by its symbol or name; anything else is EQUAL.
     */
    public static Operator fromString(String value) {
        for (Operator operator : values()) {
            if (operator.representation.equals(value) || operator.name().equalsIgnoreCase(value)) {
                return operator;
            }
        }
        return EQUAL;
    }
}
