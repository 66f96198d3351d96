/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told which cardholder verification a payment needs.
 */
public interface MeaAuthenticationListener {
    void onWalletPinRequired();

    void onCardPinRequired(MeaCard card);

    void onDeviceUnlockRequired();

    void onFingerprintRequired();

    void onFailure(MeaError error);
}
