/*
 * Receives login-form response data as a string, named by default.
 */
package com.mivario.acceleraqa.login

interface CoverageLoginFormJSInterface {
    val name: String
        get() = "CoverageLoginFormJSInterface"
    fun coverageLoginFormResponse(data: String)
}
