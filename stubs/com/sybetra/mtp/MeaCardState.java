/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Where a digitized card stands.
 */
public enum MeaCardState {
    PENDING_AUTHENTICATION,
    ACTIVE,
    MARKED_FOR_DELETION,
    DELETED
}
