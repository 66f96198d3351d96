/*
 * Keeps the user's website credentials, as a per-process singleton backed by a private
 * SharedPreferences file. The jsInjection script runs after each page load and hooks the login
 * form's submit to put the email and password into sessionStorage. On the next page load it
 * returns and clears them, and the Kotlin callback saves them and marks login possible.
 * checkIfLoginPossible sets the flag from what earlier sessions stored.
 */
package com.mivario.acceleraqa.login

import android.content.Context
import com.mivario.acceleraqa.utils.SingletonHolder
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionTyped
import org.json.JSONException
import org.json.JSONObject
import timber.log.Timber

/**
 * The user's website credentials, taken from the login form they submit. A login is possible when
 * both are kept.
 */
class AppCredentialsManager private constructor(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Read from preferences on each access, so it reflects the latest save.
     */
    val email: String?
        get() = preferences.getString(KEY_EMAIL, null)
    val password: String?
        get() = preferences.getString(KEY_PASSWORD, null)

    /**
     * Starts false in each process until checkIfLoginPossible or a captured submit sets it.
     */
    var isLoginPossible = false
        private set

    /**
     * Runs at start: half a pair of credentials is dropped.
     */
    fun checkIfLoginPossible() {
        isLoginPossible = !email.isNullOrEmpty() && !password.isNullOrEmpty()
        if (!isLoginPossible) {
            // clear wipes the whole file, including whichever half was present.
            preferences.edit().clear().apply()
        }
    }

    /**
     * On each loaded page, listens to the login form and keeps the credentials submitted on the
     * page before.
     */
    fun jsInjection(): JsInjection = JsInjectionTyped(CAPTURE_SCRIPT, JsInjection.RunType.End) { result, _ ->
        try {
            // The script's value arrives as JSON text; wrapping it as {"value":...} decodes that
            // string, which is then parsed. With no submit the page returns '', the value becomes
            // "", and JSONObject("") throws into the catch.
            val submitted = JSONObject(JSONObject("{\"value\":$result}").optString("value"))
            preferences.edit()
                .putString(KEY_EMAIL, submitted.getString("email"))
                .putString(KEY_PASSWORD, submitted.getString("password"))
                .apply()
            // Set only after the save; a missing email or password key throws before this line.
            isLoginPossible = true
        } catch (e: JSONException) {
            Timber.d("No credentials submitted")
        }
    }

    companion object : SingletonHolder<AppCredentialsManager, Context>(::AppCredentialsManager) {
        private const val PREFERENCES = "AppCredentialsManager"
        private const val KEY_EMAIL = "email"
        private const val KEY_PASSWORD = "password"
        /**
         * The faCredentials mark keeps a second submit listener off a form that the script sees
         * again on the same page. sessionStorage outlives the navigation the submit triggers, and
         * removing the item means each submit is read once.
         */
        private const val CAPTURE_SCRIPT = """(function () {
    var email = document.querySelector("$LOGIN_FORM_EMAIL_SELECTOR");
    var password = document.querySelector("$LOGIN_FORM_PASSWORD_SELECTOR");
    if (email && password && email.form && !email.form.faCredentials) {
        email.form.faCredentials = true;
        email.form.addEventListener('submit', function () {
            sessionStorage.setItem('fa.credentials', JSON.stringify({ email: email.value, password: password.value }));
        });
    }
    var submitted = sessionStorage.getItem('fa.credentials');
    sessionStorage.removeItem('fa.credentials');
    return submitted || '';
})()"""
    }
}
