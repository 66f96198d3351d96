/*
 * Holds a fixed script string and compares by that text, so two delegates built from equal strings
 * are equal and hash alike.
 */
package com.mivario.mobile.framework.js.injections

class StaticScriptSourceDelegate(override val script: String) : ScriptSourceDelegate {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is StaticScriptSourceDelegate) return false

        if (script != other.script) return false

        return true
    }

    override fun hashCode(): Int {
        return script.hashCode()
    }
}
