/*
 * Every callback has an empty open body, so a subclass overrides only the events it needs and
 * ignores the rest.
 */
package com.mivario.mobile.framework.section.listeners

import android.net.http.SslError
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import com.mivario.mobile.framework.exported.data.PageLoadingError

/**
 * Listeners for events that happen in a web section.
 *
 * See: [WebSectionController.addListener]
 */

abstract class WebSectionListener {
    open fun onUrlRequested(url: String) {}
    open fun onFinished(url: String) {}
    open fun onStarted(url: String) {}
    /**
     * The default body does nothing with the handler it receives.
     */
    open fun onPageSslError(error: SslError, handler: SslErrorHandler) {}
    open fun onHttpError(errorResponse: WebResourceResponse) {}
    open fun onPageLoadError(error: PageLoadingError) {}
    open fun onLoadedEnoughToShow(url: String) {}
    /**
     * Reports progress as an Int together with the URL it belongs to.
     */
    open fun onProgressChanged(url: String, progress: Int) {}
    /**
     * Host and realm are nullable, so an override must handle either being absent.
     */
    open fun onAuthRequest(handler: HttpAuthHandler, host: String?, realm: String?) {}
}
