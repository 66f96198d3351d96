/*
 * Dispatches SDK and system broadcasts by action to SDK components that init takes from a Hub.
 * onReceive does nothing unless NorleNorInternal.componentInit(this) returns true. Boot and reboot
 * re-register geofences, run pending requests and redisplay unread notifications. Session end
 * closes the session, force upload runs pending requests, and connectivity changes run or cancel
 * them below Android N. Geofencing intents become enter or exit logs through GMS or HMS.
 * Notification click, local notification and dismiss go to the push manager. A package replacement
 * triggers re-authentication. Static helpers build the explicit intent and the geofencing
 * PendingIntent used to reach this receiver.
 */
package com.dorbevex.android.internal.listener;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.huawei.hms.location.GeofenceData;

import java.util.List;

/**
 * Listen for sdk events
 *
 */
public class FaSdkReceiver extends BroadcastReceiver implements FaInternalComponent {
    /**
     * Matched with equals in onReceive, unlike the other actions, which use equalsIgnoreCase.
     */
    private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
    /**
     * Only runs executePendingActionsInBackground.
     */
    public static final String ACTION_FORCE_UPLOAD = "com.dorbevex.android.send";
    /**
     * Broadcasted when network state change
     */
    public static final String ACTION_NETWORK = "android.net.conn.CONNECTIVITY_CHANGE";
    /**
     * When a session has ended
     */
    public static final String ACTION_SESSION = "com.dorbevex.android.session";
    /**
     * Notification intent
     */
    public static final String ACTION_NOTIFICATION = "com.dorbevex.android.notification.content";
    /**
     * Notification button intent
     */
    public static final String ACTION_NOTIFICATION_BUTTON = "com.dorbevex.android.notification.button";
    /**
     * Local notification intent
     */
    public static final String ACTION_LOCAL_NOTIFICATION = "com.dorbevex.android.notification.locale";

    /**
     * Checked in its own if after the two else-if chains.
     */
    public static final String ACTION_DISMISS_NOTIFICATION = "com.dorbevex.android.notification.dismiss";
    /**
     * Sets the re-authentication flag and queues authentication.
     */
    private static final String ACTION_MY_PACKAGE_REPLACED = "android.intent.action.MY_PACKAGE_REPLACED";
    private static final String ACTION_GEOFENCING = "com.dorbevex.android.geofencing";
    /**
     * Matched case-insensitively, on the same branch as the boot action.
     */
    private static final String ACTION_REBOOT_COMPLETED = "android.intent.action.REBOOT";
    /**
     * Logger of NorleNor
     */
    private final Ln logger = new Ln(FaSdkReceiver.this.getClass());
    /**
     * These four components are set by init and read in onReceive; they stay null until init has
     * run.
     */
    private LogManager logManager;
    private PushManager pushManager;
    private GeofencingLocationRegister geofencingLocationRegister;
    private RequestWorkerQueue mRequestWorkerQueue;

