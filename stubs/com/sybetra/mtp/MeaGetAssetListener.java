/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Told of an asset's contents.
 */
public interface MeaGetAssetListener {
    void onSuccess(MeaMediaContent[] mediaContents);

    void onFailure(MeaError error);
}
