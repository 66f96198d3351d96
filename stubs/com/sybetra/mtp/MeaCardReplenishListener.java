/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told when a card's payment tokens are replenished.
 */
public interface MeaCardReplenishListener {
    void onReplenishCompleted(MeaCard card, int replenishedTokenCount);

    void onReplenishFailed(MeaCard card, MeaError error);
}
