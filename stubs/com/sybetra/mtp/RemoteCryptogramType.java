/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * The kind of cryptogram a remote payment carries.
 */
public enum RemoteCryptogramType {
    UCAF,
    DE55
}
