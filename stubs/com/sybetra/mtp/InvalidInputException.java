/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * A call with a missing or malformed argument.
 */
public class InvalidInputException extends MeaCheckedException {
    public InvalidInputException(String message) {
        super(message, MeaError.INVALID_INPUT);
    }
}
