/*
 * Drives NoNetworkDialog through the activity's fragment manager, looking for an existing copy by
 * NoNetworkDialog.TAG before creating one.
 */
package com.mivario.mobile.support.network

import android.view.View
import com.mivario.mobile.framework.MainScreenActivity

class NoNetworkDialogHelperImpl(
    private val activity: MainScreenActivity,
    private val dialogView: View
) : NoNetworkDialogHelper {
    override val isDialogVisible: Boolean
        get() {
            val dialog = activity.findFragment<NoNetworkDialog>(NoNetworkDialog.TAG)
            return dialog != null && dialog.isVisible
        }

    override fun showDialog() {
        val dialog = activity.findFragment<NoNetworkDialog>(NoNetworkDialog.TAG) ?: NoNetworkDialog(dialogView)
        val fragmentManager = activity.supportFragmentManager
        // Skips a copy that is already added, and skips showing once state is saved, since the
        // commit would throw; the dialog then stays hidden until a later call.
        if (!dialog.isAdded && !fragmentManager.isStateSaved) {
            dialog.show(fragmentManager, NoNetworkDialog.TAG)
        }
    }

    override fun hideDialog() {
        val dialog = activity.findFragment<NoNetworkDialog>(NoNetworkDialog.TAG) ?: return
        dialog.dismissAllowingStateLoss()
    }
}
