/*
 * Declares a single operation that clears stored web data after an app version change.
 */
package com.mivario.acceleraqa.utils

import android.content.Context

internal const val SP_VERSION_CODE_DEFAULT = 0
internal const val SP_VERSION_CODE = "version_code"
internal const val SHARED_PREFERENCES_NAME = "VersionCodeHelper"

interface VersionCodeHelper {
    fun eraseMemoryApplicationIfNeeded()

    /**
     * The factory passes the application context, so the instance keeps no activity reference.
     */
    companion object : SingletonHolder<VersionCodeHelper, Context>({ VersionCodeHelperImpl(it.applicationContext) })
}
