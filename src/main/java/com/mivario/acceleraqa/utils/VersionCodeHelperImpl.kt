/*
 * Keeps the last seen build version code in private SharedPreferences and clears cookies and web
 * storage when the running build differs.
 */
package com.mivario.acceleraqa.utils

import android.content.Context
import android.content.SharedPreferences

import com.mivario.acceleraqa.BuildConfig

import timber.log.Timber

internal class VersionCodeHelperImpl(context: Context) : VersionCodeHelper {
    private val sharedPreferences by lazy {
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Reads 0 when nothing is stored yet, such as on a first install.
     */
    private val versionCode: Int
        get() = sharedPreferences.getInt(SP_VERSION_CODE, SP_VERSION_CODE_DEFAULT)

    private fun storeVersionCode(): Boolean {
        // commit writes synchronously and returns false if the write fails.
        return sharedPreferences.edit().putInt(SP_VERSION_CODE, BuildConfig.VERSION_CODE).commit()
    }

    override fun eraseMemoryApplicationIfNeeded() {
        Timber.i("eraseMemoryApplicationIfNeeded getVersionCode = $versionCode; BuildConfig.VERSION_CODE = ${BuildConfig.VERSION_CODE};")
        val shouldEraseCookie = (versionCode != BuildConfig.VERSION_CODE)
        // Cleanup runs only after the new code is stored. For example, stored 0 with build 5
        // clears data and saves 5; the next launch sees 5 and does nothing.
        if (shouldEraseCookie && storeVersionCode()) {
            Timber.i("eraseMemoryApplicationIfNeeded cleanCookie")
            cleanCookie()
        }
    }
}
