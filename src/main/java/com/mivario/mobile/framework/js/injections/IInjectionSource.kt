/*
 * Supplies the injections to run for a page URL and run type.
 */
package com.mivario.mobile.framework.js.injections

interface IInjectionSource {
    fun getAll(url: String, runType: JsInjection.RunType): List<JsInjection>
}
