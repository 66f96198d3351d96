/*
 * Reads the page's current URL on each Continuous run and sets the session's logged-in flag when
 * that URL fully matches the logged-in or the logged-out pattern.
 */
package com.mivario.mobile.framework.js.injections

import app.shared.framework.core.data.login.SessionStateRepository

class IsLoggedInByUrlInjection(
    private val loggedInUrl: Regex,
    private val loggedOutUrl: Regex,
    private val sessionStateRepository: SessionStateRepository,
) : JsInjection {
    override val script: String
        get() = "window.location.href"

    override val resultHandler: (String, InjectionRunner) -> Unit = { result, _ ->
        val cleanResult = result.replace("\"", "")
        if (loggedInUrl.matches(cleanResult)) {
            sessionStateRepository.setLoggedIn(true)
        }
        if (loggedOutUrl.matches(cleanResult)) {
            sessionStateRepository.setLoggedIn(false)
        }
    }

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean {
        return type == JsInjection.RunType.Continuous
    }
}
