/*
 * Routes the WebView's HTML page requests for the app host through the pinned OkHttp client and
 * hands the result back as a WebResourceResponse. A request is taken over only if its host
 * matches, its Accept header mentions html, its URL does not end in .js and no excluded fragment
 * occurs in its path. Any failure is turned into a short error body instead of being thrown.
 */
package com.mivario.acceleraqa.pinning

import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.mivario.acceleraqa.BasicAuthenticationCredentials
import com.mivario.acceleraqa.BuildConfig
import com.mivario.acceleraqa.MainActivity
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.norlenor.NorleNor
import java.io.ByteArrayInputStream
import java.net.URL
import okhttp3.OkHttpClient
import okhttp3.Request
import timber.log.Timber

class PinningRequestInterceptor(
    private val mainActivity: MainActivity,
    basicAuthenticationCredentials: BasicAuthenticationCredentials?,
    private val httpClient: OkHttpClient = PinningConfig(
        mainActivity, basicAuthenticationCredentials
    ).createSecureOkHttpClient()
) : RequestInterceptor {

    /**
     * This is read once at construction, so later configuration changes do not reach an existing
     * interceptor.
     */
    private val mPinningRequestData: PinningRequestData? = getPinningDeactivateConfig()

    private val host: String by lazy {
        mainActivity.mHost
    }

    override fun intercept(request: WebResourceRequest): WebResourceResponse? {
        // The host comparison ignores case, and a URL with no host is compared as an empty string.
        if ((request.url.host ?: "").equals(host, true) &&
            request.isHtml() &&
            !request.isJs()
        ) {
            // With excludeList ["/login"], the path /account/login/step is left alone, while a
            // null path is intercepted.
            if (mPinningRequestData == null || !mPinningRequestData.contains(request.url.path)) {
                return try {
                    val url = URL(request.url.toString())
                    val requestBuilder = Request.Builder().url(url)

                    // Forward the WebView cookies and the original request headers
                    val cookie = CookieManager.getInstance().getCookie(url.toString())
                    cookie?.let {
                        requestBuilder.addHeader("cookie", it)
                    }
                    // Headers are added after the cookie, so a Cookie header already in
                    // requestHeaders is sent as a second value.
                    for (header in request.requestHeaders) {
                        requestBuilder.addHeader(header.key, header.value)
                    }
                    val okHttpRequest: Request = requestBuilder.build()

                    // Get response
                    val okHttpResponse = httpClient.newCall(okHttpRequest).execute()

                    // A response without Content-Type throws here and gets the error body below.
                    val contentType =
                        okHttpResponse.header(HEADER_CONTENT_TYPE) ?: throw RuntimeException()
                    val inputStream = okHttpResponse.body?.byteStream()
                    val mimeType = ContentTypeParser.getMimeType(contentType)
                    val charset = ContentTypeParser.getCharset(contentType)

                    WebResourceResponse(mimeType, charset, inputStream).also {
                        // toMap keeps only the last value for each name, so two Set-Cookie headers
                        // end up as just the second one.
                        if (okHttpResponse.headers.toMap().isNotEmpty()) {
                            it.responseHeaders = okHttpResponse.headers.toMap()
                        }
                    }.also {
                        Timber.i("intercept ${request.url}")
                    }
                } catch (throwable: Throwable) {
                    Timber.e(throwable)
                    NorleNor.logError(
                        "requestError",
                        throwable.stackTraceToString()
                    )
                    // Only the store flavor hides the stack trace from the page.
                    val message = if (BuildConfig.FLAVOR == "store") {
                        "Something is wrong, please try again later."
                    } else {
                        "Something is wrong, please try again later.\n" +
                                throwable.stackTraceToString()
                    }
                    // Any failure reaches this point, including a pin mismatch or a timeout, and
                    // the page receives this text.
                    WebResourceResponse(
                        "application/json",
                        "utf-8",
                        ByteArrayInputStream(
                            message.toByteArray()
                        )
                    )
                }
            }
        }
        // Every request not taken over gets null.
        return null
    }

    private fun WebResourceRequest.isHtml(): Boolean {
        // This matches any Accept value containing html, such as text/html or
        // application/xhtml+xml. The match is case-sensitive, and a missing header gives false.
        return this.requestHeaders["Accept"]?.contains(Regex("html")) ?: false
    }

    private fun WebResourceRequest.isJs(): Boolean {
        return this.url.toString().endsWith(".js")
    }

    companion object {
        const val HEADER_CONTENT_TYPE: String = "Content-Type"
    }
}
