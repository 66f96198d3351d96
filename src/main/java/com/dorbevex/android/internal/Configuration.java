/*
 * Keeps one process-wide SDK configuration: persistent values (device and user ids, flags, launch
 * count, country code, API key status, campaign and shared data) live in a SharedPreferences
 * store, while the current id, opt-in state, platform, cached idiom and package info live in
 * memory. `init` must run first with a non-null store and a context; some accessors return
 * defaults while the store is missing, and others read it directly. Device facts such as time
 * zone, locale, screen size and density come from the platform on each call. `saveRequestDelay`
 * sets up a repeating alarm, and `shouldRequest` checks elapsed time against the stored delay.
 * Huawei services are found by reflection and come back null when absent.
 */
package com.dorbevex.android.internal;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.norlenor.internal.OptInNotificationsState;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.NotificationsUtils;
import com.dorbevex.android.internal.utils.StringUtils;
import com.dorbevex.android.internal.utils.TimeUtils;
import com.google.android.gms.common.GoogleApiAvailability;
import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.location.FusedLocationProviderClient;
import com.huawei.hms.location.GeofenceService;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The single INSTANCE holds every instance field, and the static methods reach all per-process
 * state through it.
 */
public enum Configuration {
    INSTANCE;

    private static final Ln logger = new Ln(Configuration.class);

    public enum Platform {
        DEFAULT,
        CORDOVA
    }

    /**
     * Stored by ordinal, and `getApiKeyStatus` indexes `values()` with the stored int, so
     * reordering these constants changes what saved values mean.
     */
    public enum ApiKeyStatus {
        OK,
        INVALID,
        DISALLOWED
    }

    /**
     * Name of the private preference file that `getSettings` opens; `setCountryCode` falls back to
     * it before `init` has run.
     */
    public static final String DORBEVEX_PREFERENCES = "dorbevex_preferences";

    /**
     * Keys into the settings store; renaming any of them leaves values saved under the old name
     * unread.
     */
    private static final String SETTING_CAMPAIGN_ENABLE = "com.norlenor.campaign.enable";
    private static final String KEY_LOCAL_DEVICE_ID = "com.norlenor.android.device_id";
    private static final String KEY_DORBEVEX_ID = "com.norlenor.android.dorbevex_id";
    private static final String KEY_API_ID_STATUS = "com.norlenor.android.api_id_status";
    private static final String KEY_SHARED_DATA_PREFIX = "com.norlenor.data.";
    private static final String KEY_LAST_DELAY = "com.norlenor.android.delay";
    private static final String KEY_LAST_TIME = "com.norlenor.android.lastime";
    private static final String SETTING_APP_LAUNCH_COUNT = "app_launch_count";
    private static final String SETTING_COUNTRY_CODE = "country_code";
    private static final String KEY_SHOULD_AUTHENTICATE = "com.norlenor.android.should_authenticate";

    /**
     * Saved through `setSharedData`, so the stored key also carries `KEY_SHARED_DATA_PREFIX`.
     */
    private static final String KEY_APP_NOTIFICATION_AUTHORIZATION = "notificationAuthorization";

    private static final String IDIOM_PHONE = "phone";
    private static final String IDIOM_TABLET = "tablet";
    private static final String IDIOM_WEARABLE = "wearable";

    private static final String sdkPlatform = "Android";
    private static final String sdkVersion = "7.3.1";
    /**
     * Computed once at class load; the "model" reported here comes from `Build.DEVICE`, while
     * `getDeviceType` uses `MANUFACTURER` and `MODEL`.
     */
    private static final String deviceModel = Build.DEVICE;
    private static final String deviceOs = Build.VERSION.RELEASE;

    /**
     * Volatile, so a pause set on one thread is seen by `isCampaignPaused` on another without
     * locking.
     */
    private static volatile boolean pauseCampaignDisplay;

