/*
 * Holds the credentials a login form submitted in a volatile field until onLoginSuccessful saves
 * them to private shared preferences and then forgets them. Keys are prefixed with the delegate's
 * credentials id when it gives one, so each id keeps its own pair.
 */
package app.shared.framework.core.data.login

import android.content.Context
import android.content.SharedPreferences
import com.mivario.mobile.framework.exported.delegates.CredsIdDelegate
import sdk.core.app.shared.AppDescriptor

/**
 * The user's website credentials. Credentials a login form submits are kept aside and saved once
 * the login succeeds. They are stored per credentials id, when the host's delegate gives one.
 */
class LoginInfoRepository(private val context: Context) {
    var delegate: CredsIdDelegate? = null

    /**
     * initialize must run before any read or write, or the lateinit access throws.
     */
    private lateinit var preferences: SharedPreferences
    @Volatile
    private var submitted: Pair<String, String>? = null

    fun initialize(descriptor: AppDescriptor) {
        preferences = context.getSharedPreferences("${descriptor.packageName}.login", Context.MODE_PRIVATE)
    }

    val username: String
        get() = preferences.getString(key(USERNAME), null) ?: ""

    val password: String
        get() = preferences.getString(key(PASSWORD), null) ?: ""

    /**
     * Both values must be non-empty, so a saved empty password counts as no login.
     */
    fun hasSavedLogin(): Boolean = username.isNotEmpty() && password.isNotEmpty()

    fun canAutoLogin(): Boolean = hasSavedLogin()

    fun onCredentialsSubmitted(username: String, password: String) {
        submitted = username to password
    }

    fun onLoginSuccessful() {
        submitted?.let { (username, password) -> save(username, password) }
        submitted = null
    }

    fun save(username: String, password: String) {
        preferences.edit().putString(key(USERNAME), username).putString(key(PASSWORD), password).apply()
    }

    fun clear() {
        preferences.edit().remove(key(USERNAME)).remove(key(PASSWORD)).apply()
    }

    /**
     * With credentials id abc the username key is abc.username. A null delegate or a null id uses
     * the bare name.
     */
    private fun key(name: String) = delegate?.getCredsId()?.let { "$it.$name" } ?: name

    private companion object {
        const val USERNAME = "username"
        const val PASSWORD = "password"
    }
}
