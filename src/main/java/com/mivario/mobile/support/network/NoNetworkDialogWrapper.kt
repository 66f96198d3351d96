/*
 * Declares the no-network controller: NetworkScreenImplementer pairs start and stop watching with
 * onStart and onStop, and the progress and reload delegates can be set in its configuration block.
 * createInstance returns NoNetworkDialogWrapperImpl.
 */
package com.mivario.mobile.support.network

import android.view.View
import com.mivario.mobile.framework.MainScreenActivity
import com.mivario.mobile.support.network.delegate.SectionProgressDelegate
import com.mivario.mobile.support.network.delegate.SectionReloadDelegate

interface NoNetworkDialogWrapper {
    fun startNetworkStateWatching()
    fun stopNetworkStateWatching()

    fun setSectionProgressDelegate(delegate: SectionProgressDelegate)
    fun setSectionReloadDelegate(delegate: SectionReloadDelegate)

    companion object {
        fun createInstance(mainScreenActivity: MainScreenActivity, customNoNetworkView: View): NoNetworkDialogWrapper =
            NoNetworkDialogWrapperImpl(mainScreenActivity, customNoNetworkView)
    }
}
