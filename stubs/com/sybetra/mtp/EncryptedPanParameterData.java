/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

class EncryptedPanParameterData extends DigitizationParameterData {
    EncryptedPanParameterData(String encryptedPan, String publicKeyFingerprint, String encryptedKey, String iv) {
        put("encryptedPan", encryptedPan);
        put("publicKeyFingerprint", publicKeyFingerprint);
        put("encryptedKey", encryptedKey);
        put("iv", iv);
    }
}
