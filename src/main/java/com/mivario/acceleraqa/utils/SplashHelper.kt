/*
 * Shows a splash container and hides it after a fixed delay. onSplashScreenShouldBeShown stores
 * the container and starts a job that waits 30 seconds, then sets the container to GONE and
 * dismisses the activity's progress dialog. onSplashScreenShouldBeHidden cancels that job, so the
 * hide step is skipped if the delay has not yet ended. The job runs in the activity's
 * lifecycleScope, so it also stops when that scope ends.
 */
package com.mivario.acceleraqa.utils

import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.lifecycleScope

import com.mivario.acceleraqa.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import timber.log.Timber

class SplashHelper(private val mainActivity: MainActivity) {
    private var splashJob: Job? = null
    private var splashContainer: ViewGroup? = null

    fun onSplashScreenShouldBeHidden() {
        Timber.i("onSplashScreenShouldBeHidden")
        splashJob?.cancel()
    }

    fun onSplashScreenShouldBeShown(container: ViewGroup) {
        Timber.i("onSplashScreenShouldBeShown")
        this.splashContainer = container
        hideSplashWithDelay()
    }

    private fun hideSplashWithDelay() {
        Timber.i("hideSplashWithDelay")
        // Cancelling the earlier job means a repeated show call restarts the 30-second timer
        // instead of scheduling a second hide.
        splashJob?.cancel()
        // The first flowOn moves only the delay onto IO; the second puts the hide and log steps on
        // Main, where view changes are allowed.
        splashJob = flowOf(Unit)
            .onEach { delay(30000) }
            .flowOn(Dispatchers.IO)
            .onEach { hideSplash() }
            .onEach { Timber.i("hideSplashWithDelay hideSplash") }
            .catch { error -> Timber.e(error, "hideSplashWithDelay error") }
            .flowOn(Dispatchers.Main)
            .launchIn(mainActivity.lifecycleScope)
    }

    private fun hideSplash() {
        // This stays null, doing nothing, if show was never called.
        splashContainer?.visibility = View.GONE
        mainActivity.dismissProgressDialog();
    }
}
