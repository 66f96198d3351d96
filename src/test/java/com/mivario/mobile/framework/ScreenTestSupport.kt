/*
 * Gives Robolectric tests a host activity whose config and every contribution come from mutable
 * companion fields, plus a base class that starts that activity, runs the main looper and tears
 * shared state down. A test sets the companion fields and calls start, which stores the config and
 * builds the activity through setup. It then reads controllers and Koin objects. After each test,
 * stopFramework resets the companion and stops Koin so the next test begins from defaults.
 */
package com.mivario.mobile.framework

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import org.junit.After
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * A host screen whose config and contributions the test sets.
 */
class TestScreen : MainScreenActivity() {
    /**
     * State lives in the companion so tests can set it before the activity exists. Because it is
     * static, reset must restore every field after each test.
     */
    companion object {
        var config: String? = null
        var jsInjections: Map<Int, List<JsInjection>> = emptyMap()
        var jsInterfaces: List<JsInterfaceInjection> = emptyList()
        var interceptors: List<RequestInterceptor> = emptyList()
        var sectionListeners: Map<Int, List<WebSectionListener>> = emptyMap()
        var loginListeners: List<LoginEventListener> = emptyList()
        var jsFileNames: List<String> = emptyList()
        var cssInterceptors = false
        var downloads: ((TestScreen) -> FileDownloadDelegate)? = null
        /**
         * 5 * 60 * 1000 is 300000 ms, five minutes; reset sets the same value back.
         */
        var loginCheckDelay = 5 * 60 * 1000L
        val events = mutableListOf<String>()

        fun reset() {
            config = null; jsInjections = emptyMap(); jsInterfaces = emptyList(); interceptors = emptyList()
            sectionListeners = emptyMap(); loginListeners = emptyList(); events.clear()
            jsFileNames = emptyList(); cssInterceptors = false; downloads = null; loginCheckDelay = 5 * 60 * 1000L
        }
    }

    /**
     * A null config gives null. Non-null text must parse as a JSON object, or parsing throws.
     */
    override suspend fun getConfig(): JsonObject? = config?.let { JsonParser.parseString(it).asJsonObject }
    override fun getJsInjections() = jsInjections
    override fun getJsInterfaces() = jsInterfaces
    override fun getInterceptors() = interceptors
    override fun getSectionListeners() = sectionListeners
    override fun getLoginListeners() = loginListeners
    override fun getJsFileNames() = jsFileNames
    override fun areCssInterceptorsEnabled() = cssInterceptors
    /**
     * The factory is invoked with this screen on every call, so a recreated screen gets a delegate
     * bound to itself.
     */
    override fun getFileDownloadDelegate() = downloads?.invoke(this)
    override val loginCheckDelay get() = Companion.loginCheckDelay
    override fun onLoginSectionReady() { events += "loginReady" }
    override fun onSectionsReady() { events += "sectionsReady" }
}

abstract class ScreenTestSupport {
    @After
    fun stopFramework() {
        TestScreen.reset()
        // Stops the global Koin context that koin() reads from, so the next test does not see this
        // test's objects.
        stopKoin()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The intent's data is the deep link URI, or null when there is none. idle after setup runs
     * the work the screen posted while it was being created.
     */
    fun start(config: String? = null, deepLink: String? = null): ActivityController<TestScreen> {
        TestScreen.config = config
        val intent = Intent(Intent.ACTION_VIEW, deepLink?.let(Uri::parse))
        return Robolectric.buildActivity(TestScreen::class.java, intent).setup().also { idle() }
    }

    inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    /**
     * Builds a config with one section per URL, each titled S. tiers is spliced in as raw JSON,
     * and extra goes after sectionTiers, so extra has to start with a comma.
     */
    fun sections(vararg urls: String, tiers: String = "[[0]]", extra: String = "") = """
        { "sections": [${urls.joinToString { """{ "title": "S", "url": "$it" }""" }}],
          "sectionTiers": { "defaultSectionIndex": 0, "tierSectionIndices": $tiers } $extra }
    """
}
