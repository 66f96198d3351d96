/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import android.util.Log;

final class SdkLogger {
    private SdkLogger() {
    }

    static void log(String tag, int code, String message, Object[] args) {
        Log.w(tag, code + ": " + String.format(message, args));
    }
}
