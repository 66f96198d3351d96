package core.auth.injection

import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot

/**
 * Hooks the page's login form, once per page where it is found, so the credentials the user
 * submits are kept.
 */
class FormListenerInjection(
    listenToForm: String,
    private val onDidSubmitLogin: JsInjectionSingleShot,
) : FormInjection(listenToForm) {
    override fun onFormFound(runner: InjectionRunner) = runner.run(onDidSubmitLogin)
}
