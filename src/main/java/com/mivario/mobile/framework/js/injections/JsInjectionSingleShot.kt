/*
 * Selects its script until its result has been handled once. The wrapped handler sets wasCalled,
 * and from then on shouldBeCalled returns false for every URL and phase. The script text comes
 * from a delegate, or from a plain string wrapped in a static delegate.
 */
package com.mivario.mobile.framework.js.injections

class JsInjectionSingleShot(
    private val scriptSource: ScriptSourceDelegate,
    private val handler: (String, InjectionRunner) -> Unit = EmptyResultHandler,
) : JsInjection {

    constructor(
        script: String,
        result: (String, InjectionRunner) -> Unit = EmptyResultHandler,
    ) : this(StaticScriptSourceDelegate(script), result)

    override val script: String
        get() = scriptSource.script
    override val resultHandler: (String, InjectionRunner) -> Unit
        get() {
            // A new wrapper is built on each read, so the flag flips only when a returned handler
            // is invoked, not when it is fetched.
            return { output, runner ->
                wasCalled = true
                handler.invoke(output, runner)
            }
        }
    private var wasCalled: Boolean = false

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean {
        return !wasCalled
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JsInjectionSingleShot

        if (scriptSource != other.scriptSource) return false
        if (handler != other.handler) return false
        if (wasCalled != other.wasCalled) return false

        return true
    }

    override fun hashCode(): Int {
        var result = scriptSource.hashCode()
        result = 31 * result + handler.hashCode()
        result = 31 * result + wasCalled.hashCode()
        return result
    }
}
