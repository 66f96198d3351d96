package sdk.core.app.shared

import android.app.Application
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import sdk.core.app.shared.di.AppKoinModules

/**
 * Starts Koin for the host app with the framework's modules.
 */
class KoinAppConfig(private val application: Application) : (KoinApplication) -> Unit {
    override fun invoke(koinApplication: KoinApplication) {
        koinApplication.androidContext(application)
        koinApplication.modules(AppKoinModules.modules)
    }
}
