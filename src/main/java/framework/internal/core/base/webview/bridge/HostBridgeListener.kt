package framework.internal.core.base.webview.bridge

import com.mivario.mobile.framework.js.injections.JsInjection

/**
 * Evaluates the injections the manager picks in the bridge's web view.
 */
class HostBridgeListener(private val bridge: WebViewBridge) {
    fun onInjection(injection: JsInjection) {
        bridge.host.evaluateScript(injection.script, injection.resultHandler)
    }
}
