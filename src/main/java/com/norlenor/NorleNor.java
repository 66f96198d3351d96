package com.norlenor;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.lifecycle.foreground.DefaultForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.PushData;
import com.dorbevex.android.internal.push.PushType;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * NorleNor SDK.
 */
public final class NorleNor {

    /**
     * Package-visible and static so the nested classes can share one instance. It stays null until
     * a valid init succeeds and is never reset in this class.
     */
    static Hub hub;
    private static final Ln logger = new Ln(NorleNor.class);

    private NorleNor() {
        // private constructor
    }

    /**
     * Returns the configuration's name used to init the SDK.
     *
     * @return Configuration name.
     */
    public static String getEnvironment() {
        // Returns null before init, not the value from the Configuration.
        return isInitialized(hub) ? hub.getUrlManager().getConfigurationEnvironment() : null;
    }

    /**
     * Returns the SDK platform.
     *
     * @return SDK platform.
     */
    public static String getSDKPlatform() {
        return "android";
    }

    /**
     * Returns the SDK version.
     *
     * @return SDK version.
     */
    public static String getSDKVersion() {
        return "7.3.1";
    }

    /**
     * Initialize the NorleNor SDK with a default configuration.
     *
     * @param context {@link Context}.
     */
    public static synchronized void init(Context context) {
        // A null context stops initialisation and logs an error. It never throws.
        if (checkContextNull(context)) {
            logger.e("Initialisation of NorleNor SDK failed.");
            return;
        }

        // This overload builds a default Configuration that keeps the current Ln verbosity. It
        // then delegates, so the null and already-initialised checks are repeated there.
        if (hub == null) {
            NorleNor.Configuration configuration = new NorleNor.Configuration();
            configuration.isVerbose = Ln.isVerbose();
            NorleNor.init(context, configuration);
        } else {
            logger.e("NorleNor SDK already initialised.");
        }
    }

    /**
     * Initialize the NorleNor SDK with the given configuration.
     *
     * @param context       {@link Context}.
     * @param configuration The {@link Configuration} object to init the SDK with.
     */
    public static synchronized void init(Context context, Configuration configuration) {
        if (checkContextNull(context) || checkConfigurationIsNull(configuration)) {
            logger.e("Initialisation of NorleNor SDK failed.");
            return;
        }
        // A second init is ignored with an error, whatever configuration it passes. The method is
        // synchronized, so two concurrent calls cannot both build a Hub.
        if (hub == null) {
            // Logging is configured even when the configuration then turns out to be invalid and
            // hub stays null.
            Ln.setConfiguration(configuration, context.getMainLooper());
            if (configuration.isValid()) {
                // The Hub keeps the application context, not the context passed in. This avoids
                // holding an Activity for the life of the process.
                hub = new Hub(context.getApplicationContext(), configuration);
                // The new hub is handed to NorleNorInternal before startSDK runs.
                NorleNorInternal.setHub(hub);
                hub.startSDK();
            } else {
                logger.e("Initialisation of NorleNor SDK failed.");
            }
        } else {
            logger.e("NorleNor SDK already initialised.");
        }
    }

    private static boolean checkContextNull(Context context) {
        if (context == null) {
            logger.e("Context must not be null");
            return true;
        }
        return false;
    }

    private static boolean checkConfigurationIsNull(Configuration configuration) {
        if (configuration == null) {
            logger.e("Configuration must not be null");
            return true;
        }
        return false;
    }

    /**
     * Check if the device is registered for push notifications.
     *
     * @return true if the device is registered for push notifications, false otherwise.
     */
    public static boolean isRegisteredForPushNotifications() {
        // False before init regardless of the stored push authorization.
        return isInitialized(hub) && com.dorbevex.android.internal.Configuration.getPushAuthorization();
    }

