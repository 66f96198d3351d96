package app.shared.framework.core.biometrics

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import com.mivario.mobile.framework.R
import com.mivario.mobile.framework.exported.delegates.BiometricsDelegate
import core.auth.injection.BiometricsStarterClient
import timber.log.Timber

/**
 * The biometric prompt of the screen. A biometric injection offers the login of the form its
 * section's page found; when the user passes the prompt for a section, that section's login is
 * submitted and the callback is told.
 */
class BiometricsManager(private val activity: FragmentActivity) : BiometricsStarterClient {
    private var callback: BiometricsCallback? = null
    private var delegate: BiometricsDelegate? = null
    private var prompt: BiometricPrompt? = null
    private val offeredLogins = mutableMapOf<Int, () -> Unit>()
    private var strongOnly = false

    val isAvailable: Boolean
        get() = BiometricManager.from(activity).canAuthenticate(BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    fun setCallback(callback: BiometricsCallback) {
        this.callback = callback
    }

    fun setBiometricsDelegate(delegate: BiometricsDelegate?) {
        this.delegate = delegate
    }

    /**
     * Keeps the login of the section's form for the next successful prompt in that section.
     */
    fun offerLogin(sectionIndex: Int, needsEncryption: Boolean, login: () -> Unit) {
        strongOnly = needsEncryption
        offeredLogins[sectionIndex] = login
    }

    /**
     * Shows the prompt for the section of that index (-1 is the login section), unless the host's
     * delegate takes the request.
     */
    fun authenticateInSection(sectionIndex: Int) {
        if (delegate?.shouldOverrideBiometricsRequest() == true) return
        Timber.d("Biometric login in section $sectionIndex")
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(activity.getString(R.string.biometrics_title))
            .setNegativeButtonText(activity.getString(R.string.js_negative))
            .setAllowedAuthenticators(if (strongOnly) BIOMETRIC_STRONG else BIOMETRIC_WEAK)
            .build()
        prompt = BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                callback?.onAuthenticationError(errorCode, errString)
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                offeredLogins.remove(sectionIndex)?.invoke()
                callback?.onAuthenticationSucceeded()
            }

            override fun onAuthenticationFailed() {
                callback?.onAuthenticationFailed()
            }
        }).also { it.authenticate(info) }
    }

    override fun startBiometrics(requestCode: Int) = authenticateInSection(requestCode)

    fun cancel() {
        prompt?.cancelAuthentication()
        prompt = null
    }
}
