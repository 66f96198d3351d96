/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Checks one kind of digitization input.
 */
interface DigitizationHandler {
    /**
     * Null when the card data can be digitized, else why not.
     */
    MeaError check(DigitizationParameterData data);

    /**
     * The last digits of the card number, when the input shows them.
     */
    String lastDigits(DigitizationParameterData data);

    /**
     * Card data typed in by hand needs the issuer to verify the cardholder before the card is
     * provisioned.
     */
    boolean needsAdditionalAuthentication();
}
