/*
 * Callbacks for login state changes; each one does nothing unless a subclass overrides it.
 */
package com.mivario.mobile.framework.data.login

abstract class LoginEventListener {
    open fun onLoggedIn() {}
    open fun onLoginRequired() {}
    open fun onLoginSuccessful() {}
    open fun onLoginFailed() {}
    open fun onReLoginRequired() {}
    open fun onLoggedOut() {}
}
