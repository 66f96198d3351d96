/*
 * Schedules a single wake-up alarm that fires the "send" action on the SDK receiver five minutes
 * after the current time.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.utils.TimeUtils;

public class AlarmUtils {

    /**
     * Schedules one wake-up alarm five minutes from now that fires the
     * "com.dorbevex.android.send" action.
     */
    public static void setExecutePendingActionsAlarm(Context context) {
        // FLAG_IMMUTABLE exists only from API 23. FLAG_CANCEL_CURRENT cancels any earlier
        // PendingIntent with request code 0 and a matching intent before the new one is made, so
        // repeated calls do not pile up alarms.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE) : PendingIntent.FLAG_CANCEL_CURRENT;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction("com.dorbevex.android.send");
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, flags);
        // Five minutes is 5 × 60,000 = 300,000 ms added to the current wall-clock time.
        long triggerAtMillis = TimeUtils.getCurrentTimeMillis() + DateUtils.MINUTE_IN_MILLIS * 5;
        if (alarmManager == null) {
            return;
        }
        // RTC_WAKEUP counts in wall-clock time and wakes the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pendingIntent);
    }
}
