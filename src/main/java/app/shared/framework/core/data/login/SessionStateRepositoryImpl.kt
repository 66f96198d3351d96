package app.shared.framework.core.data.login

import app.shared.framework.core.AppUtils
import com.mivario.mobile.framework.data.login.LoginEventListener

/**
 * Turns the reported states into login events: unknown to logged in is onLoggedIn, unknown to
 * logged out onLoginRequired, logged out to logged in onLoginSuccessful, logged in to logged out
 * onLoggedOut, or onReLoginRequired after a persistent login. A login error is onLoginFailed.
 */
class SessionStateRepositoryImpl : SessionStateRepository {
    private val listeners = mutableListOf<LoginEventListener>()
    private var loggedIn: Boolean? = null
    private var persistent = false

    override val isActive: Boolean
        get() = loggedIn == true

    override fun addListener(listener: LoginEventListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: LoginEventListener) {
        listeners.remove(listener)
    }

    override fun drop() {
        listeners.clear()
        loggedIn = null
        persistent = false
    }

    override fun setLoggedIn(loggedIn: Boolean) {
        val previous = this.loggedIn
        if (previous == loggedIn) return
        this.loggedIn = loggedIn
        AppUtils.forEachListener(listeners) {
            when {
                previous == null && loggedIn -> it.onLoggedIn()
                previous == null -> it.onLoginRequired()
                loggedIn -> it.onLoginSuccessful()
                persistent -> it.onReLoginRequired()
                else -> it.onLoggedOut()
            }
        }
    }

    override fun reportLoginError() {
        AppUtils.forEachListener(listeners) { it.onLoginFailed() }
    }

    override fun notifyLoggedIn(receiveNotifications: Boolean) {
        persistent = receiveNotifications
        if (receiveNotifications) setLoggedIn(true)
    }
}
