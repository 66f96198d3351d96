/*
 * Tests whether a string parses as an Int, catching any exception.
 */
package com.mivario.mobile.framework.js.injections

internal fun String.isInt() = try {
    this.toInt(); true
} catch (e: Exception) {
    false
}
