/*
 * Selects its script on every Continuous phase whose URL fully matches the pattern. The default
 * pattern accepts any URL, and results go to a handler that ignores them by default.
 */
package com.mivario.mobile.framework.js.injections

@Deprecated("Use JsInjectionByEvent instead")
class JsInjectionContinuous(
    override val script: String,
    private val urlPattern: Regex = Regex(".*"),
    private val result: (String, InjectionRunner) -> Unit = EmptyResultHandler,
) : JsInjection {

    override val resultHandler: (String, InjectionRunner) -> Unit
        get() = result

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean {
        return type == JsInjection.RunType.Continuous && urlPattern.matches(url)
    }
}
