package com.dorbevex.android.internal.utils;

public final class StringUtils {
    private StringUtils() {
    }

    /**
     * The first maxLength characters; null stays null.
     */
    public static String truncate(String value, int maxLength) {
        return value == null || value.length() <= maxLength ? value : value.substring(0, maxLength);
    }
}
