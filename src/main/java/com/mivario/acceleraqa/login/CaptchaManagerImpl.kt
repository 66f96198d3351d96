/*
 * Drives the website login inside a WebView through scripts. skipCaptcha appends a hidden
 * captchaBypass input holding the encrypted UUID to the login form. enterCredentials exposes the
 * JS interface, fills the form from AppCredentialsManager and submits it. Then it returns the flow
 * on which the page's answers arrive as booleans. The flow is hot, so only collectors active when
 * the page answers receive the result.
 */
package com.mivario.acceleraqa.login

import android.content.Context
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONObject

/**
 * Logs in through the website's login form: the encrypted UUID goes into the form so the site
 * skips its captcha, then the kept credentials are filled in and submitted. The page answers
 * through the CoverageLoginFormJSInterface object with {"success": true|false}.
 */
internal class CaptchaManagerImpl(private val context: Context) : CaptchaManager {
    /**
     * No replay and one buffer slot with drop-oldest: tryEmit never fails or suspends, a slow
     * collector keeps only the newest answer, and a late collector misses it.
     */
    private val responses = MutableSharedFlow<Boolean>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    override val coverageLoginFormJSInterface: CoverageLoginFormJSInterface = object : CoverageLoginFormJSInterface, JsInterfaceInjection {
        override val name: String
            get() = "CoverageLoginFormJSInterface"

        @JavascriptInterface
        override fun coverageLoginFormResponse(data: String) {
            // Called on a WebView thread, not the main one, where the non-suspending tryEmit fits;
            // a missing "success" counts as false, and data that is not JSON throws JSONException
            // here.
            responses.tryEmit(JSONObject(data).optBoolean("success"))
        }
    }

    override fun enterCredentials(webView: WebView): Flow<Boolean> {
        val credentials = AppCredentialsManager.getInstance(context)
        // Added on every call; WebView shows an interface added this way to page script from the
        // next page load on, such as the one the submit starts.
        webView.addJavascriptInterface(coverageLoginFormJSInterface, coverageLoginFormJSInterface.name)
        webView.evaluateJavascript(
            "(function () { var email = document.querySelector(\"$LOGIN_FORM_EMAIL_SELECTOR\");" +
                " var password = document.querySelector(\"$LOGIN_FORM_PASSWORD_SELECTOR\");" +
                " if (!email || !password) return false;" +
                " email.value = ${JSONObject.quote(credentials.email.orEmpty())};" +
                " password.value = ${JSONObject.quote(credentials.password.orEmpty())};" +
                " email.form.submit(); return true; })()",
            null,
        )
        // The same flow is returned on every call; the answer comes once the submitted page
        // reports through the interface.
        return responses
    }

    override fun skipCaptcha(webView: WebView, encryptedUuid: String) {
        // Does nothing when the page has no email field; the script's result is not read, as the
        // callback is null.
        webView.evaluateJavascript(
            "(function () { var email = document.querySelector(\"$LOGIN_FORM_EMAIL_SELECTOR\"); if (!email) return;" +
                " var token = document.createElement('input'); token.type = 'hidden'; token.name = 'captchaBypass';" +
                " token.value = ${JSONObject.quote(encryptedUuid)}; email.form.appendChild(token); })()",
            null,
        )
    }
}
