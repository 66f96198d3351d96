/*
 * Exposes NorleNor event logging, device and SDK queries, notification settings and user
 * attributes to JavaScript in a WebView, under the name given to the constructor. Each annotated
 * method passes its arguments on to NorleNor or NorleNor.UserAttributes. Values are converted only
 * where the bridge needs it: epoch-millisecond longs become Date, booleans are returned as
 * "true"/"false" strings, a gender of 0 becomes null, and an event detail is turned into a map
 * when it parses from JSON. The class keeps no state of its own, so calls can come in any order.
 */
package com.mivario.acceleraqa.js

import android.webkit.JavascriptInterface
import com.mivario.acceleraqa.utils.jsonToMap
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.norlenor.NorleNor
import java.util.Date
import timber.log.Timber

class NorleNorWebviewLoggerInterface(
    override val name: String,
) : JsInterfaceInjection {
    @JavascriptInterface
    fun currentPlatform(): String {
        return "Android"
    }

    @JavascriptInterface
    fun getUserId(): String? {
        return NorleNor.getUserId()
    }

    fun setUserId(userId: String?) {
        NorleNor.setUserId(userId)
    }

    @JavascriptInterface
    fun getDeviceId(): String {
        return NorleNor.getDeviceId()
    }

    @JavascriptInterface
    fun logEvent(name: String?, detail: String?) {
        val detailsMap = detail?.jsonToMap()
        Timber.i("logEvent $name; detail = $detail; detailsMap = $detailsMap;")
        // When detail is null the safe call leaves detailsMap null. A null or empty map sends the
        // raw detail string instead, so a null detail is logged as logEvent(name, null).
        if (detailsMap.isNullOrEmpty()) {
            NorleNor.logEvent(name, detail)
        } else {
            NorleNor.logEvent(name, detailsMap)
        }
    }

    @JavascriptInterface
    fun logEvent(name: String?) {
        NorleNor.logEvent(name)
    }

    @JavascriptInterface
    fun logError(name: String?, detail: String?) {
        NorleNor.logError(name, detail)
    }

    @JavascriptInterface
    fun logError(name: String?) {
        NorleNor.logError(name)
    }

    @JavascriptInterface
    fun getSDKPlatform(): String {
        return NorleNor.getSDKPlatform()
    }

    @JavascriptInterface
    fun getSDKVersion(): String {
        return NorleNor.getSDKVersion()
    }

    @JavascriptInterface
    fun logLocation(latitude: Double, longitude: Double): Boolean {
        return NorleNor.logLocation(latitude, longitude)
    }

    @JavascriptInterface
    fun openNotificationSettingsEventually() {
        NorleNor.openNotificationSettingsIfNeeded()
    }

    @JavascriptInterface
    fun setOptInNotifications(state: Boolean) {
        NorleNor.setOptInNotifications(state)
    }

    @JavascriptInterface
    fun getOptInNotifications(): String {
        // Returns a string rather than a Boolean, so page scripts get "true" or "false" and must
        // compare text.
        return if (NorleNor.getOptInNotifications()) "true" else "false"
    }

    @JavascriptInterface
    fun isRegisteredForPushNotifications(): String {
        return if (NorleNor.isRegisteredForPushNotifications()) "true" else "false"
    }

    @JavascriptInterface
    fun setFirstName(name: String?) {
        NorleNor.UserAttributes.setFirstName(name)
    }

    @JavascriptInterface
    fun setLastName(lastName: String?) {
        NorleNor.UserAttributes.setLastName(lastName)
    }

    @JavascriptInterface
    fun setEmail(email: String?) {
        NorleNor.UserAttributes.setEmail(email)
    }

    @JavascriptInterface
    fun setDateOfBirth(date: Long) {
        // date is read as milliseconds since the epoch, which is what Date(Long) expects, such as
        // the value of a script's Date.getTime().
        NorleNor.UserAttributes.setDateOfBirth(Date(date))
    }

    @JavascriptInterface
    fun setGender(gender: Int?) {
        // A gender of 0 is sent as null, and the cast selects the nullable setGender overload. Any
        // other value, including null, is passed through unchanged.
        if (gender == 0) {
            NorleNor.UserAttributes.setGender(null as Int?)
        } else {
            NorleNor.UserAttributes.setGender(gender)
        }
    }

    /**
     * Same 0-to-null rule for a primitive int. Int? and Int compile to different JVM parameter
     * types, so both overloads can exist.
     */
    @JavascriptInterface
    fun setGender(gender: Int) {
        if (gender == 0) {
            NorleNor.UserAttributes.setGender(null as Int?)
        } else {
            NorleNor.UserAttributes.setGender(gender)
        }
    }

    @JavascriptInterface
    fun setCountry(country: String?) {
        NorleNor.UserAttributes.setCountry(country)
    }

    @JavascriptInterface
    fun setCity(city: String?) {
        NorleNor.UserAttributes.setCity(city)
    }

    @JavascriptInterface
    fun setRegion(region: String?) {
        NorleNor.UserAttributes.setRegion(region)
    }

    @JavascriptInterface
    fun setProfilePictureUrl(url: String?) {
        NorleNor.UserAttributes.setProfilePictureUrl(url)
    }

    /**
     * The setNumber overloads differ only in taking a primitive or boxed Int, Long or Double, and
     * each forwards to the matching NorleNor overload.
     */
    @JavascriptInterface
    fun setNumber(key: String?, value: Int) {
        NorleNor.UserAttributes.setNumber(key, value)
    }

    @JavascriptInterface
    fun setNumber(key: String?, value: Int?) {
        NorleNor.UserAttributes.setNumber(key, value)
    }

    @JavascriptInterface
    fun setNumber(key: String?, value: Double?) {
        NorleNor.UserAttributes.setNumber(key, value)
    }

    @JavascriptInterface
    fun setNumber(key: String?, value: Long?) {
        NorleNor.UserAttributes.setNumber(key, value)
    }

    @JavascriptInterface
    fun setNumber(key: String?, value: Long) {
        NorleNor.UserAttributes.setNumber(key, value)
    }

    @JavascriptInterface
    fun setNumber(key: String?, value: Double) {
        NorleNor.UserAttributes.setNumber(key, value)
    }

    /**
     * setDateTime and setDate both take epoch milliseconds and differ only in which NorleNor
     * setter receives the Date.
     */
    @JavascriptInterface
    fun setDateTime(key: String?, date: Long) {
        NorleNor.UserAttributes.setDateTime(key, Date(date))
    }

    @JavascriptInterface
    fun setDate(key: String?, date: Long) {
        NorleNor.UserAttributes.setDate(key, Date(date))
    }

    @JavascriptInterface
    fun clear(key: String?) {
        NorleNor.UserAttributes.clear(key)
    }

    @JavascriptInterface
    fun setString(key: String?, value: String?) {
        NorleNor.UserAttributes.setString(key, value)
    }

    @JavascriptInterface
    fun setBoolean(key: String?, value: Boolean) {
        NorleNor.UserAttributes.setBoolean(key, value)
    }

    @JavascriptInterface
    fun addToSet(key: String?, item: String?) {
        // key!! throws NullPointerException when the script passes a null key. removeFromSet below
        // does the same, while clearSet passes null on.
        NorleNor.UserAttributes.addToSet(key!!, item)
    }

    @JavascriptInterface
    fun removeFromSet(key: String?, item: String?) {
        NorleNor.UserAttributes.removeFromSet(key!!, item)
    }

    @JavascriptInterface
    fun clearSet(key: String?) {
        NorleNor.UserAttributes.clearSet(key)
    }
}
