/*
 * Routes a popup's URL-override decisions to its parent view's bridge.
 */
package com.mivario.mobile.framework.ui.webview

import android.webkit.WebResourceRequest

class ShouldOverrideUrlFunction(private val view: CustomizableWebView) : (WebResourceRequest) -> Boolean {
    override fun invoke(request: WebResourceRequest): Boolean {
        return view.bridge.overrideUrl(request)
    }
}
