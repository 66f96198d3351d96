/*
 * Holds optional collaborators that are set after construction. While a collaborator is null, its
 * entry point does nothing or falls back to a default.
 */
package framework.internal.core.base.webview.bridge

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import com.mivario.mobile.framework.js.injections.IInjectionTome
import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import framework.internal.core.base.InjectionManager
import framework.internal.core.base.handlers.InterceptorTome

/**
 * Where a web view's page events, requests and URL decisions meet its injections, interceptors and
 * listeners.
 */
class WebViewBridge(val host: BridgeHost) {

    /**
     * Supplied by the owning view, so the bridge and HostBridgeListener can read the URL and
     * evaluate scripts without holding the web view.
     */
    interface BridgeHost {
        fun getCurrentUrl(): String?
        fun evaluateScript(script: String, resultHandler: (String, InjectionRunner) -> Unit)
    }

    var interceptors: InterceptorTome? = null
    var injectionTome: IInjectionTome? = null
    var injectionManager: InjectionManager? = null
    var newWindowHandler: ((String, CustomizableWebView) -> Unit)? = null
    var pageStateListener: PageStateListener? = null
    var shouldOverrideUrl: ((WebResourceRequest) -> Boolean)? = null

    /**
     * End injections run before the listener hears that the page finished.
     */
    fun onPageFinished(url: String) {
        // With no manager set, no End injections run, but the listener is still told.
        injectionManager?.inject(url, JsInjection.RunType.End)
        pageStateListener?.onPageFinished(url)
    }

    /**
     * Null when no tome is set, the same result as when no interceptor answers.
     */
    fun interceptRequest(request: WebResourceRequest): WebResourceResponse? = interceptors?.intercept(request)

    /**
     * False when no handler is set, so the URL is not overridden.
     */
    fun overrideUrl(request: WebResourceRequest): Boolean = shouldOverrideUrl?.invoke(request) ?: false
}
