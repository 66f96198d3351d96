/*
 * Default reload delegate that hands back the same shared BasicScripts check script for every
 * section index, ignoring it.
 */
package com.mivario.mobile.support.network.delegate.impl

import com.mivario.mobile.support.network.delegate.SectionReloadDelegate
import com.mivario.mobile.support.network.js.BasicScripts

class SectionReloadDelegateImpl: SectionReloadDelegate {

    override fun shouldOverrideSectionReloadScript(index: Int): String {
        return BasicScripts.searchAndroidErrorsScript
    }

}
