package com.mivario.acceleraqa.security

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.mivario.acceleraqa.R

/**
 * Warns that the device is rooted, so the app's data is less safe on it.
 */
class RootedDeviceDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext(), R.style.AlertDialogTheme)
            .setTitle(R.string.rooted_device_title)
            .setMessage(R.string.rooted_device_message)
            .setPositiveButton(android.R.string.ok, null)
            .create()
}