    /**
     * Open the device's Settings where the user can re-authorise push notifications.
     */
    public static void openNotificationSettingsIfNeeded() {
        if (isInitialized(hub)) {
            Context context = hub.getContext();
            // Settings are opened only when notifications are currently disabled for the app.
            // Otherwise this is a no-op.
            if (!NotificationsUtils.isNotificationEnabled(context)) {
                Intent intent = new Intent();
                // NEW_TASK is needed because the hub's context may be the application context
                // rather than an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From API 26 the public settings action and package extra are used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                    intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // On API 21–25 the same screen is reached through literal action and extra
                    // names, because the public constants are only available from API 26. Both the
                    // package and the uid are supplied.
                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                    intent.putExtra("app_package", context.getPackageName());
                    intent.putExtra("app_uid", context.getApplicationInfo().uid);
                } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.setData(Uri.parse("package:" + context.getPackageName()));
                }
                context.startActivity(intent);
            }
        }
    }

    /**
     * Get the notification opt-in state.
     *
     * @return true if notifications are enabled, false otherwise.
     */
    public static boolean getOptInNotifications() {
        return isInitialized(hub) && hub.getOptInNotificationsState().getOptInNotifications();
    }

    /**
     * Set the notification opt-in.
     *
     * @param optIn true to activate, false to deactivate.
     */
    public static void setOptInNotifications(boolean optIn) {
        // There is no change check here. Every call, even with the current value, re-runs the
        // pending request actions.
        if (isInitialized(hub)) {
            hub.getOptInNotificationsState().setOptInNotifications(optIn);
            logger.d("Opt-in for notifications : " + hub.getOptInNotificationsState().getOptInNotifications());
            hub.getRequestWorkerQueue().executePendingActionsInBackground();
        }
    }

    /**
     * Set the delay for all requests to send.
     * <p>
     * The delay is persisted so the setter needs to be called only once.
     *
     * @param delay The delay.
     */
    public static void setRequestDelay(long delay) {
        if (isInitialized(hub)) {
            // The delay is persisted, so it survives restarts. It is still ignored if the SDK is
            // not initialised at the time of the call.
            com.dorbevex.android.internal.Configuration.saveRequestDelay(delay);
        }
    }

    /**
     * Get the user id; unique identifier for a user.
     *
     * @return The user id; null if no user id have been set before.
     */
    public static String getUserId() {
        return isInitialized(hub) ? hub.getAttributeManager().getUserId() : null;
    }

    /**
     * Set the FCM push token.
     *
     * @param token FCM push token.
     */
    public static void setFirebasePushToken(String token) {
        if (isInitialized(hub)) {
            // Registration runs on the request worker queue, not on the calling thread. HMS tokens
            // take the same path, tagged with PushType.HMS.
            hub.getRequestWorkerQueue().registerPushTokenInBackground(token, PushType.FCM);
        }
    }

    /**
     * Set the HMS push token.
     *
     * @param token HMS push token.
     */
    public static void setHmsPushToken(String token) {
        if (isInitialized(hub)) {
            hub.getRequestWorkerQueue().registerPushTokenInBackground(token, PushType.HMS);
        }
    }

    /**
     * Set the user id; unique identifier for a user.
     * <p>
     * If user id already exist, it will be erased.
     * Use null to remove user id.
     *
     * @param userId User id.
     */
    public static void setUserId(String userId) {
        // A null id clears the user id. The log manager is updated only when the attribute manager
        // reports that something actually changed, so setting the same id twice does not reach the
        // log manager.
        if (isInitialized(hub)) {
            if (userId == null) {
                if (hub.getAttributeManager().unsetUserId()) {
                    hub.getLogManager().unsetUserId();
                }
            } else {
                if (hub.getAttributeManager().setUserId(userId)) {
                    hub.getLogManager().changeUserId(userId);
                }
            }
        }
    }

    /**
     * Get the device id; unique identifier of the device.
     *
     * @return The device id.
     */
    public static String getDeviceId() {
        return isInitialized(hub) ? com.dorbevex.android.internal.Configuration.getDeviceId() : null;
    }

    /**
     * Log a location.
     *
     * @param latitude  Latitude. Possible values : from '-90.0D' to '90.0D'.
     * @param longitude Longitude. Possible values : from '-180.0D' to '180.0D'.
     * @return True if the location is valid and successfully logged, false otherwise.
     */
    public static boolean logLocation(double latitude, double longitude) {
        return isInitialized(hub) && hub.getLogManager().logLocation(latitude, longitude);
    }

    /**
     * Log a location.
     *
     * @param location A location including latitude and longitude.
     * @return True if the location is valid and successfully logged, false otherwise.
     */
    public static boolean logLocation(Location location) {
        return isInitialized(hub) && hub.getLogManager().logLocation(location);
    }

    /**
     * Log an event.
     *
     * @param event Event name.
     * @return True if the event is valid and successfully logged, false otherwise.
     */
    public static boolean logEvent(String event) {
        return isInitialized(hub) && hub.getLogManager().logEvent(event);
    }

    /**
     * Log an event.
     *
     * @param event      Event name.
     * @param subcontext Event subcontext.
     * @return True if the event is valid and successfully logged, false otherwise.
     */
    public static boolean logEvent(String event, String subcontext) {
        return isInitialized(hub) && hub.getLogManager().logEvent(event, subcontext);
    }

    /**
     * Log an event.
     *
     * @param event      Event name.
     * @param attributes Event attributes.
     * @return True if the event is valid and successfully logged, false otherwise.
     */
    public static boolean logEvent(String event, Map<String, String> attributes) {
        return isInitialized(hub) && hub.getLogManager().logEvent(event, attributes);
    }

    /**
     * Log an error.
     *
     * @param error Error name.
     * @return True if the error is valid and successfully logged, false otherwise.
     */
    public static boolean logError(String error) {
        return isInitialized(hub) && hub.getLogManager().logError(error);
    }

    /**
     * Log an error.
     *
     * @param error      Error name.
     * @param subcontext Error subcontext.
     * @return True if the error is valid and successfully logged, false otherwise.
     */
    public static boolean logError(String error, String subcontext) {
        return isInitialized(hub) && hub.getLogManager().logError(error, subcontext);
    }

    /**
     * Log an error.
     *
     * @param error      Error name.
     * @param attributes Error attributes.
     * @return True if the error is valid and successfully logged, false otherwise.
     */
    public static boolean logError(String error, Map<String, String> attributes) {
        return isInitialized(hub) && hub.getLogManager().logError(error, attributes);
    }

    /**
     * Request to show the In-App review dialog on the current activity.
     */
    public static void requestInAppReview() {
        if (isInitialized(hub)) {
            // The activity is captured when the request is made. The review flow is launched on it
            // later, when the asynchronous request completes.
            final Activity currentActivity = hub.getCurrentActivity();
            if (currentActivity != null) {
                final ReviewManager manager = ReviewManagerFactory.create(hub.getContext());
                manager.requestReviewFlow()
                        .addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                            @Override
                            public void onComplete(Task<ReviewInfo> task) {
                                // A failed review request only logs an error. Nothing is retried
                                // and nothing is shown.
                                if (task.isSuccessful()) {
                                    ReviewInfo reviewInfo = task.getResult();
                                    // Launch Review flow
                                    manager.launchReviewFlow(currentActivity, reviewInfo);
                                } else {
                                    logger.e("An error occured while trying to display the In App Review Dialog.");
                                }
                            }
                        });
            }
        }
    }

    /**
     * Opt-in for analytics and service related particularities.
     *
     * @param optIn true to activate, false to deactivate.
     */
    public static void setOptInAnalytics(boolean optIn) {
        // This acts only when the value actually changes. Repeating the current state neither
        // starts a new session nor closes existing ones.
        if (isInitialized(hub) && optIn != hub.getOptInAnalyticsState().getOptInAnalytics()) {
            hub.getOptInAnalyticsState().setOptInAnalytics(optIn);
            logger.d("Opt-in for analytics : " + hub.getOptInAnalyticsState().getOptInAnalytics());
            if (optIn) {
                // Turning analytics on starts a new session. Turning it off closes the open
                // sessions.
                hub.getLogManager().startNewSessionWithOptIn();
            } else {
                hub.getLogManager().closeSessionsWithOptOut();
            }
        }
    }

    /**
     * Get the heap dump opt-in state.
     *
     * @return true if the heap dump is enabled, false otherwise.
     * @deprecated Heapdump feature should not be used anymore.
     */
    @Deprecated
    public static boolean getOptInHeapDump() {
        return isInitialized(hub) && hub.getOptInHeapDumpState().getOptInHeapDump();
    }

    /**
     * Set the heap dump opt-in.
     *
     * @param optIn true to activate, false to deactivate.
     * @deprecated Heapdump feature should not be used anymore.
     */
    @Deprecated
    public static void setHeapDumpEnabled(boolean optIn) {
        // Change-only, like the analytics opt-in. Enabling may trigger a heap dump upload, and
        // disabling resets the heap dump manager.
        if (isInitialized(hub) && optIn != hub.getOptInHeapDumpState().getOptInHeapDump()) {
            hub.getOptInHeapDumpState().setOptInHeapDump(optIn);
            logger.d("Opt-in Heap Dump : " + hub.getOptInHeapDumpState().getOptInHeapDump());
            if (optIn) {
                hub.getRequestWorkerQueue().uploadHeapDumpIfNeededInBackground();
            } else {
                hub.getHeapDumpManager().reset();
            }
        }
    }

    /**
     * Get the analytics opt-in state.
     *
     * @return true if analytics is enabled, false otherwise.
     */
    public static boolean getOptInAnalytics() {
        return isInitialized(hub) && hub.getOptInAnalyticsState().getOptInAnalytics();
    }

    /**
     * Notify the SDK a FCM push message is received.
     *
     * @param context       {@link Context}.
     * @param remoteMessage {@link RemoteMessage} received through Firebase.
     * @return true if it is a NorleNor push, false otherwise.
     */
    public static boolean processFirebaseMessage(Context context, RemoteMessage remoteMessage) {
        // The NorleNor payload is read from the "message" data key and logged before the
        // init check. Messages without that key, or whose payload does not parse, return false so
        // the host app can handle them itself.
        String followDatas = remoteMessage.getData().get("message");
        logger.d("FCM push payload " + followDatas);
        // Returning false before init means even a NorleNor push is reported as foreign
        // until the SDK is started.
        if (isInitialized(hub)) {
            PushData pushData = PushData.parse(followDatas);
            if (pushData != null) {
                hub.getPushManager().processNotification(pushData, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Notify the SDK a HMS push message is received.
     *
     * @param context       {@link Context}.
     * @param remoteMessage 'RemoteMessage' representing the arguments received through HMS.
     * @return true if it is a NorleNor push, false otherwise.
     */
    public static boolean processHmsMessage(Context context, com.huawei.hms.push.RemoteMessage remoteMessage) {
        // HMS delivers the whole data string, which is parsed directly instead of being looked up
        // under a key.
        String followDatas = remoteMessage.getData();
        logger.d("HMS push payload " + followDatas);
        if (isInitialized(hub)) {
            PushData pushData = PushData.parse(followDatas);
            if (pushData != null) {
                hub.getPushManager().processNotification(pushData, null);
                return true;
            }
        }
        return false;
    }

    /**
     * Display the SDK Validator Dialog to ensure that the SDK is working as expected.
     * @param activity {@link Activity}.
     */
    public static void displaySDKValidatorDialog(Activity activity){
        if (activity == null){
            NorleNor.logger.e("Activity parameter is null.");
            return;
        }
        InstallationChecker.displaySDKValidatorDialog(activity);
    }

    /**
     * Every public entry point goes through this guard. Before init it logs a warning and returns
     * false, so getters return null or false and setters do nothing.
     */
    private static boolean isInitialized(Hub hub) {
        if (hub == null) {
            Method method = NorleNor.class.getEnclosingMethod();
            if (method != null) {
                logger.w("NorleNor SDK not initialized. Couldn't execute method : " + method.getName());
            } else {
                logger.w("NorleNor SDK not initialized. Couldn't execute method.");
            }
            return false;
        }
        return true;
    }

    /**
     * Badge Management.
     */
    public static final class Badge {

        private Badge() {
            // private constructor
        }

        /**
         * Set the badge count.
         *
         * @param count Badge count.
         */
        public static void set(Integer count) {
            if (isInitialized(hub)) {
                hub.getBadgeManager().set(count);
            }
        }

        /**
         * Get the current badge count.
         *
         * @return The current badge count, null if the SDK is not initialized.
         */
        public static Integer get() {
            // Null before init, which lets callers tell "not initialised" apart from a count of
            // zero.
            return isInitialized(hub) ? hub.getBadgeManager().get() : null;
        }

        /**
         * Increment the badge count.
         *
         * @param count Number of points to increment.
         */
        public static void updateBy(Integer count) {
            if (isInitialized(hub)) {
                hub.getBadgeManager().updateBy(count);
            }
        }

    }

    /**
     * Push Management
     */
    public static final class Push {

        private Push() {
            // private constructor
        }

        /**
         * Get all pushes.
         *
         * @return The pushes, null if the sdk is not initialized.
         */
        public static Iterable<Message> getAll() {
            return isInitialized(hub) ? hub.getInboxManager().getPush() : null;
        }

        /**
         * Get a push.
         *
         * @param id Push identifier.
         * @return The push, null if sdk is not initialized.
         */
        public static Message get(String id) {
            // This looks up the shared inbox by id without checking the message type, so an in-app
            // id also resolves here.
            return isInitialized(hub) ? hub.getInboxManager().get(id) : null;
        }

        /**
         * Mark a push as read.
         *
         * @param ids Push identifiers.
         */
        public static void markAsRead(String... ids) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsRead(ids);
            }
        }

        /**
         * Mark a push as unread.
         *
         * @param ids Push identifiers.
         */
        public static void markAsUnread(String... ids) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsUnread(ids);
            }
        }

        /**
         * Delete a push.
         *
         * @param ids Push identifiers.
         */
        public static void delete(String... ids) {
            if (isInitialized(hub)) {
                hub.getInboxManager().delete(ids);
            }
        }
    }

    /**
     * User Attributes Management.
     */
    public static final class UserAttributes {

        private UserAttributes() {
            // private constructor
        }

        /**
         * Set the User's first name.
         *
         * @param firstName First name.
         * @return true if first name is valid, false otherwise.
         */
        public static boolean setFirstName(String firstName) {
            return isInitialized(hub) && hub.getAttributeManager().setFirstName(firstName);
        }

        /**
         * Set the User's last name.
         *
         * @param lastName Last name.
         * @return true if last name is valid, false otherwise.
         */
        public static boolean setLastName(String lastName) {
            return isInitialized(hub) && hub.getAttributeManager().setLastName(lastName);
        }

        /**
         * Set the User's email.
         *
         * @param email Email.
         * @return true if email is valid, false otherwise.
         */
        public static boolean setEmail(String email) {
            return isInitialized(hub) && hub.getAttributeManager().setEmail(email);
        }

        /**
         * Set the User's date of birth.
         *
         * @param dob Date of birth.
         * @return true if date of birth is valid, false otherwise.
         */
        public static boolean setDateOfBirth(Date dob) {
            return isInitialized(hub) && hub.getAttributeManager().setBirthDate(dob);
        }

        /**
         * Set the User's gender.
         *
         * @param gender Gender.
         * @return true if gender is valid, false otherwise.
         */
        public static boolean setGender(Gender gender) {
            return isInitialized(hub) && hub.getAttributeManager().setGender(gender);
        }

        /**
         * Set the User's gender.
         *
         * @param gender Gender.
         * @return true if gender is valid, false otherwise.
         * @deprecated This method is deprecated, use {@link #setGender(Gender)} instead.
         */
        @Deprecated
        public static boolean setGender(Integer gender) {
            return isInitialized(hub) && hub.getAttributeManager().setGender(gender);
        }

        /**
         * Set the User's country.
         *
         * @param country Country.
         * @return true if country is valid, false otherwise.
         */
        public static boolean setCountry(String country) {
            return isInitialized(hub) && hub.getAttributeManager().setCountry(country);
        }

        /**
         * Set the User's city.
         *
         * @param city City.
         * @return true if city is valid, false otherwise.
         */
        public static boolean setCity(String city) {
            return isInitialized(hub) && hub.getAttributeManager().setCity(city);
        }

        /**
         * Set the User's region.
         *
         * @param region Region.
         * @return true if region is valid, false otherwise.
         */
        public static boolean setRegion(String region) {
            return isInitialized(hub) && hub.getAttributeManager().setRegion(region);
        }

        /**
         * Set the User's profile picture URL.
         *
         * @param url Profile picture URL.
         * @return true if profile picture URL is valid, false otherwise.
         */
        public static boolean setProfilePictureUrl(final String url) {
            return isInitialized(hub) && hub.getAttributeManager().setProfilePictureUrl(url);
        }

        /**
         * Set an Integer number attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setNumber(String key, Integer value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(key, value);
        }

        /**
         * Set a Long number attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setNumber(String key, Long value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(key, value);
        }

        /**
         * Set a Double number attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setNumber(String key, Double value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(key, value);
        }

        /**
         * Set a Float number attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setNumber(String key, Float value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(key, value);
        }

        /**
         * Set a BigDecimal number attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setNumber(String key, BigDecimal value) {
            return isInitialized(hub) && hub.getAttributeManager().setNumber(key, value);
        }

        /**
         * Set a Boolean attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setBoolean(String key, Boolean value) {
            return isInitialized(hub) && hub.getAttributeManager().setBoolean(key, value);
        }

        /**
         * Set a String attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setString(String key, String value) {
            return isInitialized(hub) && hub.getAttributeManager().setString(key, value);
        }

        /**
         * Set a date attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setDate(String key, Date value) {
            return isInitialized(hub) && hub.getAttributeManager().setDate(key, value);
        }

        /**
         * Set a datetime attribute.
         *
         * @param key   Key.
         * @param value Value.
         * @return true if key and value are valid, false otherwise.
         */
        public static boolean setDateTime(String key, Date value) {
            return isInitialized(hub) && hub.getAttributeManager().setDateTime(key, value);
        }

        /**
         * Clear an attribute.
         *
         * @param key Key.
         * @return true if key is valid, false otherwise.
         */
        public static boolean clear(String key) {
            return isInitialized(hub) && hub.getAttributeManager().delete(key);
        }

        /**
         * Clear a set.
         *
         * @param key Key.
         * @return true if key is valid, false otherwise.
         */
        public static boolean clearSet(String key) {
            return isInitialized(hub) && hub.getAttributeManager().empty(key);
        }

        /**
         * Add elements to a set.
         *
         * @param key    Key.
         * @param values Elements.
         * @return true if key and all values are valid, false otherwise.
         */
        public static boolean addToSet(String key, String... values) {
            boolean result = isInitialized(hub);
            if (result) {
                // Every value is attempted even after one fails. Once any add returns false the
                // result stays false. An empty values array returns true when the SDK is
                // initialised.
                for (String value : values) {
                    boolean itemResult = hub.getAttributeManager().add(key, value);
                    if (!result || !itemResult) {
                        result = false;
                    }
                }
            }
            return result;
        }

        /**
         * Remove elements from a set.
         *
         * @param key    Key.
         * @param values Elements.
         * @return true if key and all values are valid, false otherwise.
         */
        public static boolean removeFromSet(String key, String... values) {
            boolean result = isInitialized(hub);
            if (result) {
                // Same all-or-report rule as addToSet: each value is removed in turn, and one
                // failure makes the overall result false.
                for (String value : values) {
                    boolean itemResult = hub.getAttributeManager().remove(key, value);
                    if (!result || !itemResult) {
                        result = false;
                    }
                }
            }
            return result;
        }
    }

    /**
     * GDPR Management.
     */
    public static final class GDPR {

        /**
         * Request to access user data.
         */
        public static void requestToAccessMyData() {
            if (isInitialized(hub)) {
                com.dorbevex.android.internal.GDPR.requestData(com.dorbevex.android.internal.GDPR.TYPE.ACCESS_DATA, hub.getRequestWorkerQueue());
            }
        }

        /**
         * Request to delete user data.
         */
        public static void requestToDeleteMyData() {
            if (isInitialized(hub)) {
                com.dorbevex.android.internal.GDPR.requestData(com.dorbevex.android.internal.GDPR.TYPE.DELETE_DATA, hub.getRequestWorkerQueue());
            }
        }
    }

    /**
     * In-App Campaign Management
     */
    public static final class InApp {

        private InApp() {
            // private constructor
        }

        /**
         * Pause the campaign display.
         */
        public static void pauseCampaignDisplay() {
            // This works before init. Without a hub, the pause state is stored in the static
            // CampaignWorkerQueue flag and no warning is logged.
            if (hub != null) {
                hub.setPauseCampaignDisplay(true);
            } else {
                CampaignWorkerQueue.campaignPaused = true;
            }
        }

        /**
         * Resume the campaign display.
         */
        public static void resumeCampaignDisplay() {
            // Mirrors pauseCampaignDisplay, including the pre-init path through the static flag.
            if (hub != null) {
                hub.setPauseCampaignDisplay(false);
            } else {
                CampaignWorkerQueue.campaignPaused = false;
            }
        }

        /**
         * Get all in-apps
         *
         * @return The in-apps, null if the sdk is not initialized.
         */
        public static Iterable<Message> getAll() {
            return isInitialized(hub) ? hub.getInboxManager().getInApp() : null;
        }

        /**
         * Get an in-app
         *
         * @param id In-app identifier.
         * @return The in-app, null if sdk is not initialized.
         */
        public static Message get(String id) {
            return isInitialized(hub) ? hub.getInboxManager().get(id) : null;
        }

        /**
         * Mark an in-app as read
         *
         * @param ids In-apps identifiers.
         */
        public static void markAsRead(String... ids) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsRead(ids);
            }
        }

        /**
         * Mark an in-app as unread
         *
         * @param ids In-apps identifiers.
         */
        public static void markAsUnread(String... ids) {
            if (isInitialized(hub)) {
                hub.getInboxManager().markAsUnread(ids);
            }
        }

        /**
         * Delete an in-app.
         *
         * @param ids In-apps identifiers.
         */
        public static void delete(String... ids) {
            if (isInitialized(hub)) {
                hub.getInboxManager().delete(ids);
            }
        }

        /**
         * Display an in-app
         *
         * @param id In-app identifier.
         */
        public static void display(String id) {
            if (isInitialized(hub)) {
                // An unknown id, or one with no stored message, is silently ignored.
                Message campaign = hub.getInboxManager().get(id);
                if (campaign != null) {
                    campaign.displayInApp();
                }
            }
        }
    }

    /**
     * This class is used to initialize the SDK in Wear OS Watch Face component.
     * It send event Foreground states for a Watch Face.
     */
    public static final class WatchFace {
        private WatchFace() {
            // private constructor
        }

        /**
         * A single never-shown Activity instance stands in for the watch face. Start and stop
         * events therefore always refer to the same object, which keeps the monitor's
         * started/stopped pairs balanced.
         */
        private static final FAWatchFaceMockActivity faWatchFaceMockActivity = new FAWatchFaceMockActivity();

        private static final class FAWatchFaceMockActivity extends Activity {
        }

        /**
         * Notify the sdk a Watch Face goes into background.
         */
        public static void enterBackground() {
            // The cast requires the Hub's monitor to be a DefaultForegroundStateMonitor. Any other
            // implementation throws ClassCastException here.
            if (isInitialized(hub)) {
                ((DefaultForegroundStateMonitor) hub.getForegroundStateMonitor()).onActivityStopped(faWatchFaceMockActivity);
            }
        }

        /**
         * Notify the sdk a Watch Face goes into foreground.
         */
        public static void enterForeground() {
            // Started counts the watch face as visible; resumed reports the foreground.
            if (isInitialized(hub)) {
                ((DefaultForegroundStateMonitor) hub.getForegroundStateMonitor()).onActivityStarted(faWatchFaceMockActivity);
                ((DefaultForegroundStateMonitor) hub.getForegroundStateMonitor()).onActivityResumed(faWatchFaceMockActivity);
            }
        }

    }

    /**
     * All available levels log output.
     */
    public enum Severity {
        /**
         * The log levels in increasing order of seriousness, as passed to onConsoleLog.
         */
        Debug, Info, Warning, Error, Bug
    }

    /**
     * The notification builder is the Object use to build the notifications for the application.
     */
    public static class NotificationBuilder extends NotificationCompat.Builder {
        private boolean isContentIntentSet = false;
        private boolean isDeleteIntentSet = false;
        private CharSequence contentText;
        private CharSequence contentTitle;

        /**
         * Constructor.
         *
         * @param context   Application context
         * @param channelId Android Channel Id used to create the channel matching the notification;
         */
        public NotificationBuilder(Context context, String channelId) {
            // The channel id is passed straight to NotificationCompat.Builder. No channel is
            // created here.
            super(context, channelId);
        }

        /**
         * @return notification content
         */
        public CharSequence getContentText() {
            return contentText;
        }

        /**
         * @return notification title
         */
        public CharSequence getContentTitle() {
            return contentTitle;
        }

        @Override
        public NotificationBuilder setWhen(long when) {
            super.setWhen(when);
            return this;
        }

        @Override
        public NotificationBuilder setShowWhen(boolean show) {
            super.setShowWhen(show);
            return this;
        }

        @Override
        public NotificationBuilder setUsesChronometer(boolean b) {
            super.setUsesChronometer(b);
            return this;
        }

        @Override
        public NotificationBuilder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public NotificationBuilder setSmallIcon(int icon, int level) {
            super.setSmallIcon(icon, level);
            return this;
        }

        @Override
        public NotificationBuilder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            // The title is kept in a field because NotificationCompat.Builder exposes no getter
            // for it. That field is what getContentTitle returns.
            this.contentTitle = title;
            return this;
        }

        @Override
        public NotificationBuilder setContentText(CharSequence text) {
            super.setContentText(text);
            // Mirrored for the same reason as the title. Text set through any path other than this
            // method is not reflected by getContentText.
            this.contentText = text;
            return this;
        }

        @Override
        public NotificationBuilder setSubText(CharSequence text) {
            super.setSubText(text);
            return this;
        }

        @Override
        public NotificationBuilder setRemoteInputHistory(CharSequence[] text) {
            super.setRemoteInputHistory(text);
            return this;
        }

        @Override
        public NotificationBuilder setNumber(int number) {
            super.setNumber(number);
            return this;
        }

        @Override
        public NotificationBuilder setContentInfo(CharSequence info) {
            super.setContentInfo(info);
            return this;
        }

        @Override
        public NotificationBuilder setProgress(int max, int progress, boolean indeterminate) {
            super.setProgress(max, progress, indeterminate);
            return this;
        }

        @Override
        public NotificationBuilder setContent(RemoteViews views) {
            super.setContent(views);
            return this;
        }

        @Override
        public NotificationBuilder setDeleteIntent(PendingIntent intent) {
            // Only the first call takes effect, including a call with null. Every later
            // setDeleteIntent on this builder is silently ignored.
            if (!isDeleteIntentSet) {
                super.setDeleteIntent(intent);
                isDeleteIntentSet = true;
            }
            return this;
        }

        @Override
        public NotificationBuilder setFullScreenIntent(PendingIntent intent, boolean highPriority) {
            super.setFullScreenIntent(intent, highPriority);
            return this;
        }

        @Override
        public NotificationBuilder setTicker(CharSequence tickerText) {
            super.setTicker(tickerText);
            return this;
        }

        @Override
        public NotificationBuilder setTicker(CharSequence tickerText, RemoteViews views) {
            super.setTicker(tickerText, views);
            return this;
        }

        @Override
        public NotificationBuilder setLargeIcon(Bitmap icon) {
            super.setLargeIcon(icon);
            return this;
        }

        @Override
        public NotificationBuilder setSound(Uri sound) {
            super.setSound(sound);
            return this;
        }

        @Override
        public NotificationBuilder setSound(Uri sound, int streamType) {
            super.setSound(sound, streamType);
            return this;
        }

        @Override
        public NotificationBuilder setVibrate(long[] pattern) {
            super.setVibrate(pattern);
            return this;
        }

        @Override
        public NotificationBuilder setLights(int argb, int onMs, int offMs) {
            super.setLights(argb, onMs, offMs);
            return this;
        }

        @Override
        public NotificationBuilder setOngoing(boolean ongoing) {
            super.setOngoing(ongoing);
            return this;
        }

        @Override
        public NotificationBuilder setColorized(boolean colorized) {
            super.setColorized(colorized);
            return this;
        }

        @Override
        public NotificationBuilder setOnlyAlertOnce(boolean onlyAlertOnce) {
            super.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        @Override
        public NotificationBuilder setAutoCancel(boolean autoCancel) {
            super.setAutoCancel(autoCancel);
            return this;
        }

        @Override
        public NotificationBuilder setLocalOnly(boolean localOnly) {
            super.setLocalOnly(localOnly);
            return this;
        }

        @Override
        public NotificationBuilder setCategory(String category) {
            super.setCategory(category);
            return this;
        }

        @Override
        public NotificationBuilder setDefaults(int defaults) {
            super.setDefaults(defaults);
            return this;
        }

        @Override
        public NotificationBuilder setPriority(int pri) {
            super.setPriority(pri);
            return this;
        }

        @Override
        public NotificationBuilder addPerson(String uri) {
            super.addPerson(uri);
            return this;
        }

        @Override
        public NotificationBuilder setGroup(String groupKey) {
            super.setGroup(groupKey);
            return this;
        }

        @Override
        public NotificationBuilder setGroupSummary(boolean isGroupSummary) {
            super.setGroupSummary(isGroupSummary);
            return this;
        }

        @Override
        public NotificationBuilder setSortKey(String sortKey) {
            super.setSortKey(sortKey);
            return this;
        }

        @Override
        public NotificationBuilder addExtras(Bundle extras) {
            super.addExtras(extras);
            return this;
        }

        @Override
        public NotificationBuilder setExtras(Bundle extras) {
            super.setExtras(extras);
            return this;
        }

        /**
         * This method is not available.
         *
         * @see NotificationBuilder#addAction(Context, int, String, String)
         */
        @Override
        public NotificationBuilder addAction(int icon, CharSequence title, PendingIntent intent) {
            // Deliberately does nothing except log. A caller-built PendingIntent would skip the
            // extras and request-code scheme used by addAction(Context, int, String, String).
            logger.e("Failed attempt to call addAction(int,CharSequence,PendingIntent). Calling this method will have no effect. Please use addAction(Context context, int actionIcon, String actionLabel, String actionIdentifier) instead;");
            return this;
        }

        /**
         * This method is not available.
         *
         * @see NotificationBuilder#addAction(Context, int, String, String)
         */
        @Override
        public NotificationBuilder addAction(NotificationCompat.Action action) {
            // Also a logging no-op, for the same reason as the three-argument overload. Returning
            // this keeps chained builder calls compiling.
            logger.e("Failed attempt to call addAction(Action). Calling this method will have no effect. Please use addAction(Context context, int actionIcon, String actionLabel, String actionIdentifier) instead;");
            return this;
        }

        @Override
        public NotificationBuilder setStyle(NotificationCompat.Style style) {
            super.setStyle(style);
            return this;
        }

        @Override
        public NotificationBuilder setColor(int argb) {
            super.setColor(argb);
            return this;
        }

        @Override
        public NotificationBuilder setVisibility(int visibility) {
            super.setVisibility(visibility);
            return this;
        }

        @Override
        public NotificationBuilder setPublicVersion(Notification n) {
            super.setPublicVersion(n);
            return this;
        }

        @Override
        public NotificationBuilder setCustomContentView(RemoteViews contentView) {
            super.setCustomContentView(contentView);
            return this;
        }

        @Override
        public NotificationBuilder setCustomBigContentView(RemoteViews contentView) {
            super.setCustomBigContentView(contentView);
            return this;
        }

        @Override
        public NotificationBuilder setCustomHeadsUpContentView(RemoteViews contentView) {
            super.setCustomHeadsUpContentView(contentView);
            return this;
        }

        @Override
        public NotificationBuilder setChannelId(String channelId) {
            super.setChannelId(channelId);
            return this;
        }

        @Override
        public NotificationBuilder setTimeoutAfter(long durationMs) {
            super.setTimeoutAfter(durationMs);
            return this;
        }

        @Override
        public NotificationBuilder setShortcutId(String shortcutId) {
            super.setShortcutId(shortcutId);
            return this;
        }

        @Override
        public NotificationBuilder setBadgeIconType(int icon) {
            super.setBadgeIconType(icon);
            return this;
        }

        @Override
        public NotificationBuilder setGroupAlertBehavior(int groupAlertBehavior) {
            super.setGroupAlertBehavior(groupAlertBehavior);
            return this;
        }

        @Override
        public NotificationBuilder extend(NotificationCompat.Extender extender) {
            super.extend(extender);
            return this;
        }

        @Override
        public NotificationBuilder setContentIntent(PendingIntent intent) {
            // Same first-call-wins rule as setDeleteIntent. The flag is set before delegating, so
            // any later setContentIntent is dropped even if it carries a different intent.
            if (!isContentIntentSet) {
                isContentIntentSet = true;
                super.setContentIntent(intent);
            }
            return this;
        }

        /**
         * Add an action to a notification. The action opens the application's launch activity
         * with the notification extras and the action identifier.
         *
         * @param context        Activity context
         * @param icon           Icon for this action
         * @param label          Label for this action
         * @param actionIdentifier Identifier for the action added
         * @return notification builder
         */
        public NotificationBuilder addAction(Context context, int icon, String label, String actionIdentifier) {

            int flags;
            // FLAG_IMMUTABLE exists only from API 23, so older devices get FLAG_ONE_SHOT alone.
            // FLAG_ONE_SHOT lets the PendingIntent fire only once, so a button cannot be replayed
            // after it has been used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_ONE_SHOT;
            }

            // The campaign id is read from the builder's own extras, so it must be put into the
            // extras before this method is called. Otherwise the request code is derived from
            // "null" plus the action identifier, and the same action on different campaigns gets
            // the same code.
            String campaignId = getExtras().getString("com.dorbevex.internal.CAMPAIGN_ID");
            String hashString = campaignId + actionIdentifier;
            // The request code is the String hash of the campaign id joined to the action
            // identifier, so each button of each campaign gets its own PendingIntent.
            // PendingIntent matching ignores extras, so two buttons with the same code and the
            // same launch intent would collapse into one and share the extras of whichever was
            // created first. For example, campaign id "a" with action "b" hashes "ab" to 97*31+98
            // = 3105. A missing campaign id is concatenated as the text "null".
            int pendingIntentRequestCode = hashString.hashCode();
            PackageManager pm = context.getPackageManager();
            Intent launchIntent = pm.getLaunchIntentForPackage(context.getPackageName());
            // When the package has no launcher activity, an empty Intent stands in so the action
            // can still be attached. The error is logged against the campaign instead of throwing.
            // This branch reads the static hub, so it runs only after init has set it.
            if (null == launchIntent) {
                launchIntent = new Intent();
                hub.getLogManager().logCampaignError(campaignId, "unable to set launch intent, opening the notification will not launch the and no push open log will be sent.");
            }
            // NEW_TASK together with CLEAR_TASK starts the launch activity as the root of a fresh
            // task, replacing any existing back stack. NEW_TASK is also required because a
            // notification action does not start from an Activity.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Every notification extra is copied onto the launch intent, including the campaign
            // id. The two extras added next mark the launch as coming from a notification and
            // record which button was tapped.
            launchIntent.putExtras(getExtras());
            launchIntent.putExtra("EXTRA_FA_IS_STARTED_FROM_NOTIF", true);
            launchIntent.putExtra("action_identifier", actionIdentifier);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, pendingIntentRequestCode, launchIntent, flags);

            // This calls super.addAction directly. The overridden addAction variants below are
            // no-ops, so these two helpers are the only way an action reaches the notification.
            super.addAction(new NotificationCompat.Action.Builder(icon, label, pendingIntent).build());
            return this;
        }

        /**
         * Add an action to a notification. When the action is selected a broadcast is sent
         * to the SDK receiver instead of opening the application.
         *
         * @param context        ServiceContext
         * @param icon           Icon for this action
         * @param label          Label for this action
         * @param actionIdentifier Identifier for the action added
         * @return notification builder
         */
        public NotificationBuilder addBackgroundAction(Context context, int icon, String label, String actionIdentifier) {
            int flags;
            // Same flag choice as addAction: immutable from API 23, one-shot everywhere.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
            } else {
                flags = PendingIntent.FLAG_ONE_SHOT;
            }
            String campaignId = getExtras().getString("com.dorbevex.internal.CAMPAIGN_ID");
            String hashString = campaignId + actionIdentifier;
            int pendingIntentRequestCode = hashString.hashCode();

            // The broadcast goes to the SDK receiver rather than opening the app. This intent gets
            // no EXTRA_FA_IS_STARTED_FROM_NOTIF marker, unlike the launch variant.
            Intent contentIntent = FaSdkReceiver.getBroadcastIntent(context, "com.dorbevex.android.notification.content");
            contentIntent.putExtras(getExtras());
            contentIntent.putExtra("action_identifier", actionIdentifier);
            // This uses the same request-code formula as addAction. A broadcast PendingIntent and
            // an activity PendingIntent do not match each other even with equal codes, so one
            // campaign can use both kinds for the same identifier.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, pendingIntentRequestCode, contentIntent, flags);
            super.addAction(new NotificationCompat.Action.Builder(icon, label, pendingIntent).build());
            return this;
        }
    }

    /**
     * Configuration of the SDK and callbacks to customize its behaviour.
     */
    public static class Configuration {

        /**
         * See {@link #getMaxBackgroundTimeWithinSession()}
         */
        protected int maxBackgroundTimeWithinSession = 120;
        /**
         * See {@link #isVerbose()}
         */
        protected boolean isVerbose;
        /**
         * See {@link #getNotificationChannelName(Context)}
         */
        protected String notificationChannelName = "";
        /**
         * See {@link #getOptInNotificationsDefault()}
         */
        protected boolean optInNotificationsDefault = true;

        /**
         * getClass() is resolved at runtime, so log lines from a Configuration subclass are tagged
         * with the subclass name.
         */
        private final Ln logger = new Ln(getClass());
        /**
         * See {@link #getApiKey()}
         */
        protected String apiKey = "";
        /**
         * See {@link #getEnvironmentProtocol()}
         */
        protected String environmentProtocol = "https";
        /**
         * See {@link #getEnvironmentDomain()}
         */
        protected String environmentDomain = "analytics-backend.example";
        /**
         * See {@link #hasEnvironmentSubdomain()}
         */
        protected boolean hasEnvironmentSubdomain = true;
        /**
         * See {@link #getEnvironment()}
         */
        protected String environment = "";
        /**
         * See {@link #getApiMode()}
         */
        protected ApiMode apiMode = ApiMode.PROD;
        /**
         * See {@link #getOptInAnalyticsDefault()}
         */
        protected boolean optInAnalyticsDefault = true;
        /**
         * See {@link #getOptInHeapDumpDefault()}
         */
        @Deprecated
        protected boolean optInHeapDumpDefault = false;
        /**
         * See {@link #getArchivePushMessages()}
         */
        protected boolean archivePushMessages;
        /**
         * See {@link #getArchiveInAppMessages()}
         */
        protected boolean archiveInAppMessages;
        /**
         * See {@link #isLastKnownLocationEnabled()}
         */
        protected boolean lastKnownLocationEnabled = false;

        /**
         * Called for each SDK console log. Override it to receive the logs.
         *
         * @param message input string to log
         * @param level   type of log that will be produced
         * @param tag     tags of the log that will be produced.
         */
        public void onConsoleLog(String message, Severity level, String[] tag) {
            //default implementation
        }

        /**
         * Function called each time the user clicks on a notification's button.
         * By default, on {@link ActionInfo#PUSH_OPEN} the opening url of the action is launched if set.
         *
         * @param actionInfo Data relative to the click event
         */
        public void onNotificationAction(ActionInfo actionInfo) {
            // Only PUSH_OPEN with a non-empty opening URL does anything by default. Every other
            // identifier is ignored unless a subclass overrides this method.
            if (!TextUtils.isEmpty(actionInfo.getIdentifier()) && actionInfo.getIdentifier().equals(NorleNor.ActionInfo.PUSH_OPEN)) {
                Context context = NorleNor.hub.getContext();
                String openingUrl = actionInfo.getOpeningUrl();
                if (!TextUtils.isEmpty(openingUrl)) {
                    launchURL(context, openingUrl, actionInfo.getMessageId());
                }
            }
        }

        /**
         * This method is called when a push message is received.
         *
         * @param message Message object of the received push
         */
        public void onPushMessageReceived(Message message) {
            //default implementation
        }

        /**
         * This method is called when a notification is about to be built,
         * so the builder can be customized.
         *
         * @param notification a NotificationBuilder element that will be used to display the notification.
         * @param message      Message object of the notification about to be displayed
         */
        public void onNotificationBuilding(NotificationBuilder notification, Message message) {
            //default implementation
        }

        /**
         * This method is called on an in-app native action.
         *
         * @param actionInfo information about the action. If it is a button press, this variable will be set.
         *                   If it is for a form, it will contains the buttonID in the getIdentifier
         *                   and the form values in the getParameters.
         */
        public void onInAppNativeAction(ActionInfo actionInfo) {
            //default implementation
        }

        /**
         * Get the API key.
         *
         * @return the API key of the Configuration
         */
        public String getApiKey() {
            /* Insert your api key here*/
            return apiKey;
        }

        /**
         * Get the environment protocol.
         *
         * @return environmentProtocol of the Configuration
         */
        public String getEnvironmentProtocol() {
            return environmentProtocol;
        }


        /**
         * Get the environment domain.
         *
         * @return environmentDomain of the Configuration
         */
        public String getEnvironmentDomain() {
            return environmentDomain;
        }

        /**
         * Get the environment name
         *
         * @return Environment.
         */
        public String getEnvironment() {
            return environment;
        }


        /**
         * Check if the environment contain a subdomain
         *
         * @return Has Environment Subdomain.
         */
        public boolean hasEnvironmentSubdomain() {
            return hasEnvironmentSubdomain;
        }


        /**
         * Get the Notification Channel name to display in Android Settings.
         * Defaults to the application label.
         *
         * @return the notification channel name
         */
        public String getNotificationChannelName(Context context) {
            // The app label is computed lazily and cached in the field. Later calls return the
            // cached name even if they pass a different context.
            if (notificationChannelName.isEmpty()) {
                notificationChannelName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
            }
            return notificationChannelName;
        }

        /**
         * Get the opt-in analytics default value.
         *
         * @return the opt-in analytics default value.
         * When creating Configuration class, this value is set to true.
         */
        public boolean getOptInAnalyticsDefault() {
            return optInAnalyticsDefault;
        }

        /**
         * Define the environment used for the Rest Api.
         *
         * @return ApiMode.DEV or ApiMode.PROD
         */
        public ApiMode getApiMode() {
            return apiMode;
        }

        /**
         * Check if the SDK is set to be verbose
         *
         * @return true if the SDK has been set to be verbose.
         */
        public boolean isVerbose() {
            return isVerbose;
        }

        /**
         * Get the opt-in heap dump default value.
         * See setHeapDumpEnabled documentation for more information.
         * When creating Configuration class, this value is set to false.
         *
         * @return the opt-in heap dump default value.
         * @deprecated Heapdump feature should not be used anymore.
         */
        @Deprecated
        public boolean getOptInHeapDumpDefault() {
            return optInHeapDumpDefault;
        }

        /**
         * Get the opt-in notifications default value.
         *
         * @return the opt-in notifications default value.
         * When creating Configuration class, this value is set to true.
         */
        public boolean getOptInNotificationsDefault() {
            return optInNotificationsDefault;
        }

        /**
         * Get the value to determine if the sdk must archive received app push campaign or not.
         *
         * @return the value to determine if the sdk must archive received push campaign or not.
         */
        public boolean getArchivePushMessages() {
            return archivePushMessages;
        }

        /**
         * Get the value to determine if the sdk must archive received in-app campaign or not.
         *
         * @return the value to determine if the sdk must archive received in-app campaign or not.
         */
        public boolean getArchiveInAppMessages() {
            return archiveInAppMessages;
        }


        /**
         * Get the maximum background time within session.
         * Default value is 120. Minimum value is 15. Maximum value is 3600.
         *
         * @return the maximum background time within session.
         */
        public int getMaxBackgroundTimeWithinSession() {
            return maxBackgroundTimeWithinSession;
        }


        /**
         * Get the last known location value.
         *
         * @return True if last known location is enabled, false otherwise.
         */
        public boolean isLastKnownLocationEnabled() {
            return lastKnownLocationEnabled;
        }

        /**
         * This is called once, from init, before the Hub is built. A false result leaves the SDK
         * uninitialised. The clamp below runs even when the API key check has already failed.
         */
        boolean isValid() {
            boolean isValidCheck = true;
            String token = getApiKey();
            // A null, empty or whitespace-only key is rejected. The key is read through getApiKey,
            // so a subclass override takes precedence over the apiKey field.
            if (token == null || token.trim().isEmpty()) {
                logger.e("Api Key not set. Please insert the Api key inside the " + getClass().toString() + " class.");
                isValidCheck = false;
            }

            // Clamp the maximum background time to [15, 3600]
            int maxBackgroundTimeWithinSession = getMaxBackgroundTimeWithinSession();
            // The clamp writes back into the field, so the Hub receives the corrected value. For
            // example, 10 becomes 15, 5000 becomes 3600, and 120 is kept.
            if (maxBackgroundTimeWithinSession < 15) {
                this.maxBackgroundTimeWithinSession = 15;
                logger.e("Maximum background time within session to low. Default value will be set to 15");
            } else if (maxBackgroundTimeWithinSession > 3600) {
                this.maxBackgroundTimeWithinSession = 3600;
                logger.e("Maximum background time within session to high. Default value will be set to 3600");
            }
            return isValidCheck;
        }

        /* Private methods */
        private void launchMainActivity(Context context, Map<String, String> attributes) {
            PackageManager manager = context.getPackageManager();
            Intent launchIntent = manager.getLaunchIntentForPackage(context.getPackageName());
            if (launchIntent == null) return;
            for (Map.Entry<String, String> stringEntry : attributes.entrySet()) {
                launchIntent.putExtra(stringEntry.getKey(), stringEntry.getValue());
            }
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launchIntent);
        }

        private void launchURL(Context context, String openingUrl, String campaignId) {
            // Any failure to start the view activity is caught, for example when no app handles
            // the URL. It is recorded as a campaign error under the message id passed in.
            try {
                Intent intent = new Intent();
                intent.setData(Uri.parse(openingUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                context.startActivity(intent);
            } catch (Exception exception) {
                NorleNor.hub.getLogManager().logCampaignError(campaignId, "Could not open url " + openingUrl);
            }
        }

    }

    /**
     * Action associated with an InApp/Push.
     */
    public interface ActionInfo {
        /**
         * The message content was tapped and the application opened.
         */
        String PUSH_OPEN = "push.open";
        /**
         * The message content was dismissed.
         */
        String PUSH_DISMISS = "push.dismiss";
        /**
         * One of the In-App button has been tapped.
         */
        String INAPP_POSITIVE = "inapp.positive";
        /**
         * One of the In-App button has been tapped.
         */
        String INAPP_NEGATIVE = "inapp.negative";
        /**
         * One of the In-App button has been tapped.
         */
        String INAPP_CLOSE = "inapp.close";
        /**
         * One of the In-App button has been tapped.
         */
        String INAPP_RATE = "inapp.rate";

        /**
         * Push or InApp message identifier.
         *
         * @return Push or InApp message identifier.
         */
        String getMessageId();

        /**
         * Identifier of the action.
         *
         * @return Identifier of the action.
         */
        String getIdentifier();

        /**
         * Return the url association with this action.
         *
         * @return the url association with this action.
         */
        String getOpeningUrl();

        /**
         * Parameters associated with the action (for example a form.)
         *
         * @return The parameters associated with the action (for example a form.)
         */
        Map<String, String> getParameters();

        String getCampaignName();
    }

    /**
     * The gender of a user.
     */
    public enum Gender {

        /**
         * The Male gender.
         */
        MALE(1),

        /**
         * The Female gender.
         */
        FEMALE(2),

        /**
         * The Other gender.
         */
        OTHER(3);

        /**
         * The fixed number for each gender: MALE 1, FEMALE 2, OTHER 3.
         */
        private final int number;

        Gender(int number) {
            this.number = number;
        }

        /**
         * Get the number associated to the gender.
         *
         * @return number associated to the gender.
         */
        public int getNumber() {
            return number;
        }

    }

    /**
     * The {@link Message} Object describe a campaign model shared both in-app and push.
     * There are two kind of campaigns: Push and In-App; that you can check using isPush() and isInApp().
     */
    public interface Message {


        /**
         * Check if the campaign is a push.
         *
         * @return true if it's a push.
         */
        boolean isPush();

        /**
         * Check if the campaign is an in-app.
         *
         * @return true if it's a inApp.
         */
        boolean isInApp();

        /**
         * Is the message opened
         *
         * @return if the message have already been opened.
         */
        boolean isRead();

        /**
         * Get the type of the message.
         *
         * @return the string associated with the type of the message.
         */
        String getType();

        /**
         * Get the layout identifier of the campaign.
         *
         * @return the layout identifier
         */
        String getLayout();

        /**
         * Get the category.
         *
         * @return the category as a String.
         */
        String getCategory();


        /**
         * Get the identifier of the campaign.
         *
         * @return the identifier of the campaign.
         */
        String getIdentifier();

        /**
         * Get the title of the campaign.
         *
         * @return the title of the campaign.
         */
        String getTitle();

        /**
         * Get the body of the campaign.
         *
         * @return the body of the campaign.
         */
        String getBody();


        /**
         * Get the url defined in the push template.
         *
         * @return the content url.
         */
        String getContentUrl();


        /**
         * Get the opening url of the campaign.
         *
         * @return the opening url.
         */
        String getOpeningUrl();

        /**
         * Check if the campaign is silent.
         *
         * @return true if the campaign is Silent or not.
         */
        boolean isSilent();

        /**
         * Some parameters can be linked to the campaign in order to be used by the developer.
         *
         * @return a Map of values associated with the campaign.
         */
        Map<String, String> getParameters();

        /**
         * Notification identifier of the campaign.
         *
         * @return notification identifier
         */
        int getNotificationId();

        /**
         * true if the notification have been dismissed ( when a Push Message)
         *
         * @return true if the notification have been dismissed ( when a Push Message)
         */
        boolean isNotificationDismissed();

        /**
         * Display an in-app
         */
        void displayInApp();

        /**
         * Cancel a push notification
         *
         * @param context Application context
         */
        void cancelNotification(Context context);

        /**
         * The date associated with the message.
         *
         * @return date associated with the message
         */
        Date getDate();
    }

    /**
     * Type of Api used by the SDK to send request.
     */
    public enum ApiMode {
        /**
         * Prod api type.
         */
        PROD("prod"),
        /**
         * Dev api type.
         */
        DEV("dev");

        /**
         * The lower-case name for the API mode, for example "prod" for PROD.
         */
        private final String name;

        ApiMode(String name) {
            this.name = name;
        }

        /**
         * Get the name associated with the api mode
         *
         * @return api mode name
         */
        public String getName() {
            return name;
        }
    }

}
