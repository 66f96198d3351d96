/*
 * Watches page loads in the active section and retries them on timeout, using the main activity's
 * lifecycle scope. startHttpTimeOutCountDown launches one coroutine that waits five seconds, stops
 * loading and reloads the URL, counting each try. Once the count reaches the maximum, it shows a
 * non-cancellable error dialog, resets the count and logs the failure instead. Unless
 * stopHttpTimeOutCountDown cancels the pending coroutine first, that retry or error flow goes
 * ahead.
 */
package com.mivario.acceleraqa.utils

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import com.mivario.acceleraqa.MainActivity
import com.mivario.acceleraqa.R
import com.mivario.acceleraqa.getActiveSection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.norlenor.NorleNor
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

class HttpRequestTimeOutHandlerImpl(private val mainActivity: MainActivity) :
    HttpRequestTimeOutHandler {

    /**
     * Counts reloads done for lastUrlRequested and is checked against HTTP_REQUEST_MAX_TRIES
     * before each wait.
     */
    private var httpRequestCurrentTries = 0
    private var timeoutJob: Job? = null
    private var lastUrlRequested: String = ""

    override fun startHttpTimeOutCountDown(url: String) {
        //If its a new url not being requested, reseting current tries
        if (url != lastUrlRequested) {
            // With three calls for the same URL and no stop, the count goes 0 to a reload (count
            // 1), then 1 to a reload (count 2), then 2 to the error dialog, so two reloads come
            // before the error.
            resetHttpRequestCount()
        }
        lastUrlRequested = url

        // Only one countdown runs at a time, so a repeat call replaces the earlier job instead of
        // stacking timers.
        cancelTimeOut()
        timeoutJob = mainActivity.lifecycleScope.launch {
			// Max tries reached, launch error flow
            if (httpRequestCurrentTries >= HTTP_REQUEST_MAX_TRIES) {
                delay(HTTP_REQUEST_TIMEOUT) // Wait for the last try to finish to show error flow
                getActiveSection(mainActivity).stopLoading()
                showErrorDialog()
                // Resetting here gives the next call for the same URL a full set of tries.
                resetHttpRequestCount()
                logRequestError(url)
                return@launch
            }

			// Tries left, so increment and try to load page again
            delay(HTTP_REQUEST_TIMEOUT)
            Timber.d("Request $url try number $httpRequestCurrentTries")

            getActiveSection(mainActivity).stopLoading()
            delay(500)
            // The count rises only after both waits, so a cancel during either wait leaves it
            // unchanged.
            incrementHttpRequestCurrentTries()
            getActiveSection(mainActivity).loadUrl(url)
        }
    }

    override fun stopHttpTimeOutCountDown() {
        cancelTimeOut()
        resetHttpRequestCount()
    }

    private fun cancelTimeOut() {
        if (timeoutJob?.isActive == true) {
            timeoutJob?.cancel()
        }
    }

    private fun showErrorDialog() {
        // The dialog cannot be cancelled, so it closes only through the button, which runs
        // afterPopUpClosed.
        AlertDialog.Builder(mainActivity, R.style.AlertDialogTheme)
            .setMessage(ERROR_MESSAGE)
            .setCancelable(false)
            .setPositiveButton(CLOSE_BUTTON_TEXT) { _, _ ->
                afterPopUpClosed()
            }
            .show()
    }

    private fun incrementHttpRequestCurrentTries() {
        httpRequestCurrentTries += 1
    }

    private fun resetHttpRequestCount() {
        httpRequestCurrentTries = 0
    }

    private fun logRequestError(url: String) {
        NorleNor.logError(REQUEST_TIMEOUT_LOG_NAME, url)
    }

    private fun afterPopUpClosed() {
        getActiveSection(mainActivity).stopLoading()
        // Runs on the lifecycle scope, so the delayed hide and script are dropped if the
        // activity's lifecycle ends first.
        mainActivity.lifecycleScope.launch {
            delay(1000)
            getActiveSection(mainActivity).hideProgress()
			//Make sure the veil disappears since we had to stop loading
            getActiveSection(mainActivity).runScript(
                JsInjectionSingleShot(
                    "document.querySelector(\"body > div.veil\").style.display = \"none\""
                )
            )
        }
    }

    companion object {
        /**
         * In milliseconds, used as the wait both before each reload and before the error flow.
         */
        const val HTTP_REQUEST_TIMEOUT = 5000L
        const val HTTP_REQUEST_MAX_TRIES = 2
        const val REQUEST_TIMEOUT_LOG_NAME = "requestTimeOut"
        const val ERROR_MESSAGE = "Ocorreu um erro! Tente novamente."
        const val CLOSE_BUTTON_TEXT = "ok"
    }
}
