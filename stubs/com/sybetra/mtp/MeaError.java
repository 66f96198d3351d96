/*
 * Stand-in for the card-tokenisation wallet SDK, which cannot be had: in memory, only the members
 * the wallet plugin and the SDK's own files in src/main/java call.
 */
package com.sybetra.mtp;

/**
 * Why an asynchronous SDK call failed.
 */
public class MeaError {
    public static final int NOT_INITIALIZED = 100;
    public static final int NOT_REGISTERED = 101;
    public static final int INVALID_INPUT = 102;
    public static final int INITIALIZATION_FAILED = 103;
    public static final int NOT_FOUND = 104;
    public static final int INVALID_STATE = 105;
    public static final int AUTHENTICATION_FAILED = 106;
    public static final int NO_AUTHENTICATION_METHOD = 107;
    public static final int CRYPTO = 501;

    private final int code;
    private final String message;

    public MeaError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    static MeaError of(MeaCheckedException exception) {
        return new MeaError(exception.getErrorCode(), exception.getMessage());
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
