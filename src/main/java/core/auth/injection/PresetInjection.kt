package core.auth.injection

import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot

/**
 * Fills the login form in advance, once per page where the form is found.
 */
class PresetInjection(
    formDetectionScript: String,
    private val presetInjection: JsInjectionSingleShot,
) : FormInjection(formDetectionScript) {
    override fun onFormFound(runner: InjectionRunner) = runner.run(presetInjection)
}
