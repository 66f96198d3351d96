/*
 * Collects injection sources and JS interfaces. As an injection source itself, it answers getAll
 * by joining each registered source's injections in registration order.
 */
package app.shared.framework.core.data

import com.mivario.mobile.framework.js.injections.IInjectionSource
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection

/**
 * The injection sources and JS interfaces that every web view of the screen gets.
 */
class InjectionRegistry : IInjectionSource {
    private val sources = mutableListOf<IInjectionSource>()
    private val interfaces = mutableListOf<JsInterfaceInjection>()

    /**
     * Returns a copy, so callers cannot change the registry's own list.
     */
    val jsInterfaces: List<JsInterfaceInjection>
        get() = interfaces.toList()

    fun register(source: IInjectionSource) {
        sources.add(source)
    }

    fun addAll(jsInterfaces: List<JsInterfaceInjection>) {
        interfaces.addAll(jsInterfaces)
    }

    override fun getAll(url: String, runType: JsInjection.RunType): List<JsInjection> =
        sources.flatMap { it.getAll(url, runType) }

    /**
     * Empties both lists, so a later getAll returns nothing until sources are registered again.
     */
    fun drop() {
        sources.clear()
        interfaces.clear()
    }
}
