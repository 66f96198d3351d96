/*
 * Stand-in for Huawei Mobile Services, which no served registry has: only the members the SDK
 * calls. HMS is reported as not available on this host, so the SDK takes its Google path.
 */
package com.huawei.hms.common;

public class ApiException extends Exception {
    public ApiException(String message) {
        super(message);
    }
}
