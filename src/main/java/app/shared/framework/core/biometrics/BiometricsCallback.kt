/*
 * Receives a biometric prompt's outcome: an error, a success, or a rejected attempt.
 */
package app.shared.framework.core.biometrics

interface BiometricsCallback {
    fun onAuthenticationError(errorCode: Int, errString: CharSequence)
    fun onAuthenticationSucceeded()
    fun onAuthenticationFailed()
}
