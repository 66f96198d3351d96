/*
 * Connects the main screen activity to pluggable listeners. Each lifecycle, splash, permission and
 * section callback runs the parent behaviour first and then reaches every registered listener in
 * registration order. The query overrides (login listeners, JS interfaces, injections,
 * interceptors, asset file names) add what listeners contribute to the parent's results. The
 * download and back-press hooks let a listener claim the event. Default lists are registered
 * inside onCreate after the parent's onCreate, so a listener added later misses onCreate but gets
 * every later callback.
 */
package com.mivario.mobile.support.ext

import android.os.Bundle
import android.view.ViewGroup
import com.mivario.mobile.framework.MainScreenActivity
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection

open class MainScreenActivityExtended :
    MainScreenActivity(),
    MainScreenActivityExtension {

    /**
     * This is a plain list, so registering the same listener twice makes it receive every callback
     * twice, and list order is dispatch order.
     */
    private val callbackListeners = arrayListOf<MainScreenActivityExtension.CallbackListener>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Implementers are added before plain listeners, so they are called first for every later
        // event.
        implementersShouldBeRegistered.forEach { implementer -> registerImplementer(implementer) }
        callbackListenersShouldBeRegistered.forEach { extension -> registerCallbackListener(extension) }

        callbackListeners.forEach { it.onCreate() }
    }

    override fun onStart() {
        super.onStart()
        callbackListeners.forEach { it.onStart() }
    }

    override fun onResume() {
        super.onResume()
        callbackListeners.forEach { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        callbackListeners.forEach { it.onPause() }
    }

    override fun onStop() {
        super.onStop()
        callbackListeners.forEach { it.onStop() }
    }

    override fun onDestroy() {
        super.onDestroy()
        callbackListeners.forEach { it.onDestroy() }
    }

    override fun onSplashScreenShouldBeShown(container: ViewGroup) {
        super.onSplashScreenShouldBeShown(container)
        callbackListeners.forEach { it.onSplashScreenShouldBeShown() }
    }

    override fun onSplashScreenShouldBeHidden(container: ViewGroup) {
        super.onSplashScreenShouldBeHidden(container)
        callbackListeners.forEach { it.onSplashScreenShouldBeHidden() }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        callbackListeners.forEach {
            it.onRequestPermissionsResult(
                requestCode,
                permissions,
                grantResults
            )
        }
    }

    override fun onSectionsReady() {
        super.onSectionsReady()
        callbackListeners.forEach { it.onSectionsReady() }
    }

    override fun onLoginSectionReady() {
        super.onLoginSectionReady()
        callbackListeners.forEach { it.onLoginSectionsReady() }
    }

    override fun getLoginListeners(): List<LoginEventListener> {
        return super.getLoginListeners() + arrayListOf<LoginEventListener>().apply {
            // A listener without a login listener is skipped by returning from the lambda only,
            // not from the method.
            callbackListeners.forEach { this += (it.loginEventListener ?: return@forEach) }
        }
    }

    override fun getFileDownloadDelegate(): FileDownloadDelegate {
        // The returned object rebuilds its delegate list on every download, so listeners added or
        // removed after this call are still honoured.
        return object : FileDownloadDelegate {
            override fun shouldOverrideFileDownload(
                url: String,
                userAgent: String,
                contentDisposition: String,
                mimeType: String,
                contentLength: Long
            ): Boolean {
                return arrayListOf<FileDownloadDelegate>().apply {
                    callbackListeners.forEach { this += (it.fileDownloadDelegate ?: return@forEach) }
                }.any {
                    it.shouldOverrideFileDownload(url, userAgent, contentDisposition, mimeType, contentLength)
                }
            }
        }
    }

    override fun onBackPressed() {
        // If any listener's delegate returns true, the press is consumed and the parent's handling
        // never runs; with no delegates, any is false and default back handling proceeds.
        if (arrayListOf<OnBackPressedDelegate>().apply {
                callbackListeners.forEach { this += (it.onBackPressedDelegate ?: return@forEach) }
            }.any { it.shouldOverrideOnBackPressed() }) return

        super.onBackPressed()
    }

    override fun getJsInterfaces(): List<JsInterfaceInjection> {
        return super.getJsInterfaces() + arrayListOf<JsInterfaceInjection>().apply {
            callbackListeners.forEach { this += (it.jsInterfaceInjection ?: return@forEach) }
        }
    }

    override fun getJsInjections(): Map<Int, List<JsInjection>> {
        // Listener maps are merged per key, with lists concatenated in registration order: {1:[a]}
        // and {1:[b], 2:[c]} give {1:[a, b], 2:[c]}. Map plus lets the right side win on duplicate
        // keys, so for a key the parent also returns, the parent's list is replaced by the
        // listeners' merged list.
        return super.getJsInjections() + callbackListeners
            .mapNotNull { it.jsInjections }
            .flatMap { it.entries }
            .groupBy { (key, _) -> key }
            .mapValues { (_, entries) -> entries.map { it.value }.flatten() }
    }

    override fun getInterceptors(): List<RequestInterceptor> {
        return super.getInterceptors() + arrayListOf<RequestInterceptor>().apply {
            callbackListeners.forEach { this += (it.interceptor ?: return@forEach) }
        }
    }

    override fun getJsFileNames(): List<String> {
        // Every listener contributes, an empty list by default, and the parent's names come first.
        return super.getJsFileNames() + callbackListeners.map { it.jsFileNames }.flatten()
    }

    override fun getCssFileNames(): List<String> {
        return super.getCssFileNames() + callbackListeners.map { it.cssFileNames }.flatten()
    }

    override fun registerCallbackListener(listener: MainScreenActivityExtension.CallbackListener) {
        callbackListeners += listener
    }

    override fun unregisterCallbackListener(listener: MainScreenActivityExtension.CallbackListener) {
        // This removes only the first occurrence, so a listener registered twice remains once.
        callbackListeners -= listener
    }

    /**
     * An implementer is registered simply as a callback listener, and its target plays no part in
     * registration.
     */
    override fun <T> registerImplementer(implementer: Implementer<T>) {
        registerCallbackListener(implementer)
    }

    override fun <T> unregisterImplementer(implementer: Implementer<T>) {
        unregisterCallbackListener(implementer)
    }
}
