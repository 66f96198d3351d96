/*
 * Hosts a CustomizableWebView inside a FrameLayout inflated with a progress bar. A caller must
 * call loadPage first, because webView is lateinit. loadPage may swap in a preloaded WebView in
 * place of the inflated one and then wires close, page-state and URL-override callbacks that all
 * point back to this browser. It also hands over this browser's own injection and interceptor
 * stores before loading the URL. After that, run evaluates single-shot scripts and addInterfaces
 * registers JS interfaces on the same view.
 */
package com.mivario.mobile.framework.ui.browsers

import framework.internal.core.base.handlers.DefaultInterceptorTome
import framework.internal.core.base.handlers.InterceptorTome
import framework.internal.web.core.browser.callbacks.InternalBrowserCloseWindowDelegate
import framework.internal.web.core.browser.callbacks.InternalBrowserPageStateListener
import framework.internal.web.core.browser.callbacks.InternalBrowserUrlOverrideHandler
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.mivario.mobile.framework.R
import com.mivario.mobile.framework.js.injections.IInjectionTome
import com.mivario.mobile.framework.js.injections.InjectionLibrary
import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.ui.webview.CustomizableWebView

/**
 * Custom view representing an internal browser for URLs. Wraps a [CustomizableWebView],
 * manages its lifecycle and injects custom JS interfaces & injections into it.
 *
 * @see CustomizableWebView
 */
class InternalBrowser : FrameLayout, InjectionRunner {

    /**
     * Each browser owns its own store, which is handed to the web view during loadPage.
     */
    internal val injectionTome: IInjectionTome = InjectionLibrary.InjectionTome()
    internal val interceptors: InterceptorTome = DefaultInterceptorTome()

    /**
     * All three constructors inflate the same layout into this view and resolve progressBar, which
     * is a val with no initializer and so must be set in every constructor.
     */
    constructor(context: Context, attrs: AttributeSet, defStyle: Int)
            : super(context, attrs, defStyle) {

        inflate(context, R.layout.separate_activity_browser, this)
        progressBar = findViewById(R.id.pb_progress_bar)
    }

    constructor(context: Context, attrs: AttributeSet)
            : super(context, attrs) {

        inflate(context, R.layout.separate_activity_browser, this)
        progressBar = findViewById(R.id.pb_progress_bar)
    }

    constructor(context: Context)
            : super(context) {

        inflate(context, R.layout.separate_activity_browser, this)
        progressBar = findViewById(R.id.pb_progress_bar)
    }

    internal val progressBar: View

    /**
     * Reading currentUrl or calling goBackIfPossible, run or addInterfaces before loadPage throws
     * UninitializedPropertyAccessException.
     */
    lateinit var webView: CustomizableWebView

    fun loadPage(preloadedView: WebView?, url: String, userAgent: String) {
        // A preloaded view replaces the inflated one. It gets match_parent size and the
        // R.id.webView id so the lookup below finds it. That lookup is typed as
        // CustomizableWebView, so the preloaded view must be one.
        if(preloadedView != null) {
            removeView(findViewById(R.id.webView))
            addView(preloadedView)
            preloadedView.layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            preloadedView.id = R.id.webView
        }
        webView = findViewById(R.id.webView)
        webView.settings.userAgentString = userAgent
        webView.setCustomCloseWindowDelegate(InternalBrowserCloseWindowDelegate(this))
        webView.setCustomPageStateListener(InternalBrowserPageStateListener(this))
        webView.setCustomShouldOverrideUrl(InternalBrowserUrlOverrideHandler(this))
        // The stores are assigned before loadUrl so they are already in place for the first page
        // load.
        webView.injectionTome = injectionTome
        webView.interceptors = interceptors
        webView.loadUrl(url)
    }

    internal interface InternalBrowserListener {
        fun onCloseWindow()
        fun onStarted(url: String)
        fun onFinished(url: String)
    }

    internal var listener: InternalBrowserListener? = null

    val currentUrl: String?
        get() = webView.url

    /**
     * Returns true only when a back step was taken. The return inside run exits this method
     * because run is inline.
     */
    fun goBackIfPossible(): Boolean {
        webView.run {
            if (this.canGoBack()) {
                this.goBack()
                return true
            }
        }
        return false
    }

    /**
     * The web view is destroyed on every detach from the window.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        webView.destroy()
    }

    /**
     * The script runs asynchronously. The result string and this browser, as the runner, go to the
     * injection's handler, so the handler can run further injections through the same browser.
     */
    override fun run(injection: JsInjectionSingleShot) {
        webView.evaluateJavascript(injection.script) {
            injection.resultHandler(it, this)
        }
    }

    /**
     * Adds the interfaces to the current web view in list order.
     */
    fun addInterfaces(interfaces: List<JsInterfaceInjection>) {
        interfaces.forEach {
            webView.addJsInterface(it)
        }
    }
}
