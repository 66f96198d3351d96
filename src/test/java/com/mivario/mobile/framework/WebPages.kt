package com.mivario.mobile.framework

import android.net.Uri
import android.webkit.WebResourceRequest
import app.shared.framework.core.section.web.impl.WebSectionControllerImpl
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/*
 * Page events for a section's web view, driven through the clients the code installed: the shadow
 * web view loads nothing itself.
 */

fun webView(controller: WebSectionController): CustomizableWebView = (controller as WebSectionControllerImpl).webView

fun shadow(controller: WebSectionController): ShadowWebView = shadowOf(webView(controller))

fun started(controller: WebSectionController, url: String = controller.currentUrl!!) {
    val webView = webView(controller)
    shadowOf(webView).webViewClient.onPageStarted(webView, url, null)
}

/**
 * The page at the section's current URL loads to the end.
 */
fun loaded(controller: WebSectionController, url: String = controller.currentUrl!!) {
    val webView = webView(controller)
    started(controller, url)
    shadowOf(webView).webChromeClient!!.onProgressChanged(webView, 100)
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
}

fun request(url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders(): Map<String, String> = headers
}
