/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

import java.util.Base64;

final class Base64Utils {
    private Base64Utils() {
    }

    static byte[] decode(String data) {
        return Base64.getDecoder().decode(data);
    }
}
