package com.mivario.mobile.support.network

import android.view.View
import com.mivario.mobile.framework.MainScreenActivity
import com.mivario.mobile.support.ext.Implementer
import com.mivario.mobile.support.ext.MainScreenActivityExtended

/**
 * Ties network watching to the start and stop callbacks. The activity must also be a
 * MainScreenActivity, or creating the target throws.
 */
open class NetworkScreenImplementer(
    private val activity: MainScreenActivityExtended,
    private val view: View
) : Implementer<NoNetworkDialogWrapper> {
    /**
     * Lazy, so the wrapper is built on first access only.
     */
    override val target: NoNetworkDialogWrapper by lazy {
        NoNetworkDialogWrapper.Companion.createInstance(activity as MainScreenActivity, view)
    }

    override fun onStart() {
        super.onStart()
        target.startNetworkStateWatching()
    }

    override fun onStop() {
        super.onStop()
        target.stopNetworkStateWatching()
    }
}
