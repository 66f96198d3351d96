/*
 * Watches the pages shown in a browser dialog. While the dialog is open, a continuous check of
 * location.href closes it once the URL ends at the host's root or home path. Each finished page
 * whose URL lacks the host gets the configured back-arrow script injected once. When the dialog
 * closes, the first section controller is refreshed. create builds the delegate only when the
 * configuration holds a JSON object under its key.
 */
package com.mivario.acceleraqa.delegates

import com.mivario.acceleraqa.MainActivity
import com.mivario.mobile.framework.exported.controllers.BrowserDialogController
import com.mivario.mobile.framework.exported.controllers.ConfigController
import com.mivario.mobile.framework.exported.delegates.DialogDelegate
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.injections.JsInjectionTyped
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.google.gson.Gson
import timber.log.Timber

class AppDialogDelegate(
    private val mainActivity: MainActivity?,
    private val mAppDialogDelegateData: AppDialogDelegateData,
    override val name: String = "dialog",
) : DialogDelegate, JsInterfaceInjection {

    /**
     * Read from mainActivity once, on first use; a null activity or host leaves it null.
     */
    private val host by lazy {
        mainActivity?.mHost
    }

    /**
     * With host h these are "h/" and "h/home"; a null host gives "null/" and "null/home" through
     * string templating.
     */
    private val homePageSuffixes by lazy {
        listOf("$host/", "$host/home")
    }

    override fun onDialogClosed() {
        Timber.i("onDialogClosed ")
        // Only the first section controller is refreshed, and nothing happens without an activity
        // or controllers.
        mainActivity?.sectionControllers?.get(0)?.refresh()
    }

    override fun onDialogOpen(dialogController: BrowserDialogController) {
        Timber.i("onDialogOpen ")
        dialogController.addScripts(
            listOf(
                JsInjectionTyped("location.href", JsInjection.RunType.Continuous) { result, _ ->
                    Timber.i("AppDialogDelegate location.href = $result")
                    if (homePageSuffixes.any { result.replace("\"", "").endsWith(it) }) {
                        Timber.i("AppDialogDelegate closeDialog()")
                        dialogController.closeDialog()
                    }
                },
                JsInjectionTyped("location.href", JsInjection.RunType.End) { result, _ ->
                    Timber.i("AppDialogDelegate back button = $result")
                    // The back arrow is injected only when a host is known and the finished page's
                    // URL does not contain it, so only on pages that are not the shop's.
                    if (host?.let { !result.replace("\"", "").contains(it) } == true) {
                        injectBackArrow(dialogController)
                    }
                },
            ),
        )
    }

    override fun onFinished(url: String) {
        Timber.i("onDialogFinished $url")
    }

    override fun onStarted(url: String) {
        Timber.i("onDialogStarted $url ")
    }

    private fun injectBackArrow(dialogController: BrowserDialogController) {
        dialogController.runScriptOnce(JsInjectionSingleShot(mAppDialogDelegateData.backButton))
    }

    companion object {
        const val appDialogDelegateCustomKey = "app_dialog_delegate"
        fun create(mainActivity: MainActivity): AppDialogDelegate? {
            val delegateConfig = ConfigController.get().getConfigurationCustomValue(appDialogDelegateCustomKey)
            // A missing or non-object value yields null, so no delegate exists.
            return if (delegateConfig?.isJsonObject == true) {
                AppDialogDelegate(mainActivity, Gson().fromJson(delegateConfig, AppDialogDelegateData::class.java))
            } else {
                null
            }
        }
    }
}
