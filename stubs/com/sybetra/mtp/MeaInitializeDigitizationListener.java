/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told whether a card can be digitized.
 */
public interface MeaInitializeDigitizationListener {
    void onSuccess(MeaEligibilityReceipt receipt, String maDigitizationReference, boolean actionRequired);

    void onFailure(MeaError error);
}
