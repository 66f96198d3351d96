/*
 * Lets host code set the credentials-id delegate on the injected LoginInfoRepository. Each
 * construction replaces the instance that get() returns, and get() throws before the first
 * construction because instance is lateinit.
 */
package com.mivario.mobile.framework.exported.controllers

import app.shared.framework.core.data.login.LoginInfoRepository
import com.mivario.mobile.framework.exported.delegates.CredsIdDelegate

class LoginInfoController internal constructor(private val loginRepo: LoginInfoRepository)
{
    companion object {
        private lateinit var instance: LoginInfoController

        fun get() = instance
    }

    init
    {
        instance = this
    }

    fun setCredentialsIdDelegate(delegate: CredsIdDelegate)
    {
        loginRepo.delegate = delegate
    }
}
