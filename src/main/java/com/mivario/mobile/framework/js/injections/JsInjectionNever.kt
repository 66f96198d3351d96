/*
 * Injection that is never selected: shouldBeCalled returns false for every input, and reading
 * script or resultHandler throws UnsupportedOperationException.
 */
package com.mivario.mobile.framework.js.injections

object JsInjectionNever : JsInjection {
    override fun shouldBeCalled(url: String, type: JsInjection.RunType) = false
    override val script: String
        get() = throw UnsupportedOperationException("Should have never been called!")
    override val resultHandler: (String, InjectionRunner) -> Unit
        get() = throw UnsupportedOperationException("Should have never been called!")
}
