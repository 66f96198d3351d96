/*
 * Reads a cart count from the page and stores it in cartRepository.cartCount: script returns the
 * counter element's cleaned text and resultHandler parses it. shouldBeCalled permits only
 * Continuous runs between an End and the next Start. A flag held in the companion object, and so
 * shared by all instances, stops both running and result handling once set.
 */
package com.mivario.mobile.framework.js.injections

import app.core.internal.common.clean
import app.shared.framework.core.data.CartRepository

class CartCounterInjection(
    private val selector: String, private val cartRepository: CartRepository
) : JsInjection {
    interface WebSdkDetectionState {
        fun isWebSdkDetected(): Boolean
        fun setWebSdkDetected(detected: Boolean)
    }

    companion object WebSdkDetectionStateImpl : WebSdkDetectionState {
        private var isWebSdkDetected = false

        override fun isWebSdkDetected(): Boolean {
            return isWebSdkDetected
        }

        override fun setWebSdkDetected(detected: Boolean) {
            isWebSdkDetected = detected
        }
    }

    /**
     * A cleaned result of "3" sets the count to 3 and an empty one sets 0; any other text that
     * does not parse as an Int leaves the count unchanged.
     */
    override val resultHandler = handler@{ result: String, runner: InjectionRunner ->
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
    override val script: String =
        "var sel = document.querySelector('${selector.escapeSingleQuotes()}'); if (sel) { sel.innerHTML.replace(/(\\r\\n|\\n|\\r|\\(|\\)|<[^>]+>|^\\s+|\\s+\$)/gm, '') }"

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean {
        if (WebSdkDetectionStateImpl.isWebSdkDetected()) return false
        // Trace: Start sets false, Continuous is skipped, End sets true but returns false, and the
        // next Continuous runs.
        if (type == JsInjection.RunType.Start) shouldRun = false
        if (type == JsInjection.RunType.End) shouldRun = true
        return shouldRun && type == JsInjection.RunType.Continuous
    }
}
