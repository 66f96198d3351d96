package com.mivario.mobile.framework

import android.webkit.ValueCallback
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * A web view that records every script it is asked to run and answers it as the test's page would.
 */
@Implements(WebView::class)
class ScriptedWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script
        page(script)?.let { callback?.onReceiveValue(it) }
    }

    companion object {
        val scripts = mutableListOf<String>()
        var page: (String) -> String? = { null }

        fun reset() {
            scripts.clear()
            page = { null }
        }
    }
}
