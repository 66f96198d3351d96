/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

final class FormatUtils {
    private FormatUtils() {
    }

    /**
     * Two digits: "3" gives "03".
     */
    static String formatMonth(String month) {
        return month.length() == 1 ? "0" + month : month;
    }
}
