/*
 * Maps page events to the progress bar and the browser listener. The bar shows when a page starts
 * and hides when it finishes or hits a network error.
 */
package framework.internal.web.core.browser.callbacks

import android.net.http.SslError
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import com.mivario.mobile.framework.exported.data.PageLoadingError
import com.mivario.mobile.framework.ui.browsers.InternalBrowser
import framework.internal.core.base.webview.bridge.PageStateListener

/**
 * Shows the browser's progress bar while a page loads and tells its listener.
 */
class InternalBrowserPageStateListener(private val browser: InternalBrowser) : PageStateListener {
    override fun onPageStarted(url: String) {
        browser.progressBar.visibility = View.VISIBLE
        browser.listener?.onStarted(url)
    }

    /**
     * Progress values are ignored.
     */
    override fun onPageProgress(url: String, progress: Int) = Unit

    override fun onPageFinished(url: String) {
        browser.progressBar.visibility = View.GONE
        browser.listener?.onFinished(url)
    }

    /**
     * Only the bar hides; the listener is not told of network errors.
     */
    override fun onPageNetworkError(error: PageLoadingError) {
        browser.progressBar.visibility = View.GONE
    }

    /**
     * Every HTTP auth request is cancelled, so no credentials are sent.
     */
    override fun onAuthRequest(handler: HttpAuthHandler, host: String?, realm: String?) = handler.cancel()

    override fun onHttpError(errorResponse: WebResourceResponse) = Unit

    /**
     * Every certificate error is cancelled, so the page does not load past it.
     */
    override fun onPageSslError(error: SslError, handler: SslErrorHandler) = handler.cancel()
}
