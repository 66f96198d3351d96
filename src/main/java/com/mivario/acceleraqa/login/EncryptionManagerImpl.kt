/*
 * RSA-encrypts a string with a public key and returns the ciphertext as unwrapped Base64, or null
 * on any failure. The key comes from the remote configuration value encryption_publicKey once the
 * current main activity reports its sections ready; otherwise it comes from the bundled string
 * resource.
 */
package com.mivario.acceleraqa.login

import android.content.Context
import android.util.Base64
import com.mivario.acceleraqa.R
import com.mivario.acceleraqa.utils.MainActivityManager
import com.mivario.mobile.framework.exported.controllers.ConfigController
import java.security.Key
import java.security.KeyFactory
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import timber.log.Timber

class EncryptionManagerImpl(
    private val context: Context,
    private val mainActivityManager: MainActivityManager = MainActivityManager.getInstance(context),
) {
    fun encryptData(data: String): String? {
        return try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING")
            // A null key from generateWithX509KeySpec makes init throw, so encryptData also
            // returns null.
            cipher.init(Cipher.ENCRYPT_MODE, generateWithX509KeySpec())
            // PKCS#1 padding caps the plaintext at the key size minus 11 bytes, e.g. 245 bytes for
            // a 2048-bit key; longer data throws and yields null.
            val cipherText = cipher.doFinal(data.toByteArray())
            Base64.encodeToString(cipherText, Base64.NO_WRAP)
        } catch (e: Exception) {
            Timber.e(e, "encryptData")
            null
        }
    }

    private fun generateWithX509KeySpec(): Key? {
        return try {
            // Expects Base64 of an X.509 SubjectPublicKeyInfo encoding.
            val keyBytes = Base64.decode(getPublicKey(), Base64.NO_WRAP)
            val keySpec = X509EncodedKeySpec(keyBytes)
            val keyFactory = KeyFactory.getInstance("RSA")
            keyFactory.generatePublic(keySpec)
        } catch (e: java.lang.Exception) {
            Timber.e(e, "generateWithX509KeySpec")
            null
        }
    }

    private fun getPublicKey(): String {
        var res: String? = null
        val mainActivity = mainActivityManager.getCurrentActivity()
        if (mainActivity != null && mainActivity.areSectionsReady.get()) {
            val value = ConfigController.get().getConfigurationCustomValue("encryption_publicKey")?.asString
            if (value is String) {
                res = value
            }
        }
        return res ?: context.getString(R.string.encryption_publicKey)
    }
}
