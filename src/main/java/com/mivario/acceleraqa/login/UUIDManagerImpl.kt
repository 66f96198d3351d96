/*
 * Reads a request URL from configuration and, once the given WebView's login page is ready,
 * fetches a JSON body from that URL and emits its "UUID" field. Readiness comes from a JavaScript
 * check that is retried until it returns true, and only then does the blocking GET run on the IO
 * dispatcher, sending the WebView's cookies and optional basic credentials. Both stages retry with
 * growing delays, and a failure in either one re-runs the whole chain.
 */
package com.mivario.acceleraqa.login

import android.content.Context
import android.webkit.CookieManager
import android.webkit.WebView
import com.mivario.acceleraqa.BasicAuthenticationCredentials
import com.mivario.acceleraqa.utils.MainActivityManager
import com.mivario.mobile.framework.exported.controllers.ConfigController
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.retryWhen
import kotlinx.coroutines.flow.transformLatest
import okhttp3.Credentials
import org.json.JSONObject
import timber.log.Timber
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

internal class UUIDManagerImpl(
    private val context: Context,
    private val basicAuthenticationCredentials: BasicAuthenticationCredentials?,
    private val mainActivityManager: MainActivityManager =
        MainActivityManager.getInstance(context),
) {

    /**
     * Returns null when getUrl finds no current activity or no configured value; otherwise the
     * single URL waits for a true readiness value before it is mapped to the response body.
     */
    fun getUUID(webView: WebView): Flow<String>? = getUrl()?.let { url: String ->
        flowOf(url).transformLatest { emitAll(isWebViewReady(webView).map { url }) }
            .map { getUUID(it) }
            .flowOn(Dispatchers.IO)
            .onEach { Timber.i("getUUID $it") }
            .map { JSONObject(it).optString("UUID") }
            .onEach { Timber.i("uuid $it") }
            .retryWhen { cause, attempt ->
                Timber.e(cause, "getUUID")
                // attempt starts at 0, so the delays are 0, 1, 2, 3 and 4 seconds: five retries,
                // six tries in all, then the error reaches the collector.
                if (attempt < 5) {
                    delay(attempt * 1000)
                    true
                } else {
                    false
                }
            }
    }

    // Emits true once the page is loaded and the login email and password fields exist; retried until then.
    fun isWebViewReady(webView: WebView): Flow<Boolean> =
        callbackFlow {
            // The callback receives the script result JSON-encoded, for example "\"true\"", which
            // is why the quotes are stripped below; trySend is skipped if the channel has already
            // closed.
            webView.evaluateJavascript("var ready = false; if (document.readyState == 'complete' && document.querySelector(\"[id*='login-form-email']\") && document.querySelector(\"[id*='login-form-password']\")) {ready = true;} ready;") {
                if (isClosedForSend.not()) {
                    trySend(it)
                }
            }
            // Keeps the channel open after the single result, so this flow does not complete on
            // its own and stays active until its collector cancels it.
            awaitClose { }
        }.flowOn(Dispatchers.Main)
            .onEach { Timber.i("isWebViewReady raw $it") }
            .map { it.replace("\"", "").equals("true", ignoreCase = true); }
            .onEach { Timber.i("isWebViewReady $it") }
            .onEach { if (it.not()) throw RuntimeException() }
            .retryWhen { cause, attempt ->
                if (attempt >= 20) {
                    // Reached after 20 retries with delays of 0 to 1900 ms in 100 ms steps; the
                    // exception then propagates to getUUID's retry.
                    dismissProgressDialog()
                    false
                } else {
                    delay(attempt * 100)
                    Timber.i("isWebViewReady retry")
                    true
                }
            }

    /**
     * A blocking call that runs on Dispatchers.IO through the caller's flowOn; a non-200 response
     * yields "{}", which the caller turns into an empty UUID rather than an error.
     */
    private fun getUUID(url: String): String {
        var urlConnection: HttpURLConnection? = null
        return try {
            urlConnection = (URL(url).openConnection() as HttpURLConnection)

            urlConnection.requestMethod = "GET"
            basicAuthenticationCredentials?.let {
                urlConnection.setRequestProperty(
                    "Authorization",
                    Credentials.basic(basicAuthenticationCredentials.username, basicAuthenticationCredentials.password),
                )
            }
            // Sends the cookies that the WebView's CookieManager holds for this URL, so the
            // request carries the page's session.
            urlConnection.setRequestProperty(
                "cookie",
                CookieManager.getInstance().getCookie(url),
            )
            urlConnection.useCaches = true
            urlConnection.readTimeout = 10000
            urlConnection.connectTimeout = 10000
            if (urlConnection.responseCode == HttpURLConnection.HTTP_OK) {
                urlConnection.inputStream.bufferedReader().use(BufferedReader::readText)
            } else {
                "{}"
            }
        } finally {
            // Disconnects on both success and exception, and runCatching keeps a disconnect
            // failure from replacing the result or the original error.
            runCatching { urlConnection?.disconnect() }
        }
    }

    private fun getUrl(): String? {
        return if (mainActivityManager.getCurrentActivity() != null) {
            // This is the configuration key, not the URL; the URL is the string value stored under
            // it.
            val url = "safe_login_request"
            ConfigController.get().getConfigurationCustomValue(url)?.asString
        } else {
            null
        }
    }

    private fun dismissProgressDialog() =
        mainActivityManager.getCurrentActivity()?.dismissProgressDialog()
}
