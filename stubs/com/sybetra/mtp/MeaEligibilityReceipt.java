/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * The token service's answer that a card can be digitized, with the terms the cardholder accepts
 * first.
 */
public class MeaEligibilityReceipt {
    private final String value;
    private final String termsAndConditionsAssetId;

    MeaEligibilityReceipt(String value, String termsAndConditionsAssetId) {
        this.value = value;
        this.termsAndConditionsAssetId = termsAndConditionsAssetId;
    }

    public String getValue() {
        return value;
    }

    public String getTermsAndConditionsAssetId() {
        return termsAndConditionsAssetId;
    }
}