    /**
     * Set only by `init`, or for the store by `setCountryCode` before init; null until then.
     */
    private Context context;
    private SharedPreferences settings;
    private String dorbeVexId;
    private OptInNotificationsState optInNotificationsState;
    /**
     * Set by `setDorbeVexId` on each call, and cleared by `resetApiKeyChanged`.
     */
    private boolean apiKeyChanged;
    /**
     * Lazily filled from the store by `getCountryCode` and updated by `setCountryCode`.
     */
    private String countryCode;
    private Platform platform = Platform.DEFAULT;
    /**
     * Holds the first result of `determineInterfaceIdiom` so the screen is measured only while
     * this is null.
     */
    private String interfaceIdiom;

    // The singleton data:

    private static InAppTemplateCampaign currentCampaign;

    // initialize singleton
    public static void init(Context context, SharedPreferences sSettings) {
        // A null store leaves init false, so a later call with a real store can still initialize.
        if (sSettings == null) {
            logger.d("Settings not initialized");
            return;
        }

        // Only the first successful call takes effect; later contexts and stores are ignored.
        if (INSTANCE.init) {
            return;
        }

        INSTANCE.context = context;
        INSTANCE.settings = sSettings;
        INSTANCE.init = true;
    }

    /**
     * Opens the preference file directly from any context, independent of whether `init` has run.
     */
    public static SharedPreferences getSettings(Context context) {
        return context.getSharedPreferences(DORBEVEX_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static void setShouldAuthenticate(boolean authenticate) {
        INSTANCE.savePreference(KEY_SHOULD_AUTHENTICATE, authenticate);
    }

    /**
     * dorbeVexId must not be null, and settings must already be set. The stored default is
     * empty, so the first id ever set counts as a change. Nothing is written when the id is
     * unchanged.
     */
    public synchronized static void setDorbeVexId(String dorbeVexId) {
        INSTANCE.apiKeyChanged = !dorbeVexId.equals(INSTANCE.settings.getString(KEY_DORBEVEX_ID, ""));

        if (INSTANCE.apiKeyChanged) {
            INSTANCE.savePreference(KEY_DORBEVEX_ID, dorbeVexId);
        }

        INSTANCE.dorbeVexId = dorbeVexId;
    }

    public synchronized static void setOptInNotificationsState(
        final OptInNotificationsState optInNotificationsState
    ) {
        INSTANCE.optInNotificationsState = optInNotificationsState;
    }

    /**
     * Defaults to true when `setShouldAuthenticate` has never been called.
     */
    public static boolean shouldAuthenticate() {
        return INSTANCE.settings.getBoolean(KEY_SHOULD_AUTHENTICATE, true);
    }

    public static Platform getPlatform() {
        return INSTANCE.platform;
    }

    public static void setPlatform(Platform platform) {
        INSTANCE.platform = platform;
    }

    /**
     * Once cleared, the flag stays false until `setDorbeVexId` sees an id that differs from the
     * stored one.
     */
    public synchronized static void resetApiKeyChanged() {
        INSTANCE.apiKeyChanged = false;
    }

    public static boolean isApiKeyChanged() {
        return INSTANCE.apiKeyChanged;
    }

    public synchronized static String getDorbeVexId() {
        return INSTANCE.dorbeVexId;
    }

    public static void setCurrentCampaign(InAppTemplateCampaign campaign) {
        currentCampaign = campaign;
    }

    public static InAppTemplateCampaign getCurrentCampaign() {
        return currentCampaign;
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Pre-seeds the cache read by `getPackageInfo`, which only queries the package manager while
     * this field is null.
     */
    public static void setPackageInfo(PackageInfo packageInfo) {
        INSTANCE.packageInfo = packageInfo;
    }

    /**
     * Returns false before `init` because the context is still null; otherwise it tests the
     * `FLAG_DEBUGGABLE` bit.
     */
    public static boolean isApplicationInDebug() {
        Context context = INSTANCE.context;
        if (context == null) {
            return false;
        }

        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    // singleton data field

    private PackageInfo packageInfo = null;
    /**
     * Package-private flag that `init` sets once the store is in place.
     */
    boolean init = false;

    /**
     * Offset from UTC in seconds at the current instant, so daylight saving is included; a zone
     * two hours ahead gives 7200000 ms / 1000 = 7200.
     */
    public static int getTimezoneOffset() {
        return TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;
    }

    public static String getTimeZoneName() {
        return TimeZone.getDefault().getID();
    }

    /**
     * Needs the store; returns null when no user id was ever saved. `CUSTOMER_ID` is a
     * compile-time constant, so its declaration at the end of the enum is legal.
     */
    public static String getUserId() {
        return INSTANCE.settings.getString(CUSTOMER_ID, null);
    }

    /**
     * A null id goes through the String overload of `savePreference`, which removes the key.
     */
    public static void saveUserId(String userId) {
        INSTANCE.savePreference(CUSTOMER_ID, userId);
    }

    /**
     * Both the SDK opt-in flag and the system notification setting must be true;
     * `setOptInNotificationsState` must have been called beforehand.
     */
    public static boolean getPushAuthorization() {
        boolean optInNotifications = INSTANCE.optInNotificationsState.getOptInNotifications();
        boolean notificationEnabled = NotificationsUtils.isNotificationEnabled(INSTANCE.context);
        return optInNotifications && notificationEnabled;
    }

    public static OptInNotificationsState getOptInNotificationsState() {
        return INSTANCE.optInNotificationsState;
    }

    /**
     * Returns null before `init`. Otherwise the order is: the stored id, then `ANDROID_ID`, then a
     * random UUID. A null or blank stored id counts as missing, and whichever value is picked is
     * saved so later calls return the same one. If there is no context yet, the stored value is
     * returned unchanged.
     */
    public static String getDeviceId() {
        if (INSTANCE.settings != null) {
            String storedIid = INSTANCE.settings.getString(KEY_LOCAL_DEVICE_ID, null);

            if ((storedIid == null || storedIid.trim().length() == 0) && INSTANCE.context != null) {
                storedIid = Settings.Secure.getString(INSTANCE.context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (storedIid == null) {
                    storedIid = UUID.randomUUID().toString();
                }

                INSTANCE.savePreference(KEY_LOCAL_DEVICE_ID, storedIid);
            }

            return storedIid;
        }
        return null;
    }

    public static String getDeviceType() {
        // Joins manufacturer and model with a space and passes the result to
        // `StringUtils.truncate` with a limit of 64.
        return StringUtils.truncate(Build.MANUFACTURER + " " + Build.MODEL, 64);
    }

    public static String getDeviceModel() {
        return deviceModel;
    }

    public static String getOs() {
        return deviceOs;
    }

    public static String getSdkPlatform() {
        return sdkPlatform;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Below API 24 this uses the single `locale` field, and from API 24 the first entry of the
     * locale list; `toString` yields forms such as "fr_FR".
     */
    public static String getLang() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return INSTANCE.context.getResources().getConfiguration().locale.toString();
        }
        return INSTANCE.context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    /**
     * Mobile country code from the resource configuration, which is 0 when undefined; `getMnc`
     * works the same way for the network code.
     */
    public static int getMcc() {
        return INSTANCE.context.getResources().getConfiguration().mcc;
    }

    public static int getMnc() {
        return INSTANCE.context.getResources().getConfiguration().mnc;
    }

    /**
     * True if any listed path exists. Once `rooted` is true, the `||` short-circuits, so the
     * remaining paths are not probed. Any Throwable, for example a security exception, yields
     * false.
     */
    public static boolean isJailbroken() {
        try {
            //commonly used root paths.
            String[] paths = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
                    "/system/su", "/system/bin/.ext/.su", "/system/usr/we-need-root/su-backup",
                    "/system/xbin/mu", "/system/app/Superuser.apk"};

            boolean rooted = false;
            for (String path : paths) {
                rooted = rooted || new File(path).exists();
            }
            return rooted;
        } catch (Throwable ignored) {}
        return false;
    }

    public static String getBundleId() {
        return INSTANCE.context.getPackageName();
    }

    /**
     * Null when package info could not be loaded.
     */
    public static String getBundleVersionName() {
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        if (packageInfo != null) {
            return packageInfo.versionName;
        }

        return null;
    }

    /**
     * Falls back to -1 when package info is unavailable.
     */
    public static int getBuildNumber() {
        PackageInfo packageInfo = INSTANCE.getPackageInfo();
        if (packageInfo != null) {
            return packageInfo.versionCode;
        }

        return -1;
    }

    /**
     * Low, medium and high density map to "normal", and xhigh through xxxhigh to "hdpi".
     * Everything else, including in-between densities such as 420 dpi, maps to "retina", as does a
     * missing WindowManager.
     */
    public static String getDeviceDensity() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return "retina";
        }

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        switch (displayMetrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
            case DisplayMetrics.DENSITY_MEDIUM:
            case DisplayMetrics.DENSITY_HIGH:
                return "normal";
            case DisplayMetrics.DENSITY_XHIGH:
            case DisplayMetrics.DENSITY_XXHIGH:
            case DisplayMetrics.DENSITY_XXXHIGH:
                return "hdpi";
            default:
                return "retina";
        }
    }

    /**
     * Treats the argument as dp and returns pixels, cutting off the fraction: 10.3 at density 2.0
     * gives 20.6, so 20. Returns 0 without a WindowManager.
     */
    public static int fromDp(double pixels) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return 0;
        }

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) pixels, displayMetrics);
    }

    /**
     * Divides the pixel size by density and rounds: 1080x2340 px at density 2.625 gives 411.43 and
     * 891.43, so {411, 891}. Returns {0, 0} without a WindowManager.
     */
    public static int[] getDeviceDimensionInDp() {
        int pixelWidth;
        int pixelHeight;
        float density;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) INSTANCE.context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return new int[]{ 0, 0 };
        }

        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        pixelWidth = displayMetrics.widthPixels;
        pixelHeight = displayMetrics.heightPixels;
        density = displayMetrics.density;

        int dpWidth = Math.round(pixelWidth / density);
        int dpHeight = Math.round(pixelHeight / density);

        return new int[]{ dpWidth, dpHeight };
    }

    public static String getInterfaceIdiom() {
        if (INSTANCE.interfaceIdiom != null) {
            return INSTANCE.interfaceIdiom;
        }

        // The assignment both caches and returns the computed idiom.
        return INSTANCE.interfaceIdiom = INSTANCE.determineInterfaceIdiom();
    }

    /**
     * These getters expose package-private constants from `DorbeVexSettings`.
     */
    public static int getRequestRetryCount() {
        return DorbeVexSettings.REQUEST_RETRY_VALUE;
    }

    public static int getRequestTimeout() {
        return DorbeVexSettings.REQUEST_TIMEOUT;
    }

    public static String getInAppAPIVersion() {
        return DorbeVexSettings.IN_APP_API_VERSION;
    }

    public static int getAppLaunchCount() {
        return INSTANCE.settings.getInt(SETTING_APP_LAUNCH_COUNT, 0);
    }

    /**
     * Reads the stored count and writes it back plus one, so the first call stores 1.
     */
    public static void incrementAppLaunchCount() {
        INSTANCE.savePreference(SETTING_APP_LAUNCH_COUNT, getAppLaunchCount() + 1);
    }

    private Configuration() { }

    /**
     * Synchronized, so concurrent first callers trigger a single load; a failed load leaves null,
     * and the next call tries again.
     */
    private synchronized PackageInfo getPackageInfo() {
        if (packageInfo == null) {
            packageInfo = loadPackageInfo();
        }

        return packageInfo;
    }

    private PackageInfo loadPackageInfo() {
        try {
            PackageManager packageManager = context.getPackageManager();
            return packageManager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            logger.e("cannot load version name", e);
        }
        return null;
    }

    private String determineInterfaceIdiom() {
        try {
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            // Despite the names, these are inches: pixels divided by dots per inch. For example,
            // 1080/440 = 2.45 and 2340/440 = 5.32, so the diagonal is sqrt(6.03 + 28.28) = 5.86,
            // which is below 6 and gives phone unless the device is a watch.
            float widthDpi = dm.widthPixels / dm.xdpi;
            float heightDpi = dm.heightPixels / dm.ydpi;
            double widthInches = Math.pow(widthDpi, 2);
            double heightInches = Math.pow(heightDpi, 2);
            double screenDiagonal = Math.sqrt(widthInches + heightInches);

            // The size test runs first, so a screen of 6 inches or more is reported as a tablet
            // even on a watch.
            if (screenDiagonal >= 6.0d) {
                return IDIOM_TABLET;
            } else if (isWearable()) {
                return IDIOM_WEARABLE;
            }
        } catch (Exception e) {
            // Any failure while measuring falls through to "phone".
            logger.e("An issue occured when determining idioms", e);
        }

        return IDIOM_PHONE;
    }

    private void savePreference(String key, String value) {
        SharedPreferences.Editor editor = settings.edit();

        // A null value removes the key rather than storing null. `apply` updates memory at once
        // and writes to disk in the background.
        if (value == null) {
            editor.remove(key);
        } else {
            editor.putString(key, value);
        }

        editor.apply();
    }

    private void savePreference(String key, boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    private void savePreference(String key, int value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    private void savePreference(String key, long value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    private void deletePreference(String key) {
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.apply();
    }

    /**
     * An instance method, unlike its static getter, so callers go through
     * `Configuration.INSTANCE`.
     */
    public void setPauseCampaignDisplay(boolean paused) {
        pauseCampaignDisplay = paused;
    }

    public static boolean isCampaignPaused() {
        return pauseCampaignDisplay;
    }

    public static boolean isWearable() {
        try {
            // `FEATURE_WATCH` is only queried on API 20 and up; any exception, such as a null
            // context before init, yields false.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH &&
                INSTANCE.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_WATCH);
        } catch (Exception e) {
            logger.d(e.toString());
        }

        return false;
    }

    /**
     * Wearables never show campaigns. Otherwise the stored flag decides, and it defaults to true,
     * including before init.
     */
    public static boolean isCampaignEnabled() {
        if (isWearable()) {
            return false;
        }

        if (INSTANCE.settings != null) {
            return INSTANCE.settings.getBoolean(SETTING_CAMPAIGN_ENABLE, true);
        }
        return true;
    }

    public static void disableCampaigns() {
        if (INSTANCE.settings != null) {
            // Persists false, so `isCampaignEnabled` keeps returning false across restarts.
            INSTANCE.savePreference(SETTING_CAMPAIGN_ENABLE, false);
        }
    }

    public static void showValidator(boolean show) {
        if (INSTANCE.settings != null) {
            // Stored under a literal key rather than one of the declared constants;
            // `shouldShowValidator` reads the same key with a default of false.
            INSTANCE.savePreference("com.norlenor.key_crash_test", show);
        }
    }

    public static boolean shouldShowValidator() {
        if (INSTANCE.settings != null) {
            return INSTANCE.settings.getBoolean("com.norlenor.key_crash_test", false);
        }

        return false;
    }

    /**
     * Saves the delay, then schedules an inexact repeating RTC_WAKEUP broadcast to
     * `FaSdkReceiver`. With a delay of 60000 ms, the first broadcast comes about 62 s from now and
     * then roughly every 62 s. Request code 0 with `FLAG_CANCEL_CURRENT` replaces any earlier
     * pending intent for the same intent.
     */
    public static void saveRequestDelay(long delay) {
        if (INSTANCE.settings == null) {
            return;
        }

        int flag = PendingIntent.FLAG_CANCEL_CURRENT;
        // `FLAG_IMMUTABLE` is added on API 23 and up; Android requires a mutability flag from API
        // 31.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }

        INSTANCE.savePreference(KEY_LAST_DELAY, delay);

        Intent i = new Intent(INSTANCE.context, FaSdkReceiver.class);
        i.setAction("com.dorbevex.android.send");
        AlarmManager alarmMgr = (AlarmManager) INSTANCE.context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarmIntent = PendingIntent.getBroadcast(INSTANCE.context, 0, i,flag);
        long start = TimeUtils.getCurrentTimeMillis() + delay + 2000;

        // Without an alarm service, the delay is still saved but no alarm is set.
        if (alarmMgr == null) {
            return;
        }

        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP, start, delay + 2000, alarmIntent);
    }

    public static void saveLastTimeDelay(long lastTime) {
        if (INSTANCE.settings != null) {
            INSTANCE.savePreference(KEY_LAST_TIME, lastTime);
        }
    }

    /**
     * Returns false without a store, and true when no delay was saved (0). When a delay exists but
     * no last time does, it records now and returns false, which starts the clock. Otherwise true
     * once the elapsed time exceeds the delay. The last time is not updated here, so callers must
     * call `saveLastTimeDelay` themselves.
     */
    public static boolean shouldRequest() {
        if (INSTANCE.settings == null) {
            return false;
        }

        long delay = INSTANCE.settings.getLong(KEY_LAST_DELAY, 0);

        if (delay == 0) {
            return true;
        }

        long lastTime = INSTANCE.settings.getLong(KEY_LAST_TIME, 0);

        if (lastTime == 0) {
            saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
            return false;
        }

        // `abs` also treats a clock moved backwards as elapsed time; with delay 60000, last
        // 1000000 and now 1070000, 70000 > 60000 gives true.
        return Math.abs(TimeUtils.getCurrentTimeMillis() - lastTime) > delay;
    }

    /**
     * Set country code.
     *
     * @param context the context used to load the settings when not yet initialized
     * @param code the country code, which looks like 'FR'
     * @return true if the country code was saved
     */
    public boolean setCountryCode(Context context, String code) {
        // Before init, loads the store straight from the given context so the code can be saved;
        // after init, the context argument is ignored.
        if (!INSTANCE.init) {
            INSTANCE.settings = getSettings(context);
        }

        String countryCode = getCountryCode();
        // Saves when the new code differs from the current one, including a non-null code
        // replacing null or null replacing a code. A null code removes the key. Equal codes, or
        // both null, return false.
        if ((countryCode == null && code != null) || (countryCode != null && !countryCode.equals(code)) ) {
            INSTANCE.countryCode = code;
            INSTANCE.savePreference(SETTING_COUNTRY_CODE, code);
            return true;
        }

        return false;
    }

    /**
     * Needs the store. While no code exists, the null cache makes each call read the store again.
     */
    public static String getCountryCode() {
        if (INSTANCE.countryCode == null) {
            INSTANCE.countryCode = INSTANCE.settings.getString(SETTING_COUNTRY_CODE, null);
        }

        return INSTANCE.countryCode;
    }

    public static String getCampaignData(String campaignName, String key) {
        if (INSTANCE.settings == null) {
            return null;
        }

        // The key is the campaign name directly followed by the key, with no prefix or separator.
        return INSTANCE.settings.getString(campaignName + key, null);
    }

    public static void setCampaignData(String campaignName, String key, String value) {
        if (INSTANCE.settings == null) {
            return;
        }

        // Passing null to `putString` removes the entry.
        INSTANCE.settings.edit().putString(campaignName + key, value).apply();
    }

    public static String getSharedData(String key) {
        if (INSTANCE.settings == null) {
            return null;
        }

        // Prefixed with `KEY_SHARED_DATA_PREFIX` to keep shared entries apart from other keys.
        return INSTANCE.settings.getString(KEY_SHARED_DATA_PREFIX + key, null);
    }

    public static void setSharedData(String key, String value) {
        if (INSTANCE.settings == null) {
            return;
        }

        INSTANCE.settings.edit().putString(KEY_SHARED_DATA_PREFIX + key, value).apply();
    }

    public static boolean isApiKeyOk() {
        if (INSTANCE.settings == null) {
            return false;
        }

        // Defaults to INVALID, so this is true only after `setApiKeyStatus(OK)` has been saved.
        return INSTANCE.settings.getInt(KEY_API_ID_STATUS, ApiKeyStatus.INVALID.ordinal()) == ApiKeyStatus.OK.ordinal();
    }

    public static void setApiKeyStatus(ApiKeyStatus status) {
        if (INSTANCE.settings == null) {
            return;
        }

        INSTANCE.savePreference(KEY_API_ID_STATUS, status.ordinal());
    }

    public static ApiKeyStatus getApiKeyStatus() {
        if (INSTANCE.settings == null) {
            return ApiKeyStatus.INVALID;
        }

        // Maps the stored ordinal back through `values()`.
        int status = INSTANCE.settings.getInt(KEY_API_ID_STATUS, ApiKeyStatus.INVALID.ordinal());
        return ApiKeyStatus.values()[status];
    }

    public static void updateNotificationSettingsAuthorization() {
        if (INSTANCE.context == null) {
            return;
        }

        // Stored as the strings "true" or "false" under the shared-data prefix.
        setSharedData(
            KEY_APP_NOTIFICATION_AUTHORIZATION,
            NotificationsUtils.isNotificationEnabled(INSTANCE.context) ? Boolean.TRUE.toString() : Boolean.FALSE.toString()
        );
    }

    public interface ConfigurationChangeListener {
        void onCanCollectLocationLogsChanged(boolean newCanCollectLocationLogs);
    }

    /**
     * Checks first that `HmsInstanceId` is on the classpath, then calls the static `fromContext`
     * by reflection with a null receiver and reads "client/app_id". A missing class or method, or
     * a failed invoke, is logged and returns null; other runtime exceptions propagate.
     */
    public static String getHmsAppId() {
        try {
            Class.forName("com.huawei.hms.aaid.HmsInstanceId");
            Class<?> agConnectServicesConfigClass = Class.forName("com.huawei.agconnect.config.AGConnectServicesConfig");
            Method fromContextMethod = agConnectServicesConfigClass.getDeclaredMethod("fromContext", Context.class);

            AGConnectServicesConfig config = (AGConnectServicesConfig) fromContextMethod.invoke(null, INSTANCE.context);
            return config.getString("client/app_id");
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.i("Huawei Mobile Services are not implemented: push messages will not work on HMS devices");
            return null;
        }
    }

    public static boolean isGooglePlayServicesAvailable() {
        // 0 is `ConnectionResult.SUCCESS`, so any other availability code counts as unavailable.
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(INSTANCE.context) == 0;
    }

    /**
     * Resolves the static factory by reflection so the app still runs without the Huawei location
     * library, returning null in that case.
     */
    public static FusedLocationProviderClient getHmsFusedLocationProviderClient() {
        try {
            Class<?> locationServicesClz = Class.forName("com.huawei.hms.location.LocationServices");
            Method getFusedLocationProviderClientMethod =
                locationServicesClz.getDeclaredMethod("getFusedLocationProviderClient", Context.class);

            return (FusedLocationProviderClient) getFusedLocationProviderClientMethod.invoke(null, INSTANCE.context);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.i("HMS Location Kit is not implemented: location features may not work on HMS devices");
            return null;
        }
    }

    /**
     * Same reflective lookup as the fused location client, but for the geofence service.
     */
    public static GeofenceService getHmsGeofenceService() {
        try {
            Class<?> locationServicesClz = Class.forName("com.huawei.hms.location.LocationServices");
            Method getGeofenceServiceMethod = locationServicesClz.getDeclaredMethod("getGeofenceService", Context.class);

            return (GeofenceService) getGeofenceServiceMethod.invoke(null, INSTANCE.context);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            logger.i("HMS Location Kit is not implemented: geofencing feature will not work on HMS devices");
            return null;
        }
    }

    private static final String CUSTOMER_ID = "customer_id";
}
