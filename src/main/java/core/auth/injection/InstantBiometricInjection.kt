/*
 * Adds an immediate prompt to the biometric login. When the form is found, the parent handles the
 * page first: it runs a pending second-step submission, or it registers a login offer. This class
 * then asks the starter client to show the prompt under its request code. It does so only under
 * the same two checks the parent applies, which are that biometrics are available and a login is
 * saved.
 */
package core.auth.injection

import app.shared.framework.core.biometrics.BiometricsManager
import app.shared.framework.core.data.login.LoginInfoRepository
import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot

/**
 * A [BiometricInjection] that shows the prompt itself as soon as the login form is found.
 */
class InstantBiometricInjection(
    private val requestCode: Int,
    private val starterClient: BiometricsStarterClient,
    stageOneFormDetectionScript: String,
    stageTwoFormDetectionScript: String?,
    stageOneFormSubmissionScript: JsInjectionSingleShot,
    stageTwoFormSubmissionScript: JsInjectionSingleShot?,
    private val loginInfoRepository: LoginInfoRepository,
    private val biometricsManager: BiometricsManager,
    needsEncryption: Boolean,
) : BiometricInjection(
    requestCode, stageOneFormDetectionScript, stageTwoFormDetectionScript, stageOneFormSubmissionScript,
    stageTwoFormSubmissionScript, loginInfoRepository, biometricsManager, needsEncryption,
) {
    /**
     * The parent must act first, so its offer already exists when the prompt succeeds and submits
     * it.
     */
    override fun onFormFound(runner: InjectionRunner) {
        super.onFormFound(runner)
        if (biometricsManager.isAvailable && loginInfoRepository.hasSavedLogin()) {
            starterClient.startBiometrics(requestCode)
        }
    }
}
