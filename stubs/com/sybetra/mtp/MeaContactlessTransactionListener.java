/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told how a card's contactless payments end.
 */
public interface MeaContactlessTransactionListener {
    void onContactlessPaymentCompleted(MeaCard card, MeaTransaction transaction);

    void onContactlessPaymentFailure(MeaCard card, MeaError error);
}
