/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

class PanParameterData extends DigitizationParameterData {
    PanParameterData(String pan, String month, String year, String cardholderName) {
        put("pan", pan);
        put("month", month);
        put("year", year);
        put("cardholderName", cardholderName);
    }
}
