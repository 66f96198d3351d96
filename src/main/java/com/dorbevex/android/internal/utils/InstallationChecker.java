/*
 * Builds a plain-text report of how the SDK is set up in the host app and shows it in a dialog.
 * getReport reads the SDK version and the API key and device id from Configuration. It asks the
 * package manager whether the SDK's receiver is declared and whether two network permissions are
 * granted, and asks NotificationsUtils about notifications. It joins these into newline-separated
 * lines. displaySDKValidatorDialog passes its activity as the context for that report, so it must
 * run where the activity can show a dialog, i.e. its UI thread.
 */
package com.dorbevex.android.internal.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.listener.FaSdkReceiver;

/**
 * Checks how the SDK is set up in the app: API key, receiver, permissions and notifications.
 */
public final class InstallationChecker {
    private InstallationChecker() {
    }

    public static String getReport(Context context) {
        StringBuilder report = new StringBuilder("SDK ").append(NorleNor.getSDKVersion()).append('\n');
        // With no id set the line reads "not set" and the key status is not read at all.
        report.append("API key: ").append(Configuration.getDorbeVexId() == null ? "not set" : Configuration.getApiKeyStatus()).append('\n');
        report.append("Device id: ").append(Configuration.getDeviceId()).append('\n');
        report.append("Receiver declared: ").append(isReceiverDeclared(context)).append('\n');
        report.append("Internet permission: ").append(isGranted(context, Manifest.permission.INTERNET)).append('\n');
        report.append("Network state permission: ").append(isGranted(context, Manifest.permission.ACCESS_NETWORK_STATE)).append('\n');
        // The last line gets no trailing newline; a null context would make this line read false.
        report.append("Notifications enabled: ").append(NotificationsUtils.isNotificationEnabled(context));
        return report.toString();
    }

    public static void displaySDKValidatorDialog(Activity activity) {
        new AlertDialog.Builder(activity)
                .setTitle("SDK validator")
                .setMessage(getReport(activity))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * getReceiverInfo throws NameNotFoundException when the manifest declares no such component,
     * which maps to false; flag 0 asks for no extra metadata.
     */
    private static boolean isReceiverDeclared(Context context) {
        try {
            context.getPackageManager().getReceiverInfo(new ComponentName(context, FaSdkReceiver.class), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private static boolean isGranted(Context context, String permission) {
        // Compares against PERMISSION_GRANTED, so a denied permission reads false.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
