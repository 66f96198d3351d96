package com.mivario.mobile.framework.exported.controllers

import app.shared.framework.core.AppUtils
import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.config.model.ConfigStyle
import app.shared.framework.core.data.ConfigChangeListener
import app.shared.framework.core.data.ConfigLoader
import com.google.gson.JsonElement

/**
 * An object providing convenient access to the current configuration
 */
class ConfigController internal constructor(private val configRepository: ConfigLoader)
{
    /**
     * The callback has no arguments; read the new values back from this controller.
     */
    interface Listener {
        fun onNewConfig()
    }
    private val listeners = arrayListOf<Listener>()

    /**
     * Access to the current loaded configuration.
     */
    internal var config: AppConfig? = null
        /**
         * Only the repository callback below assigns it. It stays null until the first
         * configuration arrives.
         */
        private set

    companion object {
        /**
         * Each construction replaces this. Calling get() before the first one throws, because the
         * property is lateinit.
         */
        private lateinit var instance: ConfigController

        fun get() = instance
    }

    init {
        instance = this

        // Keep the latest configuration and notify the listeners
        configRepository.addListener(object : ConfigChangeListener {
            override fun onNewConfig(newConfig: AppConfig) {
                // Stored before the listeners run, so they read the new configuration.
                config = newConfig
                AppUtils.forEachListener(listeners) { it.onNewConfig() }
            }
        })
    }

    /**
     * Add a listener for configuration change events
     */
    fun addConfigListener(listener: Listener) {
        listeners.add(listener)
    }

    /**
     * Get the value of a configuration payload key. Will return NULL if no value
     * can be found.
     */
    fun getConfigurationCustomValue(forKey: String): JsonElement? {
        // Null when no configuration has loaded yet, when there are no custom values, or when the
        // key is absent.
        return config?.customValues?.get(forKey)
    }

    /**
     * Get the current configuration styling
     */
    val configurationStyle: ConfigStyle?
        get() = config?.let { it.style }

    /**
     * Check to see if the configuration has been loaded yet.
     */
    val isConfigLoaded: Boolean
        get() = config != null

    /**
     * Remove a configuration listener
     */
    fun removeConfigListener(listener: Listener) {
        listeners.remove(listener)
    }
}
