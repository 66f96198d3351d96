/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

class E2eEncryptedParameterData extends DigitizationParameterData {
    E2eEncryptedParameterData(PaymentNetwork network, String bin, int accountNumberLength, String accountNumberHash, String e2eEncryptedData) {
        put("network", network.name());
        put("bin", bin);
        put("accountNumberLength", String.valueOf(accountNumberLength));
        put("accountNumberHash", accountNumberHash);
        put("e2eEncryptedData", e2eEncryptedData);
    }
}
