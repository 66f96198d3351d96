/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told when a card's state changes.
 */
public interface MeaDigitizedCardStateChangeListener {
    void onStateChanged(MeaCard card, MeaCardState state);
}
