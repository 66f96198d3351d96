package com.mivario.acceleraqa

import android.content.Context
import com.mivario.acceleraqa.utils.MainActivityManager
import com.mivario.mobile.framework.NorleNorApplication
import com.norlenor.NorleNor

/**
 * The app's Application: the framework's, with the analytics SDK started from the settings.
 */
class AcceleraqaApplication : NorleNorApplication() {
    override fun setupAnalytics() {
        MainActivityManager.getInstance(this).init()
        NorleNor.init(this, AnalyticsConfiguration(this))
    }

    /**
     * The SDK's key and backend address, from the app's settings.
     */
    class AnalyticsConfiguration(context: Context) : NorleNor.Configuration() {
        init {
            apiKey = context.getString(R.string.analytics_api_key)
            environmentProtocol = context.getString(R.string.analytics_protocol)
            environmentDomain = context.getString(R.string.analytics_domain)
            hasEnvironmentSubdomain = context.resources.getBoolean(R.bool.analytics_subdomain)
        }
    }
}
