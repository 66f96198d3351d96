/*
 * Default progress delegate that returns -1 for every section index, whatever the input.
 */
package com.mivario.mobile.support.network.delegate.impl

import com.mivario.mobile.support.network.delegate.SectionProgressDelegate

class SectionProgressDelegateImpl: SectionProgressDelegate {

    override fun shouldOverrideSectionProgressToShow(index: Int): Int {
        return -1
    }

}
