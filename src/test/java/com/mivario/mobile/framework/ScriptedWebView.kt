package com.mivario.mobile.framework

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * A web view that records every script it is asked to run and answers it as the test's page would.
 */
@Implements(WebView::class)
class ScriptedWebView : ShadowWebView() {
    @RealObject
    private lateinit var view: WebView

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        evaluating = view
        page(script)?.let { callback?.onReceiveValue(it) }
    }

    @Implementation
    override fun loadUrl(url: String) {
        super.loadUrl(url)
        loads += view to url
    }

    companion object {
        val scripts = mutableListOf<String>()
        var page: (String) -> String? = { null }

        /**
         * The web view whose script the page is answering, and every URL each view was given.
         */
        var evaluating: WebView? = null
        val loads = mutableListOf<Pair<WebView, String>>()

        fun reset() {
            scripts.clear()
            page = { null }
            evaluating = null
            loads.clear()
        }
    }
}
