package core.auth.injection

import app.shared.framework.core.biometrics.BiometricsManager
import app.shared.framework.core.data.login.LoginInfoRepository
import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot

/**
 * Where the login form is found and credentials are stored, offers a biometric login: once the
 * user passes the prompt, the stored credentials are submitted, and a second login step is
 * submitted as soon as its form shows. Without persistent login the prompt must be a strong,
 * crypto-grade biometric. The login is offered for the section whose page found the form (-1 is the
 * login section).
 */
open class BiometricInjection(
    private val sectionIndex: Int,
    stageOneFormDetectionScript: String,
    private val stageTwoFormDetectionScript: String?,
    private val stageOneFormSubmissionScript: JsInjectionSingleShot,
    private val stageTwoFormSubmissionScript: JsInjectionSingleShot?,
    private val loginInfoRepository: LoginInfoRepository,
    private val biometricsManager: BiometricsManager,
    private val needsEncryption: Boolean,
) : FormInjection(stageOneFormDetectionScript) {

    private var stageTwoPending = false

    override fun detectionScript(): String =
        stageTwoFormDetectionScript?.takeIf { stageTwoPending } ?: super.detectionScript()

    override fun onFormFound(runner: InjectionRunner) {
        if (stageTwoPending) {
            stageTwoPending = false
            stageTwoFormSubmissionScript?.let(runner::run)
            return
        }
        if (!biometricsManager.isAvailable || !loginInfoRepository.hasSavedLogin()) return
        biometricsManager.offerLogin(sectionIndex, needsEncryption) {
            runner.run(stageOneFormSubmissionScript)
            stageTwoPending = stageTwoFormDetectionScript != null
        }
    }
}
