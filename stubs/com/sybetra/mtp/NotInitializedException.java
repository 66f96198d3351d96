/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * A call before MeaTokenPlatform.initialize.
 */
public class NotInitializedException extends MeaCheckedException {
    public NotInitializedException(String message) {
        super(message, MeaError.NOT_INITIALIZED);
    }
}
