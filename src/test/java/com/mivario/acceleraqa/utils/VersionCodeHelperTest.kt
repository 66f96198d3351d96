/*
 * Checks under Robolectric that the first eraseMemoryApplicationIfNeeded call after a version
 * change clears the WebView cookies and saves BuildConfig.VERSION_CODE in the app's shared
 * preferences, and that a repeat call with that code stored keeps cookies.
 */
package com.mivario.acceleraqa.utils

import android.content.Context
import android.webkit.CookieManager
import org.robolectric.RuntimeEnvironment
import com.mivario.acceleraqa.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VersionCodeHelperTest {

    @Test
    fun newVersionCodeErasesCookiesOnceAndIsStored() {
        val context = RuntimeEnvironment.getApplication()
        val cookies = CookieManager.getInstance()
        val helper = VersionCodeHelperImpl(context)
        cookies.setCookie("https://shop.test", "session=1")

        helper.eraseMemoryApplicationIfNeeded()

        assertNull(cookies.getCookie("https://shop.test"))
        val prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        assertEquals(BuildConfig.VERSION_CODE, prefs.getInt(SP_VERSION_CODE, SP_VERSION_CODE_DEFAULT))

        // The stored code now matches the build's, so this second call must leave the new cookie
        // in place.
        cookies.setCookie("https://shop.test", "session=2")
        helper.eraseMemoryApplicationIfNeeded()
        assertNotNull(cookies.getCookie("https://shop.test"))
    }
}
