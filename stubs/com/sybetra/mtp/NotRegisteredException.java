/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * A call before the wallet is registered.
 */
public class NotRegisteredException extends MeaCheckedException {
    public NotRegisteredException(String message) {
        super(message, MeaError.NOT_REGISTERED);
    }
}
