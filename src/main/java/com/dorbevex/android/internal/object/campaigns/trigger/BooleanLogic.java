package com.dorbevex.android.internal.object.campaigns.trigger;

/**
 * Enumeration for logical booleans. It has both operations implemented and
 * their neutral value.
 *
 */
public enum BooleanLogic {

    /**
     * neutral is the identity of each operation: true for AND and THEN, false for OR. Folding an
     * empty list yields the neutral.
     */
    AND("and", true),
    OR("or", false),
    THEN("then", true);

    private final String representation;
    private final boolean neutral;

    private BooleanLogic(final String representation, final boolean neutral) {
        this.representation = representation;
        this.neutral = neutral;
    }

    /**
     * @return The string representation of the logic.
     */
    public String getRepresentation() {
        return representation;
    }

    /**
     * @return The boolean neutral for the logic.
     */
    public boolean getNeutral() {
        return neutral;
    }

    /**
     * Applies this logic to two booleans (THEN behaves like AND).
     *
     * @return The result of the operation.
     */
    public boolean process(final boolean op1, final boolean op2) {
        switch (this) {
            case AND: return op1 && op2;
            case OR:  return op1 || op2;
            case THEN:return op1 && op2;
        }
        // Only reached if a constant is added without a case above.
        return false;
    }

    /**
     * Gets the BooleanLogic object from its string representation.
     *
     * @param representation The string from which it should transform it.
     * @return The found BooleanLogic object.
     */
    public static BooleanLogic fromString(final String representation) {
        for (final BooleanLogic booleanLogic : BooleanLogic.values()) {
            if (booleanLogic.getRepresentation().equalsIgnoreCase(representation)) {
                return booleanLogic;
            }
        }
        return null;
    }
}
