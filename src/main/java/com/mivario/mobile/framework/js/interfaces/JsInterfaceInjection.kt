package com.mivario.mobile.framework.js.interfaces

/**
 * Base interface for all JS Interface injections.
 */
interface JsInterfaceInjection {

    /**
     * Every implementation must supply a name, because there is no default.
     */
    val name: String
}
