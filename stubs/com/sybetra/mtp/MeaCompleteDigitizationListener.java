/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told how a digitization ends.
 */
public interface MeaCompleteDigitizationListener {
    void onSuccess(MeaCard card);

    void onRequireAdditionalAuthentication(MeaCard card);

    void onFailure(MeaError error);
}
