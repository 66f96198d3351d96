/*
 * Tells whether the user lets the app post notifications, through the support library's compat
 * check; a null context counts as disabled.
 */
package com.dorbevex.android.internal.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class NotificationsUtils {
    private NotificationsUtils() {
    }

    public static boolean isNotificationEnabled(Context context) {
        return context != null && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
