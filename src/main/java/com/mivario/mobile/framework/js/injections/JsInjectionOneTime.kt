/*
 * Selects its script only for the Start phase or only for the End phase, as chosen by its own
 * Type, and only when the URL fully matches the pattern, which defaults to any URL.
 */
package com.mivario.mobile.framework.js.injections

@Deprecated("Use JsInjectionByEvent instead")
class JsInjectionOneTime(
    override val script: String,
    private val type: Type,
    private val urlPattern: Regex = Regex(".*"),
    override val resultHandler: (String, InjectionRunner) -> Unit = EmptyResultHandler,
) : JsInjection {

    enum class Type {
        Start,
        End
    }

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean {
        val typeAppliesToUrl =
            when (type) {
                JsInjection.RunType.Start -> this.type == Type.Start
                JsInjection.RunType.End -> this.type == Type.End
                else -> false
            }
        return typeAppliesToUrl && urlPattern.matches(url)
    }
}
