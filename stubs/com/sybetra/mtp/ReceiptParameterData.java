/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

class ReceiptParameterData extends DigitizationParameterData {
    ReceiptParameterData(String receipt, String bin) {
        put("receipt", receipt);
        put("bin", bin);
    }
}
