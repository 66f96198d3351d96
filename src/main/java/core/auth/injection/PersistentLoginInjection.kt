package core.auth.injection

import app.shared.framework.core.data.login.LoginInfoRepository
import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot

/**
 * Submits the stored credentials into the login form. It submits once, so credentials the site
 * refuses are not sent again and again.
 */
class PersistentLoginInjection(
    formDetectionScript: String,
    private val formSubmissionScript: JsInjectionSingleShot,
    private val loginInfoRepository: LoginInfoRepository,
) : FormInjection(formDetectionScript) {
    private var submitted = false

    override fun shouldBeCalled(url: String, type: JsInjection.RunType): Boolean =
        super.shouldBeCalled(url, type) && !submitted && loginInfoRepository.canAutoLogin()

    override fun onFormFound(runner: InjectionRunner) {
        submitted = true
        runner.run(formSubmissionScript)
    }
}
