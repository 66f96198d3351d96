/*
 * Shows a no-connection dialog while the network is down and reloads the web sections once it
 * comes back. An inner listener registered with NetworkController shows the dialog on
 * NO_CONNECTION. On any other status it acts only if the dialog is visible, launching a coroutine
 * that handles every section controller concurrently. Two replaceable delegates, read at
 * processing time, decide per section index whether to override the readiness check and what
 * progress to show.
 */
package com.mivario.mobile.support.network

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.mivario.mobile.framework.MainScreenActivity
import com.mivario.mobile.framework.exported.controllers.NetworkController
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.support.network.delegate.SectionProgressDelegate
import com.mivario.mobile.support.network.delegate.SectionReloadDelegate
import com.mivario.mobile.support.network.delegate.impl.SectionProgressDelegateImpl
import com.mivario.mobile.support.network.delegate.impl.SectionReloadDelegateImpl
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

internal class NoNetworkDialogWrapperImpl(
    private val activity: MainScreenActivity,
    private val dialogView: View
) : NoNetworkDialogWrapper {

    /**
     * Lazy, so NetworkController.get() runs only when watching first starts.
     */
    private val networkController: NetworkController by lazy {
        NetworkController.get()
    }

    private val internalListener: InternalListenerImpl by lazy {
        InternalListenerImpl()
    }

    /**
     * Defaults stay in place until a setter replaces them; a replacement takes effect for the next
     * reconnection, since both delegates are read inside processControllerReload.
     */
    private var sectionReloadDelegate: SectionReloadDelegate = SectionReloadDelegateImpl()
    private var sectionProgressDelegate: SectionProgressDelegate = SectionProgressDelegateImpl()

    override fun setSectionReloadDelegate(delegate: SectionReloadDelegate) {
        this.sectionReloadDelegate = delegate
    }

    override fun setSectionProgressDelegate(delegate: SectionProgressDelegate) {
        this.sectionProgressDelegate = delegate
    }

    /**
     * Becomes true after the first start and is never reset, so the immediate dialog check below
     * runs only once per instance.
     */
    private var watched = false

    /**
     * A new screen, such as the one after a rotation, shows the dialog at once while the
     * connection is still down.
     */
    override fun startNetworkStateWatching() {
        networkController.addListener(internalListener)
        if (!watched && networkController.connectionState == NetworkController.NetworkStatus.NO_CONNECTION) {
            internalListener.onStatusChanged(NetworkController.NetworkStatus.NO_CONNECTION)
        }
        watched = true
    }

    override fun stopNetworkStateWatching() {
        networkController.removeListener(internalListener)
    }

    private inner class InternalListenerImpl : NetworkController.NetworkStatusListener {

        /**
         * Created on the first status event, so the dialog view is not touched until a status
         * actually arrives.
         */
        private val networkDialogHelper: NoNetworkDialogHelper by lazy {
            NoNetworkDialogHelper.createInstance(activity, dialogView)
        }

        override fun onStatusChanged(status: NetworkController.NetworkStatus) {
            when (status) {
                NetworkController.NetworkStatus.NO_CONNECTION -> {
                    networkDialogHelper.showDialog()
                }
                else -> {
                    if (networkDialogHelper.isDialogVisible) {
                        /** We process network availability only when dialog is visible */
                        processNetworkAvailability()
                    }
                }
            }
        }

        /**
         * Each map entry pairs a section index (key) with its controller (value). All controllers
         * are processed in parallel async blocks on the activity's lifecycle scope, and the launch
         * finishes once every one has been awaited.
         */
        private fun processNetworkAvailability() = activity.lifecycleScope.launch {
            val sectionToReloadStates = activity.getAllControllers()
                .map {
                    async { processControllerReload(it.key, it.value) }
                }.map { it.await() }
        }

        /**
         * Per section, readiness and whether it is the active one pick the action. Active and not
         * ready: hide the dialog. Active and ready: hide it via onReadyToShow, then load. Inactive
         * and ready: load only. Inactive and not ready: refresh. For example, with sections 0 and
         * 1 and section 1 active, a ready section 1 is loaded, and an unready section 0 is
         * refreshed.
         */
        private suspend fun processControllerReload(index: Int, controller: WebSectionController) {
            val shouldOverrideSectionReload =
                sectionReloadDelegate.shouldOverrideSectionReloadScript(index)

            val isSectionReady = controller.verifyTruth(
                shouldOverrideSectionReload
            )

            // The active index is read when this coroutine runs, not when the status changed.
            val isActiveController = index == activity.getActiveSectionIndex()

            /**
             * If active controller is not ready to show - dismiss the dialog
             */
            if (isActiveController && !isSectionReady) {
                networkDialogHelper.hideDialog()
            }

            /**
             * If active controller is ready to show - trigger onReadyToShow callback
             */
            if (isActiveController && isSectionReady) {
                controller.onReadyToShow(
                    block = {
                        /**
                         * Dismiss the dialog only when web view is ready to show webpage content
                         */
                        networkDialogHelper.hideDialog()
                    },
                    progressToShow = sectionProgressDelegate.shouldOverrideSectionProgressToShow(
                        index
                    )
                )
            }

            /**
             * If controller is ready - reload it, no matter active or not
             */
            if (isSectionReady) {
                // Reloads the controller's absoluteUrl; in the active case this follows the
                // onReadyToShow registration.
                controller.loadUrl(controller.absoluteUrl)
            }

            /**
             * If a non-active controller is not ready to show - refresh it
             */
            if (!isActiveController && !isSectionReady) {
                controller.refresh()
            }
        }
    }
}
