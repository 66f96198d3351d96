package com.mivario.mobile.framework.exported.controllers

import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection

/**
 * A controller for manipulating a simple browser. Provides methods to inject
 * code, control url loads and dismiss the browser dialog.
 */
interface BrowserDialogController
{
    /**
     * Close the browser
     */
    fun closeDialog()

    /**
     * Adds a list of interceptors to the currently open browser
     */
    fun addInterceptors(interceptors: List<RequestInterceptor>)

    /**
     * Runs a script once after the page finishes loading
     */
    fun runScriptOnce(injection: JsInjectionSingleShot)

    /**
     * Add a bunch of persistent scripts to inject into the page
     */
    fun addScripts(injections: List<JsInjection>)

    /**
     * Adds a bunch of new JavaScript interfaces to inject into the page
     */
    fun addJsInterfaces(interfaces: List<JsInterfaceInjection>)

    /**
     * Get the current url
     */
    val currentUrl: String
}
