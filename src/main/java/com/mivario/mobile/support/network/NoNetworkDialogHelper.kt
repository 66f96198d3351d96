/*
 * Declares showing, hiding and a visibility check for the no-network dialog; the factory returns
 * NoNetworkDialogHelperImpl.
 */
package com.mivario.mobile.support.network

import android.view.View
import com.mivario.mobile.framework.MainScreenActivity

interface NoNetworkDialogHelper {
    val isDialogVisible: Boolean

    fun showDialog()
    fun hideDialog()

    companion object {
        fun createInstance(mainScreenActivity: MainScreenActivity, dialogView: View): NoNetworkDialogHelper {
            return NoNetworkDialogHelperImpl(mainScreenActivity, dialogView)
        }
    }
}
