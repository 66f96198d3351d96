package core.config.model

import app.shared.framework.core.config.model.ConditionalLoginForm

/**
 * How users log in to the website. The JSON object's "type" picks the kind: "conditional"
 * ([ConditionalLoginForm]) or "always_persistent" ([AlwaysPersistentLoginForm]).
 */
abstract class AuthConfig(
    val loginCheck: LoginCheck = LoginCheck(),
    val formDetails: LoginFormDetails? = null,
    val loginState: LoginState? = null,
)

/**
 * Users log in inside the content sections, and stored credentials always log them in again.
 */
class AlwaysPersistentLoginForm(
    loginCheck: LoginCheck = LoginCheck(),
    formDetails: LoginFormDetails? = null,
    loginState: LoginState? = null,
) : AuthConfig(loginCheck, formDetails, loginState)

/**
 * The page that shows the login form, or the logged-in page, for the login section and the
 * background login check.
 */
class LoginCheck(val url: String = "")

class LoginFormDetails(
    val biometricEnabled: Boolean = false,
    val presetEnabled: Boolean = false,
    val stageOneEnabled: Boolean = false,
    val stageOne: StageOneForm? = null,
    val stageTwo: StageTwoForm? = null,
)

/**
 * CSS selectors of the first login step.
 */
class StageOneForm(
    val form: String = "",
    val submitButton: String = "",
    val login: String? = null,
    val password: String = "",
)

/**
 * CSS selectors of the second login step, which has no submit button of its own.
 */
class StageTwoForm(val form: String = "", val login: String = "", val password: String = "")

/**
 * How the login state is read from a page: a script answering isLoggedIn, isNotLoggedIn or
 * loginError, or two whole-URL patterns for the logged-in and the logged-out pages.
 */
sealed class LoginState {
    class ConfigLoginState(val script: LoginStateScript) : LoginState()

    class UrlLoginState(val url: Lazy<Regex>, val pattern: Lazy<Regex>) : LoginState()
}

class LoginStateScript(val source: String = "")

enum class ScriptRunType {
    BEFORE_PAGE_LOADS,
    AFTER_PAGE_LOADS,
    ON_PAGE_CHANGE,
}
