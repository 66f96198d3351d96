package core.auth.injection

/**
 * Shows the biometric prompt; on success the login a biometric injection offered is submitted.
 */
interface BiometricsStarterClient {
    fun startBiometrics(requestCode: Int)
}
