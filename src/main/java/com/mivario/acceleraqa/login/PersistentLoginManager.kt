package com.mivario.acceleraqa.login

import androidx.lifecycle.lifecycleScope
import com.mivario.acceleraqa.BasicAuthenticationCredentials
import com.mivario.acceleraqa.MainActivity
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.controllers.GeneralViewsController
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import timber.log.Timber

/**
 * Attribute-substring selectors match any element whose id contains this text.
 */
const val LOGIN_FORM_EMAIL_SELECTOR = "[id*='login-form-email']"
const val LOGIN_FORM_PASSWORD_SELECTOR = "[id*='login-form-password']"

/**
 * Logs the user in again with the kept credentials when the website asks for a login: the UUID of
 * the safe login request, RSA-encrypted, lets the site skip its captcha, then the credentials are
 * submitted. The loading dialog covers the screen meanwhile.
 */
class PersistentLoginManager(
    private val activity: MainActivity,
    private val basicAuthentication: BasicAuthenticationCredentials?,
) {
    val loginListener: LoginEventListener = object : LoginEventListener() {
        override fun onLoginRequired() = login()

        override fun onReLoginRequired() = login()
    }

    private fun login() {
        if (!AppCredentialsManager.getInstance(activity).isLoginPossible) return
        val views = GeneralViewsController.getInstance()
        val webView = (views.loginSection ?: views.sections?.firstOrNull())?.webView ?: return
        val captchaManager = CaptchaManager.getInstance(activity)
        activity.showProgressDialog()
        activity.lifecycleScope.launch {
            val uuid = runCatching { UUIDManagerImpl(activity, basicAuthentication).getUUID(webView)?.first() }.getOrNull()
            uuid?.let { EncryptionManagerImpl(activity).encryptData(it) }?.let { captchaManager.skipCaptcha(webView, it) }
            val loggedIn = withTimeoutOrNull(LOGIN_TIMEOUT_MS) { captchaManager.enterCredentials(webView).first() }
            Timber.i("Persistent login: $loggedIn")
            activity.dismissProgressDialog()
        }
    }

    private companion object {
        const val LOGIN_TIMEOUT_MS = 30_000L
    }
}
