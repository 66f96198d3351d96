/*
 * Declares captcha handling for a login WebView: entering credentials, skipping the captcha with
 * an encrypted UUID, and a form-response callback.
 */
package com.mivario.acceleraqa.login

import android.content.Context
import android.webkit.WebView
import com.mivario.acceleraqa.utils.SingletonHolder
import kotlinx.coroutines.flow.Flow

interface CaptchaManager {
    val coverageLoginFormJSInterface: CoverageLoginFormJSInterface
    fun enterCredentials(webView: WebView): Flow<Boolean>
    fun skipCaptcha(
        webView: WebView,
        encryptedUuid: String,
    )

    /**
     * Builds the shared instance from applicationContext, never an Activity.
     */
    companion object : SingletonHolder<CaptchaManager, Context>({ CaptchaManagerImpl(it.applicationContext) })
}
