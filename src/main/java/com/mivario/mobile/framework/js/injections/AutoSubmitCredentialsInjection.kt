package com.mivario.mobile.framework.js.injections

import app.core.internal.common.data.login.LoginInfoRepository

/**
 * Both values go inside single-quoted JavaScript strings, so each is escaped first; the form is
 * submitted 100 ms after both fields are filled.
 */
fun getAutoSubmitCredentialsInjection(
    loginInfoRepository: LoginInfoRepository
) = JsInjectionSingleShot(
    script = {
        val fillUser =
            "window.FABuild.internal.fillUsernameInLoginForm('${loginInfoRepository.username().escapeSingleQuotes()}');\n"
        val fillPass =
            "window.FABuild.internal.fillPasswordInLoginForm('${loginInfoRepository.password().escapeSingleQuotes()}');\n"
        val submit = "setTimeout(window.FABuild.internal.submitLoginForm, 100);"
        fillUser + fillPass + submit
    }
)
