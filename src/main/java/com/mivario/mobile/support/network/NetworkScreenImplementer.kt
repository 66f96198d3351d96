/*
 * Starts the wrapper's network watching in onStart and stops it in onStop, after the base
 * callbacks run.
 */
package com.mivario.mobile.support.network

import android.view.View
import com.mivario.mobile.support.ext.Implementer
import com.mivario.mobile.support.ext.MainScreenActivityExtended

/**
 * Ties network watching to the start and stop callbacks.
 */
open class NetworkScreenImplementer(
    private val activity: MainScreenActivityExtended,
    private val view: View
) : Implementer<NoNetworkDialogWrapper> {
    /**
     * Lazy, but networkScreenImplementer touches it at once to run its configuration block.
     */
    override val target: NoNetworkDialogWrapper by lazy {
        NoNetworkDialogWrapper.createInstance(activity, view)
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
