/*
 * Declares the Koin definitions: one app-wide module of singletons, and a module for each main
 * screen built around that activity. Each single is created on its first lookup and then shared.
 * Each get() is resolved by the type of the constructor parameter it fills, from whichever loaded
 * module provides that type.
 */
package sdk.core.app.shared.di

import app.shared.framework.core.biometrics.BiometricsManager
import app.shared.framework.core.css.CssInterceptorManager
import app.shared.framework.core.data.CartRepository
import app.shared.framework.core.data.ConfigLoader
import app.shared.framework.core.data.InjectionRegistry
import app.shared.framework.core.data.LoginSessionPolicy
import app.shared.framework.core.data.SectionLoadingTracker
import app.shared.framework.core.data.SectionTomeRegistry
import app.shared.framework.core.data.login.LoginInfoRepository
import app.shared.framework.core.data.login.SessionStateRepository
import app.shared.framework.core.data.login.SessionStateRepositoryImpl
import app.shared.framework.core.js.source.InjectionSourceFactory
import app.shared.framework.core.section.factory.SectionFactory
import app.shared.framework.core.tabbar.TabBarManager
import app.shared.framework.core.config.model.AppConfig
import com.mivario.mobile.framework.MainScreenActivity
import com.mivario.mobile.framework.exported.controllers.CartController
import com.mivario.mobile.framework.exported.controllers.ConfigController
import com.mivario.mobile.framework.exported.controllers.LoginInfoController
import com.mivario.mobile.framework.exported.controllers.NativeViewController
import com.mivario.mobile.framework.exported.controllers.NetworkController
import com.mivario.mobile.framework.js.injections.IInjectionFactory
import com.mivario.mobile.framework.js.injections.IInjectionLibrary
import com.mivario.mobile.framework.js.injections.InjectionFactory
import com.mivario.mobile.framework.js.injections.InjectionLibrary
import core.assets.AssetsLoader
import core.auth.injection.BiometricsStarterClient
import framework.internal.core.base.handlers.FileChooserHandler
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.bind
import org.koin.dsl.module
import sdk.core.app.shared.config.ConfigListener
import sdk.core.app.shared.data.AnalyticsInitializer
import sdk.core.app.shared.data.NativeViewRepository
import timber.log.Timber

object AppKoinModules {
    val modules: List<Module> = listOf(module {
        single { AssetsLoader(androidContext()) }
        single { ConfigLoader(get()) }
        // The bound listener only logs how many sections each new config has.
        single<ConfigListener> {
            object : ConfigListener {
                override fun onNewConfig(newConfig: AppConfig) = Timber.d("New config with ${newConfig.sections.size} sections")
            }
        }
        single { AnalyticsInitializer(get()) }
        single { LoginInfoRepository(androidContext()) }
        single<SessionStateRepository> { SessionStateRepositoryImpl() }
        // bind makes the same CartRepository instance available when CartController is requested.
        single { CartRepository() } bind CartController::class
        single { LoginSessionPolicy(androidContext()) }
        single { NativeViewRepository() }
        single { SectionLoadingTracker() }
        single<IInjectionLibrary> { InjectionLibrary() }
        single { SectionTomeRegistry() }
        single { InjectionRegistry() }
        single { CssInterceptorManager(get()) }
        single { FileChooserHandler() }
        single { ConfigController(get()) }
        single { NetworkController(get()) }
        single { LoginInfoController(get()) }
        single { NativeViewController(get()) }
    })

    /**
     * What belongs to one main screen: its views, its biometric prompt and the injections built
     * for them. The screen loads it before it builds its presenter.
     */
    fun activityModule(activity: MainScreenActivity): Module = module {
        // Captures this activity: its geolocation handler and its openBrowserDialog are tied to
        // this instance, so the factory keeps using this screen's objects.
        single { SectionFactory(activity, get(), get(), get(), get(), get(), activity.geolocationHandler, activity::openBrowserDialog) }
        single { TabBarManager(activity) }
        // One BiometricsManager fills both roles. The object that holds a biometric injection's
        // offer is therefore also the one that starts the prompt.
        single { BiometricsManager(activity) } bind BiometricsStarterClient::class
        // Koin resolves all five dependencies by type, from this module or the app-wide one.
        single<IInjectionFactory> { InjectionFactory(get(), get(), get(), get(), get()) }
        single { InjectionSourceFactory(get(), get()) }
    }
}
