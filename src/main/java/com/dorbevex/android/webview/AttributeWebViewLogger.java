package com.dorbevex.android.webview;

import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;

import java.util.Date;

/**
 * Wrapper for the NorleNor SDK exposed to a WebView
 */
public class AttributeWebViewLogger {

    /**
     * Set the current user's first name
     *
     * @param firstName The new first name, or <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setFirstName(String firstName) {
        // The name is forwarded exactly as received, so a null from the page reaches the SDK as
        // null and, per the doc above, clears the value.
        NorleNor.UserAttributes.setFirstName(firstName);
    }

    /**
     * Set the current user's last name
     *
     * @param lastName The new last name, or <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setLastName(String lastName) {
        NorleNor.UserAttributes.setLastName(lastName);
    }

    /**
     * Set the current user's email
     *
     * @param email The new email, or <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setEmail(String email) {
        NorleNor.UserAttributes.setEmail(email);
    }

    /**
     * Set the current user's birthdate
     *
     * @param dateOfBirth The new birthdate (in milliseconds)
     */
    @JavascriptInterface
    public void __setDateOfBirth(long dateOfBirth) {
        // The value is read as milliseconds since the Unix epoch in UTC, the same unit
        // JavaScript's Date.getTime() returns; for example 0 becomes 1970-01-01T00:00:00Z.
        final Date date = new Date(dateOfBirth);
        NorleNor.UserAttributes.setDateOfBirth(date);
    }

    /**
     * Set the user gender
     *
     * @param gender An <tt>int</tt> corresponding to a gender: 0: unknown, 1: male, 2: female, 3: other/not stated. Use <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setGender(Integer gender) {
        // Only 0 is translated: "unknown" clears the gender just like null does, while 1, 2, 3 and
        // any other value pass through unchanged.
        if (gender != null && gender == 0) {
            // The cast makes this call resolve to the Integer overload of setGender.
            NorleNor.UserAttributes.setGender((Integer) null);
        } else {
            NorleNor.UserAttributes.setGender(gender);
        }
    }

    /**
     * Set the user gender
     *
     * @param gender An <tt>int</tt> corresponding to a gender: 0: unknown, 1: male, 2: female, 3: other/not stated.
     */
    @JavascriptInterface
    public void setGender(int gender) {
        // Keep this mapping the same as the Integer overload, so 0 clears the gender whichever
        // overload is called.
        if (gender == 0) {
            NorleNor.UserAttributes.setGender((Integer) null);
        } else {
            NorleNor.UserAttributes.setGender(gender);
        }
    }

    /**
     * Set the user country
     *
     * @param country The country, or <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setCountry(String country) {
        NorleNor.UserAttributes.setCountry(country);
    }

    /**
     * Set the user city
     *
     * @param city The city, or <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setCity(String city) {
        NorleNor.UserAttributes.setCity(city);
    }

    /**
     * Set the user region
     *
     * @param region The region, or <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setRegion(String region) {
        NorleNor.UserAttributes.setRegion(region);
    }

    /**
     * Set the current user's profile picture url
     *
     * @param profilePictureUrl The new profile picture url, or <tt>null</tt> to clear it
     */
    @JavascriptInterface
    public void setProfilePictureUrl(String profilePictureUrl) {
        NorleNor.UserAttributes.setProfilePictureUrl(profilePictureUrl);
    }

    /**
     * Set a user integer attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value
     */
    @JavascriptInterface
    public void __setNumber(String key, int value) {
        // The primitive overloads cannot carry null. Only the boxed Integer, Long and Double
        // overloads can pass null through to delete the attribute.
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set a user integer attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value, or <tt>null</tt> to delete
     */
    @JavascriptInterface
    public void __setNumber(String key, Integer value) {
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set a user double attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value, or <tt>null</tt> to delete
     */
    @JavascriptInterface
    public void __setNumber(String key, Double value) {
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set a user long attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value, or <tt>null</tt> to delete
     */
    @JavascriptInterface
    public void __setNumber(String key, Long value) {
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set a user long attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value
     */
    @JavascriptInterface
    public void __setNumber(String key, long value) {
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set a user double attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value
     */
    @JavascriptInterface
    public void __setNumber(String key, double value) {
        NorleNor.UserAttributes.setNumber(key, value);
    }

    /**
     * Set a user date/time attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value (in milliseconds)
     */
    @JavascriptInterface
    public void __setDateTime(String key, long value) {
        // This uses the same millisecond conversion as the date of birth; for example 86400000
        // becomes 1970-01-02T00:00:00Z.
        final Date date = new Date(value);
        NorleNor.UserAttributes.setDateTime(key, date);
    }

    /**
     * Set a user date attribute
     *
     * @param key   The attribute's key
     * @param value The attribute date's in milliseconds
     */
    @JavascriptInterface
    public void __setDate(String key, long value) {
        // The milliseconds go unchanged into the Date, so any time-of-day part in the value is
        // still present when it reaches setDate.
        final Date date = new Date(value);
        NorleNor.UserAttributes.setDate(key, date);
    }

    /**
     * Clear a user attribute
     *
     * @param key The attribute's key
     */
    @JavascriptInterface
    public void clear(String key) {
        NorleNor.UserAttributes.clear(key);
    }

    /**
     * Set a user string attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value, or <tt>null</tt> to delete
     */
    @JavascriptInterface
    public void setString(String key, String value) {
        NorleNor.UserAttributes.setString(key, value);
    }

    /**
     * Set a user boolean attribute
     *
     * @param key   The attribute's key
     * @param value The attribute's value
     */
    @JavascriptInterface
    public void __setBoolean(String key, boolean value) {
        NorleNor.UserAttributes.setBoolean(key, value);
    }

    /* Set the current user's id */
    @JavascriptInterface
    public void setUserId(String userId) {
        // The id is set on NorleNor itself rather than on UserAttributes, which is the same
        // call FaWebViewLogger.setUserId makes.
        NorleNor.setUserId(userId);
    }

    /**
     * Add a string value to the specified string set attribute
     *
     * @param key The attribute's key
     * @param value The value to insert in the string set
     */
    @JavascriptInterface public void addToSet(String key, String value) {
        // Neither key nor value is checked here. Null or empty strings reach the SDK as given.
        NorleNor.UserAttributes.addToSet(key, value);
    }

    /**
     * Remove a string value from the specified string set attribute
     *
     * @param key The attribute's key
     * @param value The value to remove from the string set
     */
    @JavascriptInterface public void removeFromSet(String key, String value) {
        NorleNor.UserAttributes.removeFromSet(key, value);
    }

    /**
     * Clear the content of the specified string set attribute
     *
     * @param key The attribute's key
     */
    @JavascriptInterface public void clearSet(String key) {
        NorleNor.UserAttributes.clearSet(key);
    }

}
