/*
 * Lets a popup load silently until it starts a page other than about:blank. It then passes the
 * popup and that URL once to the parent's new-window handler and releases the parent's hold on it.
 * Every other page event is ignored.
 */
package com.mivario.mobile.framework.ui.webview

import framework.internal.core.base.webview.bridge.PageStateListener
import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import com.mivario.mobile.framework.exported.data.PageLoadingError
import timber.log.Timber

// Hands the popup window to the new-window handler once it starts loading a real page
class HiddenWindowPageListener(private val webView: CustomizableWebView) : PageStateListener {

    /**
     * Ensures the handoff happens only once, even when later pages start.
     */
    private var handled = false
    override fun onPageStarted(url: String) {
        Timber.d("URL is $url")
        if (!handled && url != "about:blank") {
            val hiddenWebView = webView.hiddenWebView!!
            webView.bridge.newWindowHandler?.invoke(url, hiddenWebView)
            webView.hiddenWebView = null
            handled = true
        }
    }

    override fun onPageProgress(url: String, progress: Int) {}
    override fun onPageFinished(url: String) {}
    override fun onPageNetworkError(error: PageLoadingError) {}
    override fun onAuthRequest(handler: HttpAuthHandler, host: String?, realm: String?) {}
    override fun onHttpError(errorResponse: WebResourceResponse) {}
    override fun onPageSslError(error: SslError, handler: SslErrorHandler) {}
}
