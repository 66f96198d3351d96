/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

class CardSecretParameterData extends DigitizationParameterData {
    CardSecretParameterData(String cardId, String secret, String bin) {
        put("cardId", cardId);
        put("secret", secret);
        put("bin", bin);
    }
}
