/*
 * Defines how extra behaviour attaches to the main screen activity. A host registers and
 * unregisters listeners and implementers, and may supply lists to register at creation, which
 * default to empty. Each CallbackListener member is either a no-op hook or a contribution that
 * defaults to null or an empty list. A listener therefore overrides only what it needs, and the
 * host skips nulls when collecting.
 */
package com.mivario.mobile.support.ext

import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection

interface MainScreenActivityExtension {

    fun registerCallbackListener(listener: CallbackListener)

    fun <T> registerImplementer(implementer: Implementer<T>)

    fun unregisterCallbackListener(listener: CallbackListener)

    fun <T> unregisterImplementer(implementer: Implementer<T>)

    /**
     * The extended activity reads this only in onCreate, so entries that appear here later are not
     * registered by it.
     */
    val implementersShouldBeRegistered: List<Implementer<*>>
        get() = emptyList()

    val callbackListenersShouldBeRegistered: List<CallbackListener>
        get() = emptyList()

    interface CallbackListener {
        fun onStart() {}
        fun onStop() {}

        val onBackPressedDelegate: OnBackPressedDelegate?
            get() = null

        val fileDownloadDelegate: FileDownloadDelegate?
            get() = null

        val jsInterfaceInjection: JsInterfaceInjection?
            get() = null


        // Keys group injections, and the host concatenates the lists from every listener that uses
        // the same key.
        val jsInjections: Map<Int, List<JsInjection>>?
            get() = null

        val interceptor: RequestInterceptor?
            get() = null

        val loginEventListener: LoginEventListener?
            get() = null

        val jsFileNames: List<String>
            get() = emptyList()

        val cssFileNames: List<String>
            get() = emptyList()

        fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray,
        ) {}


        fun onCreate() {}

        fun onResume() {}

        fun onPause() {}

        fun onDestroy() {}

        fun onSplashScreenShouldBeShown() {}

        fun onSplashScreenShouldBeHidden() {}

        fun onLoginSectionsReady() {}

        fun onSectionsReady() {}
    }
}
