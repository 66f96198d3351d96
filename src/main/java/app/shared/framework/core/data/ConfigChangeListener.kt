/*
 * Receives each newly loaded app config from the config loader.
 */
package app.shared.framework.core.data

import app.shared.framework.core.config.model.AppConfig

interface ConfigChangeListener {
    fun onNewConfig(newConfig: AppConfig)
}
