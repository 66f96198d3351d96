package sdk.core.app.shared.data

import app.shared.framework.core.data.ConfigLoader
import sdk.core.app.shared.AppDescriptor
import timber.log.Timber

/**
 * Starts the framework's own reporting for the host app: its config listener hears every new
 * config.
 */
class AnalyticsInitializer(private val configLoader: ConfigLoader) {
    fun initialize(descriptor: AppDescriptor) {
        Timber.i("Framework for ${descriptor.packageName} ${descriptor.appDetail.versionName} (${descriptor.appDetail.versionCode})")
        configLoader.addListener(descriptor.configListener)
    }
}
