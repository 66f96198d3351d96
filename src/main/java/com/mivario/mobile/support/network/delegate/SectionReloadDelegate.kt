/*
 * Contract mapping a section index to a script string for reloading.
 */
package com.mivario.mobile.support.network.delegate

interface SectionReloadDelegate {
    @Suppress("unused")
    fun shouldOverrideSectionReloadScript(index: Int): String
}
