/*
 * Returns an IInjectionTome for a section index, and offers drop.
 */
package com.mivario.mobile.framework.js.injections

interface IInjectionLibrary {
    fun getSectionTome(sectionIndex: Int): IInjectionTome

    fun drop()
}
