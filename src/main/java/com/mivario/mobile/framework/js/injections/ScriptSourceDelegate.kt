/*
 * Source of script text that injections read whenever their script is requested.
 */
package com.mivario.mobile.framework.js.injections

interface ScriptSourceDelegate {
    val script: String
}
