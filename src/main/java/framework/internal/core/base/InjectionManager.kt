package framework.internal.core.base

import com.mivario.mobile.framework.experimental.ExperimentalFlags
import com.mivario.mobile.framework.js.injections.IInjectionTome
import com.mivario.mobile.framework.js.injections.JsInjection
import framework.internal.core.base.webview.bridge.HostBridgeListener

/**
 * Runs the tome's injections that apply to a page and phase, through its listener.
 */
class InjectionManager(private val tome: IInjectionTome) {
    var listener: HostBridgeListener? = null

    fun inject(url: String, runType: JsInjection.RunType) {
        if (!ExperimentalFlags.get().injectionsAreEnabled) return
        tome.getAll(url, runType).toList().forEach { listener?.onInjection(it) }
    }
}
