package com.mivario.mobile.framework.exported.views.web

import app.shared.framework.core.AppUtils
import framework.internal.core.base.handlers.DefaultInterceptorTome
import framework.internal.core.base.webview.bridge.PageStateListener
import android.content.Context
import android.net.http.SslError
import android.view.View
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import android.webkit.WebView
import com.mivario.mobile.framework.exported.data.PageLoadingError
import com.mivario.mobile.framework.exported.delegates.CustomViewDelegate
import com.mivario.mobile.framework.exported.delegates.SectionJsDialogsDelegate
import com.mivario.mobile.framework.exported.delegates.SectionUrlDelegate
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.InjectionLibrary
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import com.mivario.mobile.framework.ui.webview.CustomizableWebView

/**
 * An embeddable browser controller that allows some more modification of it before the user
 * gets direct access to it.
 */
@Suppress("unused")
class WebViewWrapper(context: Context) {
    private val webView: CustomizableWebView = CustomizableWebView(context)
    /**
     * The tomes are kept as fields so that later addInjection and addInterceptor calls add to the
     * same objects handed to the WebView in init.
     */
    private val injectionTome: InjectionLibrary.InjectionTome = InjectionLibrary.InjectionTome()
    private val interceptorTome = DefaultInterceptorTome()
    /**
     * While null, every URL is allowed to load; see the fallback in init.
     */
    private var urlDelegate: SectionUrlDelegate? = null

    private var newWindowDelegate: ((String, WebView) -> Unit)? = null

    /**
     * Duplicates are allowed; a listener added twice is notified twice per event.
     */
    private val listeners = mutableListOf<WebSectionListener>()

    init {
        webView.injectionTome = injectionTome
        webView.interceptors = interceptorTome
        // Each page-state callback is fanned out to every registered listener, so a listener added
        // at any time receives events from then on.
        webView.setCustomPageStateListener(object : PageStateListener {
            // Every listener receives the same handler instance. More than one of them may try to
            // proceed or cancel the request.
            override fun onAuthRequest(
                handler: HttpAuthHandler,
                host: String?,
                realm: String?
            ) = AppUtils.forEachListener(listeners) { it.onAuthRequest(handler, host, realm) }

            override fun onPageFinished(url: String) = AppUtils.forEachListener(listeners) { it.onFinished(url) }

            // Network failures reach listeners as onPageLoadError, carrying only the coarse
            // PageLoadingError reason.
            override fun onPageNetworkError(error: PageLoadingError) =
                AppUtils.forEachListener(listeners) { it.onPageLoadError(error) }

            override fun onPageProgress(url: String, progress: Int) =
                AppUtils.forEachListener(listeners) { it.onProgressChanged(url, progress) }

            // As with auth, the one SslErrorHandler is shared by all listeners.
            override fun onPageSslError(
                error: SslError,
                handler: SslErrorHandler
            ) = AppUtils.forEachListener(listeners) { it.onPageSslError(error, handler) }

            override fun onPageStarted(url: String)=
                AppUtils.forEachListener(listeners) { it.onStarted(url) }

            override fun onHttpError(errorResponse: WebResourceResponse) =
                AppUtils.forEachListener(listeners) { it.onHttpError(errorResponse) }
        })


        // With no delegate set, this yields false and the WebView loads the URL; true from the
        // delegate aborts the load.
        webView.setCustomShouldOverrideUrl {
            urlDelegate?.shouldOverrideUrl(it.url.toString()) ?: false
        }

        // While no delegate is set, invoke on null does nothing, so new-window requests are
        // dropped.
        webView.setCustomNewWindowListener {
                url, initialWebView -> newWindowDelegate?.invoke(url, initialWebView)
        }

    }

    /**
     * Adds a JS code injection that will be run when the page is loaded.
     *
     * @param injection injection underlying job
     */
    fun addInjection(injection: JsInjection) {
        injectionTome.add(injection)
    }

    /**
     * Interceptors process requests before they are sent to the network, able to override a request
     *
     * @param interceptor may modify requests before they are made
     */
    fun addInterceptor(interceptor: RequestInterceptor) {
        interceptorTome.add(interceptor)
    }

