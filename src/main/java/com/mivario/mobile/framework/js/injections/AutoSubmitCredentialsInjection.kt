package com.mivario.mobile.framework.js.injections

import app.shared.framework.core.data.login.LoginInfoRepository

/**
 * Both values go into the script as JavaScript string literals; the form is
 * submitted 100 ms after both fields are filled.
 */
fun getAutoSubmitCredentialsInjection(
    loginInfoRepository: LoginInfoRepository
) = JsInjectionSingleShot(
    object : ScriptSourceDelegate {
        override val script: String
            get() {
                val fillUser =
                    "window.FABuild.internal.fillUsernameInLoginForm(${loginInfoRepository.username.toJsString()});\n"
                val fillPass =
                    "window.FABuild.internal.fillPasswordInLoginForm(${loginInfoRepository.password.toJsString()});\n"
                val submit = "setTimeout(window.FABuild.internal.submitLoginForm, 100);"
                return fillUser + fillPass + submit
            }
    }
)