    /**
     * Must run before any action handler, since every branch dereferences these fields.
     */
    @Override
    public void init(final Hub hub) {
        this.logManager = hub.getLogManager();
        this.pushManager = hub.getPushManager();
        this.geofencingLocationRegister = hub.getGeofencingLocationRegister();
        this.mRequestWorkerQueue = hub.getRequestWorkerQueue();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Any broadcast arriving while the SDK cannot initialize this component is dropped after a
        // log line.
        if (!NorleNorInternal.componentInit(this)) {
            Log.d(getClass().getName(), "NorleNor SDK not initialized...");
            return;
        }

        final String action = intent.getAction();
        // The first chain covers boot, session and upload; the following checks are separate ifs,
        // but because every action string differs, at most one handler runs per broadcast.
        if (ACTION_REBOOT_COMPLETED.equalsIgnoreCase(action) || ACTION_BOOT_COMPLETED.equals(action)) {
            // Geofences are registered again first, then queued requests run, then unread
            // notifications are shown again.
            geofencingLocationRegister.registerGeofencesFromReboot();
            mRequestWorkerQueue.executePendingActionsInBackground();
            pushManager.displayUnReadNotifications(this);

        } else if (ACTION_SESSION.equalsIgnoreCase(action)) {
            logManager.closeSession();
        } else if (ACTION_FORCE_UPLOAD.equalsIgnoreCase(action)) {
            mRequestWorkerQueue.executePendingActionsInBackground();
        }
        // Acted on only below API 24 (N); on newer versions this broadcast is received but
        // ignored.
        if (ACTION_NETWORK.equalsIgnoreCase(action)) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                onConnectivityChanged(context);
            }

        } else if (ACTION_GEOFENCING.equalsIgnoreCase(action)) {
            processGeofencingIntent(intent);
        } else if (ACTION_NOTIFICATION.equalsIgnoreCase(action)) {
            // Notification has been clicked
            pushManager.processNotificationContentAction(intent);

        } else if (ACTION_LOCAL_NOTIFICATION.equalsIgnoreCase(action)) {
            // Local notification must be displayed
            pushManager.processLocalNotification(intent, this);
        }
        // Swipe has been performed on the notification
        if (ACTION_DISMISS_NOTIFICATION.equalsIgnoreCase(action)) {
            pushManager.processNotificationDeleteIntent(intent);
        }

        // Using in order to re-authenticate app
        if (ACTION_MY_PACKAGE_REPLACED.equalsIgnoreCase(action)) {
            // The flag is set before queueing so the background authentication sees it.
            Configuration.setShouldAuthenticate(true);
            mRequestWorkerQueue.authenticateAppInBackground();
        }
    }

    /**
     * Returns an intent with action and class.
     *
     * @param context
     *         the context.
     * @param action
     *         the action's intent.
     *
     * @return the built intent.
     */
    public static Intent getBroadcastIntent(final Context context, final String action) {
        // The explicit component makes the broadcast reach only this receiver class, whatever the
        // action.
        Intent intent = new Intent(context, FaSdkReceiver.class);
        intent.setAction(action);
        return intent;
    }

    private void processGeofencingIntent(final Intent intent) {
        // GMS wins when both are present; with neither, the geofencing intent is dropped without a
        // log.
        if (Configuration.isGooglePlayServicesAvailable()) { // GMS based geofencing
            processGmsGeofencingIntent(intent);
        } else if (Configuration.getHmsGeofenceService() != null) { // HMS based geofencing
            processHmsGeofencingIntent(intent);
        }
    }

    private void processGmsGeofencingIntent(final Intent intent) {
        // fromIntent can return null when the intent carries no geofencing data; that case falls
        // to the error log below.
        final GeofencingEvent geofencingEvent = GeofencingEvent.fromIntent(intent);
        // See if an error or not
        if (geofencingEvent != null && !geofencingEvent.hasError()) {

            // Only ENTER and EXIT are logged; any other transition, such as DWELL, is ignored.
            int geofenceTransition = geofencingEvent.getGeofenceTransition();

            // Check if the geofence transition is interesting
            if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER
                    || geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {

                // Get the geofences that were triggered
                List<Geofence> triggeringGeofences = geofencingEvent.getTriggeringGeofences();

                // One event can trigger several geofences, and each is logged under its request
                // id.
                for (Geofence geofence : triggeringGeofences) {
                    if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                        logManager.logUserExitedArea(geofence.getRequestId());
                    } else {
                        logManager.logUserEnteredArea(geofence.getRequestId());
                    }
                }
            }

        } else {
            // Logs the event's error code, or "unknown" when no event could be built.
            logger.e("Unable to create geofencing event from intent (code "
                    + (geofencingEvent != null ? String.valueOf(geofencingEvent.getErrorCode()) : "unknown") + "):\n" + intent);
        }
    }

    private void processHmsGeofencingIntent(final Intent intent) {
        // HMS counterpart of the GMS path; null or failed data falls to the error log.
        final GeofenceData geofenceData = GeofenceData.getDataFromIntent(intent);
        // See if an error or not
        if (geofenceData != null && !geofenceData.isFailure()) {

            int geofenceTransition = geofenceData.getConversion();

            // Check if the geofence transition is interesting (1: enter, 2: exit)
            if (geofenceTransition == 1
                    || geofenceTransition == 2) {

                // Get the geofences that were triggered
                List<com.huawei.hms.location.Geofence> triggeringGeofences =
                        geofenceData.getConvertingGeofenceList();

                // Each triggering HMS geofence is logged by its unique id, exit for 2 and enter
                // for 1.
                for (com.huawei.hms.location.Geofence geofence : triggeringGeofences) {
                    if (geofenceTransition == 2) {
                        logManager.logUserExitedArea(geofence.getUniqueId());
                    } else {
                        logManager.logUserEnteredArea(geofence.getUniqueId());
                    }
                }
            }

        } else {
            // Logs the data's error code, or "unknown" when getDataFromIntent returned null.
            logger.e("Unable to create geofence data from intent (code "
                    + (geofenceData != null ? String.valueOf(geofenceData.getErrorCode()) : "unknown") + "):\n" + intent);
        }
    }

    private void onConnectivityChanged(Context context) {
        // A null type or "none" counts as offline and cancels the pending-actions alarm; any other
        // type, e.g. wifi, runs the queued requests.
        String networkType = NetworkUtils.getNetworkType(context);
        logger.d("Connectivity changed");

        if (networkType != null && !networkType.equalsIgnoreCase("none")) {
            mRequestWorkerQueue.executePendingActionsInBackground();
        } else {
            mRequestWorkerQueue.cancelExecutePendingActionsAlarm();
        }
    }

    public static PendingIntent getGeofencingPendingIntent(final Context context) {
        // FLAG_UPDATE_CURRENT reuses one PendingIntent for request code 0. From Android 12 (S) a
        // mutability flag is required, and FLAG_MUTABLE lets location services add the event
        // extras read in processGeofencingIntent.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags |= PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.getBroadcast(context, 0, getBroadcastIntent(context, ACTION_GEOFENCING),
                flags);
    }

}
