/*
 * Login callbacks; every one has an empty default body.
 */
package com.mivario.mobile.framework.section.listeners

interface LoginSectionListener {
    fun showMe() {}
    fun hideMe() {}
    fun onLoginProcessFinished() {}
}
