/*
 * Declares one hook that executes a single-shot JavaScript injection.
 */
package com.mivario.mobile.framework.js.injections

interface InjectionRunner {
    fun run(injection: JsInjectionSingleShot)
}
