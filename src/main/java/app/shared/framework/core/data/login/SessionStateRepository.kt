package app.shared.framework.core.data.login

import com.mivario.mobile.framework.data.login.LoginEventListener

/**
 * The user's login state on the website, as the pages report it.
 */
interface SessionStateRepository {
    fun addListener(listener: LoginEventListener)
    fun removeListener(listener: LoginEventListener)

    /**
     * True while the user is logged in.
     */
    val isActive: Boolean

    fun drop()
    fun setLoggedIn(loggedIn: Boolean)
    fun reportLoginError()

    /**
     * With receiveNotifications, the user counts as logged in from now on and the listeners are
     * told so.
     */
    fun notifyLoggedIn(receiveNotifications: Boolean)
}
