/*
 * Drives TestScreen through Robolectric to check how the main screen turns a JSON config into a
 * login section, web sections and a tab bar, and how it reacts to session changes, deep links and
 * page loading. Each test builds a config string (loginConfig, sections or deepLinkConfig) and
 * passes it to start. It then triggers events: setLoggedIn on the SessionStateRepository taken
 * from Koin, tab clicks, or page start and finish. Finally it checks view visibility, section URLs
 * and the events TestScreen records. TestScreen's companion and Koin are shared across tests, so
 * the base class's @After reset has to run between them.
 */
package com.mivario.mobile.framework

import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.shared.framework.core.data.login.SessionStateRepository
import com.mivario.mobile.framework.exported.controllers.ConfigController
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionTyped
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.support.network.onLoadedEnough
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest : ScreenTestSupport() {

    /**
     * Two sections in one tier plus a conditional auth block. Tests using this config expect the
     * login check URL to load in the login section first, and the sections to exist only after
     * setLoggedIn(true); the logout test shows the count dropping back to 0.
     */
    private val loginConfig = """
        { "sections": [{ "title": "Home", "url": "https://shop.test/" }, { "title": "Cart", "url": "https://shop.test/cart" }],
          "sectionTiers": { "defaultSectionIndex": 0, "tierSectionIndices": [[0]] },
          "auth": { "type": "conditional", "loginCheck": { "url": "https://shop.test/login" } } }
    """

    /**
     * Reads a layout view's visibility by id; a missing id throws here instead of yielding a
     * value.
     */
    private fun TestScreen.visibility(id: Int) = findViewById<View>(id).visibility

    @Test
    fun configFromTheAssetBuildsItsLoginSectionAndSections() {
        val screen = start().get()

        assertEquals("127.0.0.1", ConfigController.get().getConfigurationCustomValue("host")!!.asString)
        assertEquals("http://127.0.0.1/login", screen.getLoginSectionController().currentUrl)
        // Sections appear only once the session is logged in. idle runs the main looper so the
        // posted work finishes before the controllers are read. The second section's null URL
        // shows it has not loaded yet.
        koin<SessionStateRepository>().setLoggedIn(true)
        idle()
        assertEquals(listOf("http://127.0.0.1/", null), screen.getSectionControllers().map { it.currentUrl })
    }

    @Test
    fun embeddedConfigGivesCustomValuesAndStyle() {
        // extra is spliced after sectionTiers inside the top-level object, so it has to begin with
        // a comma.
        start(sections("https://shop.test/", extra = """, "style": { "tabBarColor": "#000000" }, "customValues": { "key": 7 }"""))

        assertEquals(7, ConfigController.get().getConfigurationCustomValue("key")!!.asInt)
        assertEquals("#000000", ConfigController.get().configurationStyle!!.tabBarColor)
        // An unknown custom key gives null rather than throwing.
        assertNull(ConfigController.get().getConfigurationCustomValue("missing"))
    }

    @Test
    fun loginSectionHidesWhileLoadingShowsAndFinishesIntoTheContent() {
        val screen = start(loginConfig).get()
        val login = screen.getLoginSectionController()
        assertEquals("https://shop.test/login", login.currentUrl)
        // Only the login hook has fired, because no user is logged in yet, so onSectionsReady has
        // not run.
        assertEquals(listOf("loginReady"), TestScreen.events)

        // While the login page loads, the shared progress view shows. After loading, progress and
        // splash go away and the login view appears.
        started(login)
        assertEquals(View.VISIBLE, screen.visibility(R.id.main_progress))
        loaded(login)
        assertEquals(View.GONE, screen.visibility(R.id.main_progress))
        assertEquals(View.GONE, screen.visibility(R.id.main_splash))
        assertEquals(View.VISIBLE, screen.visibility(R.id.main_login))

        // Logging in hides the login view, adds sectionsReady to events exactly once and loads
        // section 0, the defaultSectionIndex.
        koin<SessionStateRepository>().setLoggedIn(true)
        assertEquals(View.GONE, screen.visibility(R.id.main_login))
        assertEquals(listOf("loginReady", "sectionsReady"), TestScreen.events)
        assertEquals("https://shop.test/", screen.getSectionControllers()[0].currentUrl)
    }

    @Test
    fun tabsSwitchLoadOnFirstSelectionAndReselect() {
        // Default tiers [[0]] load only home at start, which is why cart's URL is null until its
        // tab is first clicked.
        val screen = start(sections("https://shop.test/", "https://shop.test/cart")).get()
        val tabs = screen.findViewById<ViewGroup>(R.id.tab_bar)
        val content = screen.findViewById<ViewGroup>(R.id.main_content)
        val cart = screen.getSectionControllers()[1]
        var reselected = 0
        // Counts calls of the delegate that runs when the already active section's tab is clicked
        // again.
        cart.setSameSectionSelectDelegate { reselected++ }
        assertEquals(View.VISIBLE, tabs.visibility)
        assertNull(cart.currentUrl)

        // The first click on tab 1 loads the cart URL, makes section 1 active and swaps which
        // main_content child is visible (0 hidden, 1 shown).
        tabs.getChildAt(1).performClick()
        assertEquals("https://shop.test/cart", cart.currentUrl)
        assertEquals(listOf(View.GONE, View.VISIBLE), (0..1).map { content.getChildAt(it).visibility })
        assertEquals(1, screen.sectionNavigationController.activeSectionIndex)

        // Clicking the active tab again runs the reselect delegate, so reselected goes from 0 to
        // 1.
        tabs.getChildAt(1).performClick()
        assertEquals(1, reselected)
    }

    @Test
    fun oneSectionHasNoTabBar() {
        // With a single section the tab bar is hidden.
        val screen = start(sections("https://shop.test/")).get()

        assertEquals(View.GONE, screen.visibility(R.id.tab_bar))
    }

    @Test
    fun tiersLoadOneAfterAnother() {
        // Tiers [[0], [1, 2]] put home in tier 0 and a and b in tier 1. Tier 1 loads only after
        // home has loaded, so a is still null before loaded(home).
        val screen = start(sections("https://shop.test/", "https://shop.test/a", "https://shop.test/b", tiers = "[[0], [1, 2]]")).get()
        val (home, a, b) = screen.getSectionControllers()
        assertNull(a.currentUrl)

        loaded(home)

        assertEquals(listOf("https://shop.test/a", "https://shop.test/b"), listOf(a.currentUrl, b.currentUrl))
    }

    /**
     * Adds a deepLinks pattern to the cart section by text replacement. The search text must match
     * the output of sections() character for character, or the config carries no deep link. Inside
     * the raw string, \\. reaches JSON as \. and so becomes a regex escape for a literal dot.
     */
    private val deepLinkConfig = sections("https://shop.test/", "https://shop.test/cart")
        .replace(""""url": "https://shop.test/cart" }""", """"url": "https://shop.test/cart", "deepLinks": ["https://shop\\.test/cart/.*"] }""")

    @Test
    fun deepLinkOpensInTheSectionThatHandlesIt() {
        val screen = start(deepLinkConfig, deepLink = "https://shop.test/cart/7").get()

        assertEquals("https://shop.test/cart/7", screen.getSectionControllers()[1].currentUrl)
        assertEquals(1, screen.sectionNavigationController.activeSectionIndex)
    }

    @Test
    fun deepLinkNoSectionHandlesOpensInTheDefaultSection() {
        // A link matching no section's pattern opens in section 0, the defaultSectionIndex, which
        // stays active.
        val screen = start(deepLinkConfig, deepLink = "https://shop.test/unknown").get()

        assertEquals("https://shop.test/unknown", screen.getSectionControllers()[0].currentUrl)
        assertEquals(0, screen.sectionNavigationController.activeSectionIndex)
    }

    @Test
    fun otherSectionsRefreshAfterLoginAndLogout() {
        // Tier [[0, 1]] loads both sections at start, so each one has a web view to reload.
        val screen = start(sections("https://shop.test/", "https://shop.test/cart", tiers = "[[0, 1]]")).get()
        val cart = shadow(screen.getSectionControllers()[1])
        val home = shadow(screen.getSectionControllers()[0])
        val session = koin<SessionStateRepository>()

        // After login, cart (not the active section) has been reloaded once, and logout brings it
        // to 2. The active home section keeps a count of 0 throughout.
        session.setLoggedIn(false)
        session.setLoggedIn(true)
        assertEquals(1, cart.reloadInvocations)
        session.setLoggedIn(false)
        assertEquals(2, cart.reloadInvocations)
        assertEquals(0, home.reloadInvocations)
    }

    @Test
    fun logoutWithAConditionalFormReturnsToTheLoginSection() {
        val screen = start(loginConfig).get()
        val session = koin<SessionStateRepository>()
        session.setLoggedIn(true)
        assertEquals(2, screen.getSectionControllers().size)

        // With conditional auth, logout removes all sections (2 drops to 0), hides the tab bar and
        // shows the login section at its login URL again.
        session.setLoggedIn(false)

        assertEquals(View.VISIBLE, screen.visibility(R.id.main_login))
        assertEquals(View.GONE, screen.visibility(R.id.tab_bar))
        assertEquals(0, screen.getSectionControllers().size)
        assertEquals("https://shop.test/login", screen.getLoginSectionController().currentUrl)
    }

    @Test
    fun hostInjectionsInterfacesAndInterceptorsReachTheirSections() {
        // Contributions go into TestScreen's companion before start, because the screen reads them
        // through its overrides while building sections. The injection map is keyed by section
        // index, so host() belongs to section 1 (cart) only. The interface and the interceptor
        // have no index, and the test expects them on login, home and cart.
        val hostInterface = object : JsInterfaceInjection { override val name = "Host" }
        val answer = WebResourceResponse("text/plain", "UTF-8", null)
        TestScreen.jsInjections = mapOf(1 to listOf(JsInjectionTyped("host()", JsInjection.RunType.Start)))
        TestScreen.jsInterfaces = listOf(hostInterface)
        TestScreen.interceptors = listOf(object : RequestInterceptor {
            // Answers only requests to host api.test; any other host gets null and passes through.
            override fun intercept(request: WebResourceRequest) = answer.takeIf { request.url.host == "api.test" }
        })
        val screen = start(loginConfig).get()
        val login = screen.getLoginSectionController()
        val loginWebView = webView(login)
        // The interceptor already works on the login section before anyone logs in.
        assertSame(answer, shadow(login).webViewClient.shouldInterceptRequest(loginWebView, request("https://api.test/x")))
        koin<SessionStateRepository>().setLoggedIn(true)
        val (home, cart) = screen.getSectionControllers()

        // Once cart starts loading its own URL, its last evaluated script is the Start injection
        // host().
        started(cart, "https://shop.test/cart")
        assertEquals("host()", shadow(cart).lastEvaluatedJavascript)
        // Home also evaluates a script on start, but not host(), since that injection is bound to
        // index 1.
        started(home)
        assertNotNull(shadow(home).lastEvaluatedJavascript)
        assert(shadow(home).lastEvaluatedJavascript != "host()")
        assertSame(hostInterface, shadow(home).getJavascriptInterface("Host"))
        assertSame(answer, shadow(cart).webViewClient.shouldInterceptRequest(webView(cart), request("https://api.test/y")))
        // A request to a host other than api.test is not intercepted.
        assertNull(shadow(cart).webViewClient.shouldInterceptRequest(webView(cart), request("https://shop.test/y")))
    }

    @Test
    fun spinnerSectionProgressAndSplash() {
        // Before any page loads, both the main progress and the splash show. The section's own
        // progress view is the first child of section_progress.
        val screen = start(sections("https://shop.test/")).get()
        val home = screen.getSectionControllers()[0]
        val sectionProgress = screen.findViewById<ViewGroup>(R.id.section_progress).getChildAt(0)
        assertEquals(View.VISIBLE, screen.visibility(R.id.main_progress))
        assertEquals(View.VISIBLE, screen.visibility(R.id.main_splash))

        started(home)
        assertEquals(View.VISIBLE, sectionProgress.visibility)
        // Finishing the load hides the section progress together with the main progress and the
        // splash.
        loaded(home)

        assertEquals(View.GONE, sectionProgress.visibility)
        assertEquals(View.GONE, screen.visibility(R.id.main_progress))
        assertEquals(View.GONE, screen.visibility(R.id.main_splash))
    }

    @Test
    fun onLoadedEnoughByDefaultWaitsForThePageToBeLoadedEnough() {
        // By default onLoadedEnough does not fire when the chrome client reports progress 10. It
        // fires exactly once when the page finishes, so shown goes 0 then 1.
        val home = start(sections("https://shop.test/")).get().getSectionControllers()[0]
        var shown = 0
        home.onLoadedEnough { shown++ }
        started(home)
        webView(home).let { shadowOf(it).webChromeClient!!.onProgressChanged(it, 10) }
        assertEquals(0, shown)

        loaded(home)
        assertEquals(1, shown)
    }
}
