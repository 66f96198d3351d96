/*
 * Passes a host-supplied NativeViewProvider to the injected NativeViewRepository. Construction
 * stores the instance for get(), which throws until then because instance is lateinit.
 */
package com.mivario.mobile.framework.exported.controllers

import sdk.core.app.shared.data.NativeViewRepository

class NativeViewController internal constructor(private val repository: NativeViewRepository)
{
    companion object {
        private lateinit var instance: NativeViewController

        fun get() = instance
    }

    init
    {
        instance = this
    }

    /**
     * Set the native view provider
     */
    fun setNativeViewProvider(provider: NativeViewProvider) {
        repository.setProvider(provider)
    }
}
