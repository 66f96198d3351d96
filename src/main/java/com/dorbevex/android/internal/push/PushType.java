/*
 * The push services a device can be registered with.
 */
package com.dorbevex.android.internal.push;

public enum PushType {
    FCM, HMS
}
