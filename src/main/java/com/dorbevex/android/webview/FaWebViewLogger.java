package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;

/**
 * Wrapper for the NorleNor SDK exposed to a WebView
 */
public class FaWebViewLogger {

    /**
     * Get the current user's id
     *
     * @return The current user's id, or <tt>null</tt> if none is set
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String getUserId() {
        // Returns null when no user id is set.
        return NorleNor.getUserId();
    }

    /**
     * Get the current device's id
     *
     * @return The current device's id
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String getDeviceId() {
        return NorleNor.getDeviceId();
    }

    /**
     * Set the current user's id
     *
     * @param userId The new user id
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void setUserId(String userId) {
        // This is the same call AttributeWebViewLogger.setUserId makes.
        NorleNor.setUserId(userId);
    }

    /**
     * Log an app event into the NorleNor SDK.
     *
     * @param category   A name uniquely identifying this {@link NorleNor.Event}.
     * @param parameters Any associated data with this event
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void logEvent(String category, String parameters) {
        // The parameters arrive as one string and are passed on unparsed, so their format is left
        // to the SDK.
        NorleNor.logEvent(category, parameters);
    }

    /**
     * Log an app event into the NorleNor SDK.
     *
     * @param category A name uniquely identifying this {@link NorleNor.Event}.
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void logEvent(String category) {
        // This overload logs the category with no parameters.
        NorleNor.logEvent(category);
    }

    /**
     * Log application errors in the NorleNor SDK.
     *
     * @param type          The type of error
     * @param jsonStackInfo Stack detail of the error
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void logError(String type, String jsonStackInfo) {
        NorleNor.logError(type, jsonStackInfo);
    }

    /**
     * Log application errors in the NorleNor SDK.
     *
     * @param jsonStackInfo Stack detail of the error
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void logError(String jsonStackInfo) {
        // This overload logs the stack info without an error type.
        NorleNor.logError(jsonStackInfo);
    }

    /**
     * Get the SDK's target platform
     *
     * @return The SDK's target platform
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String getSDKPlatform() {
        return NorleNor.getSDKPlatform();
    }

    /**
     * Get the SDK's version
     *
     * @return The SDK's version
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String getSDKVersion() {
        return NorleNor.getSDKVersion();
    }

    /**
     * Log the device's current location.
     *
     * @param latitude  The geographical latitude coordinate
     * @param longitude The geographical longitude coordinate
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public boolean logLocation(double latitude, double longitude) {
        // The SDK's boolean result is returned to the caller unchanged.
        return NorleNor.logLocation(latitude, longitude);
    }

    /**
     * Open this application's notification settings when notifications are disabled.
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void openNotificationSettingsIfNeeded() {
        NorleNor.openNotificationSettingsIfNeeded();
    }

    /**
     * Enable or disable analytics data collection.
     *
     * @param optIn true to opt-in for analytics data; false to opt-out
     */
    @JavascriptInterface
    public void setOptInAnalytics(boolean optIn) {
        NorleNor.setOptInAnalytics(optIn);
    }

    /**
     * Enable or disable push notifications.
     *
     * @param optIn true to opt-in for push notifications; false to opt-out.
     */
    @JavascriptInterface
    public void setOptInNotifications(boolean optIn) {
        NorleNor.setOptInNotifications(optIn);
    }

    /**
     * Checks if data collecting is enabled or disabled according to user.
     *
     * @return "true" if data collecting is allowed for this app; "false" otherwise.
     */
    @JavascriptInterface
    public String getOptInAnalytics() {
        // This returns the string "true" or "false", not a boolean. In JavaScript the non-empty
        // string "false" is truthy, so callers must compare with "true".
        return NorleNor.getOptInAnalytics() ? "true" : "false";
    }

    /**
     * Checks if push notifications are enabled or disabled according to user.
     *
     * @return "true" if push notifications are allowed for this app; "false" otherwise.
     */
    @JavascriptInterface
    public String getOptInNotifications() {
        // This is a string result like getOptInAnalytics, so callers compare with "true".
        return NorleNor.getOptInNotifications() ? "true" : "false";
    }

     /**
     * Get data stored via setData
     *
     * @param key Key to retrieve
     * @return data for key
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public String getData(String key) {
        // Shared data is not scoped by campaign, unlike CurrentCampaignWebViewLogger.getData, and
        // the key is not checked for null or empty.
        return Configuration.getSharedData(key);
    }

    /**
     * Set shared data provided by the webView.
     *
     * @param key Key to be set
     * @param data Data for key
     */
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void setData(String key, String data) {
        // Key and data are stored as given, with no null or empty checks and no initialization
        // check.
        Configuration.setSharedData(key, data);
    }

    /**
     * Check if the device is registered for push notifications
     *
     * @return "true" if the device is registered; "false" otherwise
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String isRegisteredForPushNotifications() {
        // This is a string result like the opt-in getters, so callers compare with "true".
        return NorleNor.isRegisteredForPushNotifications() ? "true" : "false";
    }

     /**
     * Request an in-app review to be displayed to the user.
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void requestInAppReview() {
        NorleNor.requestInAppReview();
    }

}
