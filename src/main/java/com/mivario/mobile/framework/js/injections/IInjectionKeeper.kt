/*
 * Holds a changeable set of JsInjection objects: add, remove, list or clear.
 */
package com.mivario.mobile.framework.js.injections

interface IInjectionKeeper {
    fun add(injection: JsInjection)

    fun remove(injection: JsInjection)

    fun addAll(injections: List<JsInjection>)

    fun getAll(): List<JsInjection>

    fun clear()
}
