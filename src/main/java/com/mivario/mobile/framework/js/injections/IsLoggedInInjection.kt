/*
 * Turns the marker string a page script returns into session state. Logged-in, logged-out and
 * login-error markers update the repository and reset a counter, while any other result is counted
 * toward an error threshold. The counter is also reset on every Start run. A companion flag shared
 * by all instances turns off both selection and handling once it is set.
 */
package com.mivario.mobile.framework.js.injections

import app.shared.framework.core.data.login.SessionStateRepository
import timber.log.Timber

private const val MAX_NUMBER_OF_UNKNOWN_BEFORE_ERROR = 150

class IsLoggedInInjection(
    override val script: String,
    private val sessionStateRepository: SessionStateRepository,
) : JsInjection {

    override val resultHandler: (String, InjectionRunner) -> Unit = { result, _ ->
        if (!WebSdkDetectionStateImpl.isWebSdkDetected) {
            Timber.d("IsLoggedInInjection - result is $result")
            when (result.replace("\"", "")) {
                "isLoggedIn" -> {
                    unknownsCounter = 0
                    sessionStateRepository.setLoggedIn(true)
                }

                "isNotLoggedIn" -> {
                    unknownsCounter = 0
                    sessionStateRepository.setLoggedIn(false)
                }

                "loginError" -> {
                    unknownsCounter = 0
                    sessionStateRepository.reportLoginError()
                }

                else -> unknownsCounter++
            }
            // Equality rather than >= means the error is reported once, on the 150th unknown in a
            // row; later unknowns keep counting without reporting again.
            if (unknownsCounter == MAX_NUMBER_OF_UNKNOWN_BEFORE_ERROR) {
                sessionStateRepository.reportLoginError()
            }
        }
    }

    private var unknownsCounter: Int = 0

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean {
        return if (WebSdkDetectionStateImpl.isWebSdkDetected) {
            false
        } else {
            if (type == JsInjection.RunType.Start) {
                // A Start run only resets the counter; the script itself is selected only for
                // Continuous runs.
                unknownsCounter = 0
            }
            return type == JsInjection.RunType.Continuous
        }
    }

    interface WebSdkDetectionState {
        var isWebSdkDetected: Boolean
    }

    companion object WebSdkDetectionStateImpl : WebSdkDetectionState {
        override var isWebSdkDetected: Boolean = false
    }
}
