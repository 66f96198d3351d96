/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told when a call on one card ends.
 */
public interface MeaCardListener {
    void onSuccess(MeaCard card);

    void onFailure(MeaError error);
}
