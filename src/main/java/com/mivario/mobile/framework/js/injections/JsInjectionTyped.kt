/*
 * Selects its script for one fixed run phase when the URL fully matches the pattern. The text is
 * read from a delegate, or from a string wrapped in a static delegate. Equality and hash use the
 * script source, phase, pattern text and handler.
 */
package com.mivario.mobile.framework.js.injections

class JsInjectionTyped(
    private val scriptSource: ScriptSourceDelegate,
    private val type: JsInjection.RunType,
    private val urlPattern: Regex = Regex(".*"),
    override val resultHandler: (String, InjectionRunner) -> Unit = EmptyResultHandler,
) : JsInjection {
    constructor(
        script: String,
        type: JsInjection.RunType,
        urlPattern: Regex = Regex(".*"),
        resultHandler: (String, InjectionRunner) -> Unit = EmptyResultHandler,
    ) : this(
        StaticScriptSourceDelegate(script),
        type,
        urlPattern,
        resultHandler,
    )

    override fun shouldBeCalled(url: String, type: JsInjection.RunType) =
        type == this.type && urlPattern.matches(url)
    override val script: String
        get() = scriptSource.script

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as JsInjectionTyped

        if (scriptSource != other.scriptSource) return false
        if (type != other.type) return false
        // Patterns are compared by their source text, so two Regex objects with the same text but
        // different options count as equal.
        if (urlPattern.pattern != other.urlPattern.pattern) return false
        if (resultHandler != other.resultHandler) return false

        return true
    }

    override fun hashCode(): Int {
        var result = scriptSource.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + urlPattern.pattern.hashCode()
        result = 31 * result + resultHandler.hashCode()
        return result
    }
}
