package com.mivario.acceleraqa

import android.app.Activity
import android.webkit.HttpAuthHandler
import timber.log.Timber

/**
 * Answers a page's HTTP basic authentication with the app's credentials, or cancels it without any.
 */
fun onAuthenticationRequest(handler: HttpAuthHandler, activity: Activity, host: String?, credentials: BasicAuthenticationCredentials?) {
    Timber.i("Authentication requested by $host in ${activity.localClassName}")
    if (credentials != null) {
        handler.proceed(credentials.username, credentials.password)
    } else {
        handler.cancel()
    }
}
