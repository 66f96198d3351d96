/*
 * Receives a web view's page lifecycle and error events; each implementation decides how to show
 * them.
 */
package framework.internal.core.base.webview.bridge

import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import com.mivario.mobile.framework.exported.data.PageLoadingError

interface PageStateListener {
    fun onPageStarted(url: String)
    fun onPageProgress(url: String, progress: Int)
    fun onPageFinished(url: String)
    fun onPageNetworkError(error: PageLoadingError)
    /**
     * The handler must be answered with proceed or cancel. Host and realm may be null.
     */
    fun onAuthRequest(handler: HttpAuthHandler, host: String?, realm: String?)
    fun onHttpError(errorResponse: WebResourceResponse)
    fun onPageSslError(error: SslError, handler: SslErrorHandler)
}
