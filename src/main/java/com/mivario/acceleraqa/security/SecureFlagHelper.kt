/*
 * Sets FLAG_SECURE on the activity window, which blocks screenshots and screen recording, for any
 * URL whose lowercased text contains "checkout", and clears it for every other URL.
 */
package com.mivario.acceleraqa.security

import android.view.WindowManager
import com.mivario.acceleraqa.MainActivity
import timber.log.Timber
import java.util.Locale

class SecureFlagHelper(private val mainActivity: MainActivity) {

    fun shouldOverrideUrl(url: String) {
        // Locale.ROOT keeps the lowercasing the same whatever the device language is.
        if (url.lowercase(Locale.ROOT).contains("checkout")) {
            Timber.i("setFlags FLAG_SECURE ${url}")
            mainActivity.window?.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } else {
            Timber.i("clearFlags FLAG_SECURE ${url}")
            mainActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }
}
