/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told when a digitized card is provisioned.
 */
public interface MeaCardProvisionListener {
    void onCardProvisionCompleted(MeaCard card);

    void onCardProvisionFailure(MeaCard card, MeaError error);
}
