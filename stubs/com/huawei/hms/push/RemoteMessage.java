/*
 * Stand-in for Huawei Mobile Services, which no served registry has: only the members the SDK
 * calls. HMS is reported as not available on this host, so the SDK takes its Google path.
 */
package com.huawei.hms.push;

/**
 * A push message as HMS delivers it: its data is one string.
 */
public class RemoteMessage {
    private final String data;

    public RemoteMessage(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