    /**
     * Allows an interface implementation to be injected into JavaScript`window` object.
     * Use [@JavascriptInterface][android.webkit.JavascriptInterface] annotation when
     * declaring methods you want accessible from JS's side.
     *
     * @param jsInterface interface object that should be injected into a `Window` object
     * and should be accessible by that name from within the browser
     */
    fun addInterface(jsInterface: JsInterfaceInjection) {
        webView.addJsInterface(jsInterface)
    }

    /**
     * Adds a listener for navigation events (when page finishes, when page starts).
     *
     * @param listener listener to be added to a list
     */
     fun addListener(listener: WebSectionListener) {
        // Listeners are notified in the order they were added.
        listeners.add(listener)
    }

    /**
     * Checks if it is possible for the embedded WebView to go back a page.
     *
     * @return return `true` if the WebView can go back
     */
    fun canGoBack(): Boolean = webView.canGoBack()

    /**
     * Returns a URL that is currently loaded.
     */
    val currentUrl: String?
        get() = webView.url

    /**
     * Provides a view of this Web site that can be added for displaying.
     */
    val view: View
        get() = webView

    /**
     * Tells the embedded browser to go back.
     */
    fun goBack() {
        webView.goBack()
    }

    /**
     * Show whether current browser view is currently at the top of the page.
     *
     * @return `true` if current position is at top of the page
     */
     val isAtTop: Boolean
        get() = webView.scrollY <= 0

    /**
     * Instructs embedded WebView to load the page at the specified URL.
     * @param url URL to load in embedded browser view
     */
    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    /**
     * Reloads the underlying web page inside WebView
     */
    fun refresh() {
        webView.reload()
    }

    /**
     * Removes a specified listener so it would no longer be triggered on events.
     * @param listener listener to remove from a list
     */
    fun removeListener(listener: WebSectionListener) {
        // Removes only the first occurrence; removing a listener that was never added does
        // nothing.
        listeners.remove(listener)
    }

    /**
     * Executes view-specific JavaScript in the context of a currently loaded page inside the
     * [android.webkit.WebView] browser.
     *
     * @param injection an injection object with JavaScript that must be run
     */
    fun runInjection(injection: JsInjectionSingleShot) {
        // Runs once against the page loaded right now, unlike addInjection, which applies on page
        // load. The outcome goes to the injection's resultHandler.
        webView.bridge.host.evaluateScript(injection.script, injection.resultHandler)
    }

    /**
     * Scrolls the contents of the embedded WebView to the top of the page.
     *
     * @param animated  should the scroll be animated or not
     */
    fun scrollToTop(animated: Boolean) {
        AppUtils.scrollToTop(webView, animated)
    }

    /**
     * Changes whether the pull-to-refresh gesture is allowed for this view or not
     *
     * @param isAllowed whether the action must be allowed or forbidden
     */
    fun setAllowPullToRefresh(isAllowed: Boolean) {
        webView.allowPullToRefresh = isAllowed
    }

    /**
     * Allows to provide a custom handling code for showing and hiding custom views.
     *
     * @param delegate controller for the custom view (callback for whether it was closed)
     */
    fun setCustomViewDelegate(delegate: CustomViewDelegate?) {
        webView.setCustomViewDelegate(delegate)
    }

    /**
     * Allows to set a custom handler for the JavaScript dialogs (window alerts, etc).
     *
     * @param delegate delegate that will be called when Section receives a JS dialog
     */
    fun setJsDialogDelegate(delegate: SectionJsDialogsDelegate) {
        webView.jsDialogDelegate = delegate
    }

    /**
     * Prepends particular prefix to the start of the embedded WebView's user agent.
     *
     * @param prefix preferred prefix used for a user-agent
     */
    fun setUserAgentPrefix(prefix: String) {
        webView.setUserAgentPrefix(prefix)
    }

    /**
     * Appends particular suffix to the end of the embedded WebView's user agent.
     *
     * @param suffix preferred suffix used for a user-agent
     */
    fun setUserAgentSuffix(suffix: String) {
        webView.setUserAgentSuffix(suffix)
    }

    /**
     * Allows to set a custom callback that will be triggered before loading a URL in a Section.
     *
     * @param delegate delegate that will process urls that are being loaded...
     */
    fun setUserUrlDelegate(delegate: SectionUrlDelegate?) {
        // Passing null clears the delegate, so all URLs load again.
        urlDelegate = delegate
    }
}
