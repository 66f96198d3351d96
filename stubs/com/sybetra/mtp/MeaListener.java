/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told when a call without a result ends.
 */
public interface MeaListener {
    void onSuccess();

    void onFailure(MeaError error);
}
