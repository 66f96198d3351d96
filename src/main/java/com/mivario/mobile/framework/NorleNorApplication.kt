/*
 * Sets up dependency injection and shared services when the app process starts. onCreate starts
 * Koin with KoinAppConfig when no global context exists, or otherwise loads AppKoinModules into
 * the existing one. It then builds an AppDescriptor from the injected ConfigListener, the package
 * name and AppUtils.getAppDetail, and passes it to the analytics and login-info initializers.
 * Subclasses can override setupAnalytics, which runs after Koin is ready but before those
 * initializers.
 */
package com.mivario.mobile.framework

import app.shared.framework.core.AppUtils
import sdk.core.app.shared.AppDescriptor
import sdk.core.app.shared.KoinAppConfig
import sdk.core.app.shared.config.ConfigListener
import sdk.core.app.shared.data.AnalyticsInitializer
import app.shared.framework.core.data.login.LoginInfoRepository
import sdk.core.app.shared.di.AppKoinModules
import android.app.Application
import com.mivario.mobile.framework.exported.controllers.ConfigController
import com.mivario.mobile.framework.exported.controllers.LoginInfoController
import com.mivario.mobile.framework.exported.controllers.NativeViewController
import com.mivario.mobile.framework.exported.controllers.NetworkController
import org.koin.android.ext.android.getKoinScope
import org.koin.core.context.GlobalContext
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin

open class NorleNorApplication : Application()
{
    companion object {
        val Version = "3.7.1.1"
    }

    override fun onCreate()
    {
        // Reusing an existing global context keeps a Koin instance that was already started,
        // because calling startKoin a second time throws.
        val koinApp = GlobalContext.getOrNull()
        if (koinApp == null)
            startKoin(KoinAppConfig(this))
        else
            loadKoinModules(AppKoinModules.modules)

        setupAnalytics()
        val listener = getKoinScope().get<ConfigListener>()
        val packageName = packageManager.getPackageInfo(this.packageName, 0).packageName
        val descriptor = AppDescriptor(listener, packageName, AppUtils.getAppDetail(this))
        getKoinScope().get<AnalyticsInitializer>().initialize(descriptor)
        getKoinScope().get<LoginInfoRepository>().initialize(descriptor)

        // Resolve the exported controllers so their singletons are registered
        getKoinScope().get<ConfigController>()
        getKoinScope().get<NetworkController>()
        getKoinScope().get<LoginInfoController>()
        getKoinScope().get<NativeViewController>()
        super.onCreate()
    }

    /**
     * Empty by default, so overriding it is optional.
     */
    open fun setupAnalytics() {}
}
