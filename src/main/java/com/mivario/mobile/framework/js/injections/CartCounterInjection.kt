package com.mivario.mobile.framework.js.injections

import app.core.internal.common.clean
import app.core.internal.common.data.CartRepository

class CartCounterInjection(
    private val selector: String, private val cartRepository: CartRepository
) : JsInjection {
    interface WebSdkDetectionState {
        fun isWebSdkDetected(): Boolean
        fun setWebSdkDetected(detected: Boolean)
    }

    /**
     * The detection flag lives in the companion and is shared by every instance; once it is set,
     * all instances stop running and ignore results.
     */
    companion object WebSdkDetectionStateImpl : WebSdkDetectionState {
        private var isWebSdkDetected = false

        override fun isWebSdkDetected(): Boolean {
            return isWebSdkDetected
        }

        override fun setWebSdkDetected(detected: Boolean) {
            isWebSdkDetected = detected
        }
    }

    override fun getResultHandler() = handler@{ result: String, runner: InjectionRunner ->
        if (!WebSdkDetectionStateImpl.isWebSdkDetected()) {
            if (result.clean().isInt()) {
                cartRepository.cartCount = result.clean().toInt()
            } else if (result.clean().isEmpty()) {
                cartRepository.cartCount = 0
            }
        }
    }

    private var shouldRun = true

    // Reads the counter element's text without line breaks, parentheses, tags and surrounding whitespace
    override fun getScript(): String =
        "var sel = document.querySelector('${selector.escapeSingleQuotes()}'); if (sel) { sel.innerHTML.replace(/(\\r\\n|\\n|\\r|\\(|\\)|<[^>]+>|^\\s+|\\s+\$)/gm, '') }"

    /**
     * A Start pass pauses the script until an End pass re-enables it. It runs only on Continuous
     * passes.
     */
    override fun shouldBeCalled(url: String, type: RunType): Boolean {
        if (WebSdkDetectionStateImpl.isWebSdkDetected()) return false
        if (type == RunType.Start) shouldRun = false
        if (type == RunType.End) shouldRun = true
        return shouldRun && type == RunType.Continuous
    }
}
