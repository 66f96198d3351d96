/*
 * Tests, under Robolectric, how a screen started from a JSON section config reads login state,
 * stores and presets credentials, runs background login checks and biometric logins, and injects
 * scripts, CSS, hidden elements, cart counting and stylesheet additions. Each test builds its auth
 * config with config, conditional or persistent, starts the screen with the inherited start
 * helper, then calls show so ScriptedWebView answers every script a web view runs from one Page.
 * tick advances the main looper in 200 ms steps, and closePages resets ScriptedWebView and closes
 * every Page after each test.
 */
package com.mivario.mobile.framework

import android.hardware.biometrics.BiometricManager
import android.os.Looper
import android.view.View
import android.webkit.WebView
import app.shared.framework.core.data.CartRepository
import app.shared.framework.core.data.login.LoginInfoRepository
import app.shared.framework.core.data.login.SessionStateRepository
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.controllers.CartController
import com.mivario.mobile.framework.exported.listeners.CartValueListener
import com.mivario.mobile.framework.section.WebSectionController
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import java.net.InetSocketAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class LoginInjectionsTest : ScreenTestSupport() {
    /**
     * Every Page a test creates goes here, including those built without show, so closePages can
     * close it.
     */
    private val pages = mutableListOf<Page>()
    /**
     * Callback names in firing order; filled only after recordLoginEvents.
     */
    private val loginEvents = mutableListOf<String>()

    /**
     * Spliced after a comma into an auth object; stageOne selectors match loginPage and stageTwo
     * selectors match the code form of the persistent login test.
     */
    private val form = """
        "formDetails": { "presetEnabled": true, "stageOneEnabled": true, "biometricEnabled": true,
          "stageOne": { "form": "form#login", "submitButton": "button[type=\"submit\"]", "login": "input[name=\"user\"]", "password": "input[name=\"pass\"]" },
          "stageTwo": { "form": "form#code", "login": "input[name=\"user2\"]", "password": "input[name=\"otp\"]" } }
    """
    private val loginPage = """<form id="login"><input name="user"><input name="pass" type="password"><button type="submit">Go</button></form>"""
    /**
     * An empty state script; with it the tests expect a password form to read as logged out, an
     * error element as a failed login and a logout link as logged in.
     */
    private val defaultState = """, "loginState": { "script": { "source": "" } }"""
    private val accountPage = """<a href="/logout">Log out</a>"""

    @After
    fun closePages() {
        // ScriptedWebView holds its page function and recorded loads between tests, so it is reset
        // every time.
        ScriptedWebView.reset()
        pages.forEach(Page::close)
    }

    /**
     * tiers puts every section index in one tier: two URLs give "[[0, 1]]", the default single URL
     * "[[0]]"; extra follows the auth value in the same JSON.
     */
    private fun config(auth: String, vararg urls: String = arrayOf("http://127.0.0.1:8080/"), extra: String = "") =
        sections(*urls, tiers = "[[${urls.indices.joinToString()}]]", extra = """, "auth": $auth $extra""")

    /**
     * Auth of type conditional whose login check loads /login; extra goes before the closing
     * brace, so it must begin with a comma.
     */
    private fun conditional(extra: String = "") = """{ "type": "conditional", "loginCheck": { "url": "http://127.0.0.1:8080/login" } $extra }"""

    /**
     * Same as conditional but always_persistent, under which the tests expect stored credentials
     * to be submitted without the user.
     */
    private fun persistent(extra: String = "") = """{ "type": "always_persistent", "loginCheck": { "url": "http://127.0.0.1:8080/login" } $extra }"""

    /**
     * From now on every web view runs its scripts in this page.
     */
    private fun show(html: String, url: String = "http://127.0.0.1:8080/"): Page = Page(html, url).also { page ->
        pages += page
        // Tests that need a different page per web view replace this with a lambda that checks
        // ScriptedWebView.evaluating.
        ScriptedWebView.page = page::eval
    }

    /**
     * Each step runs 200 ms of delayed main-looper work, which is when repeated login-state checks
     * happen between page changes.
     */
    private fun tick(times: Int = 1) = repeat(times) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)) }

    private fun recordLoginEvents() {
        TestScreen.loginListeners = listOf(object : LoginEventListener() {
            override fun onLoggedIn() { loginEvents += "loggedIn" }
            override fun onLoginRequired() { loginEvents += "loginRequired" }
            override fun onLoginSuccessful() { loginEvents += "loginSuccessful" }
            override fun onLoginFailed() { loginEvents += "loginFailed" }
            override fun onReLoginRequired() { loginEvents += "reLoginRequired" }
            override fun onLoggedOut() { loginEvents += "loggedOut" }
        })
    }

    private fun TestScreen.login(): WebSectionController = getLoginSectionController()

    private fun TestScreen.home(): WebSectionController = getSectionControllers()[0]

    /**
     * The eval result is JSON text, so a string comes back quoted: an empty field reads as "\"\"".
     */
    private fun Page.value(name: String) = eval("document.querySelector('[name=$name]').value")

    @Test
    fun configScriptLoginStateDrivesTheSessionAndTheLoginEvents() {
        recordLoginEvents()
        val screen = start(config(conditional(""", "loginState": { "script": { "source": "document.body.dataset.state" } }"""))).get()

        show("""<body data-state="isNotLoggedIn">""")
        // Only this first load is signalled; the later state changes are picked up by ticks alone.
        loaded(screen.login())
        tick()
        assertEquals(listOf("loginRequired"), loginEvents)

        show("""<body data-state="loginError">""")
        tick()
        assertEquals(listOf("loginRequired", "loginFailed"), loginEvents)

        show("""<body data-state="isLoggedIn">""")
        tick()
        assertEquals(listOf("loginRequired", "loginFailed", "loginSuccessful"), loginEvents)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.main_login).visibility)
    }

    @Test
    fun aLoginOnTheScreenCreatedAgainAfterARotationStays() {
        val first = start(config(conditional(""", "loginState": { "script": { "source": "document.body.dataset.state" } }""")))
        val oldLogin = webView(first.get().login())
        show("""<body data-state="isNotLoggedIn">""")
        loaded(first.get().login())
        tick()

        val screen = first.recreate().also { idle() }.get()
        // Captured before show replaces it, so the old screen's view can still be answered with
        // the logged-out page.
        val loggedOut = ScriptedWebView.page
        val loggedIn = show("""<body data-state="isLoggedIn">""")
        // The replaced screen's login view keeps seeing isNotLoggedIn while every other view sees
        // isLoggedIn; the login must stay hidden regardless.
        ScriptedWebView.page = { if (ScriptedWebView.evaluating === oldLogin) loggedOut(it) else loggedIn.eval(it) }
        TestScreen.events.clear()
        loaded(screen.login())
        // Many ticks give the old view repeated chances to report logged out; still only
        // sectionsReady may follow.
        tick(10)

        assertEquals(listOf("sectionsReady"), TestScreen.events)
        assertEquals(View.GONE, screen.findViewById<View>(R.id.main_login).visibility)
    }

    @Test
    fun urlPatternLoginStateDrivesTheSession() {
        recordLoginEvents()
        // A URL matching pattern reads as a login page and one matching url as a logged-in page.
        start(config(persistent(""", "loginState": { "url": ".*/account.*", "pattern": ".*/login.*" }""")))

        show("", "http://127.0.0.1:8080/login?next=cart")
        tick()
        show("", "http://127.0.0.1:8080/account")
        tick()

        assertEquals(listOf("reLoginRequired", "loginSuccessful"), loginEvents)
    }

    @Test
    fun defaultLoginStateCountsALoginFormThreeTimesAndReadsErrorsAndTheLogoutLink() {
        recordLoginEvents()
        val screen = start(config(conditional(defaultState))).get()

        show(loginPage)
        loaded(screen.login())
        // Two ticks see the form but report nothing; the event comes with the third sighting.
        tick(2)
        assertEquals(emptyList<String>(), loginEvents)
        tick()
        assertEquals(listOf("loginRequired"), loginEvents)

        // A password form with an .error element reads as a failed login.
        show("""<form><input type="password"><p class="error">Wrong password</p></form>""")
        loaded(screen.login())
        tick()
        show(accountPage)
        loaded(screen.login())
        tick()
        assertEquals(listOf("loginRequired", "loginFailed", "loginSuccessful"), loginEvents)
    }

    @Test
    fun persistentLoginSubmitsTheStoredCredentialsInBothLoginSteps() {
        val screen = start(config(persistent(", $form"))).get()
        // The Kotlin literal is p\'w, a backslash and a quote, and must reach the field unchanged
        // through the injected script.
        koin<LoginInfoRepository>().save("ana@shop.test", "p\\'w")

        val first = show(loginPage)
        loaded(screen.home())
        // finish returns what the page did; submits holds one name-to-value map per form
        // submission.
        assertEquals(listOf(mapOf("user" to "ana@shop.test", "pass" to "p\\'w")), first.finish().submits)

        // The stageTwo form gets the same stored login and password in its own fields.
        val second = show("""<form id="code"><input name="user2"><input name="otp" type="password"></form>""")
        loaded(screen.home())
        assertEquals(listOf(mapOf("user2" to "ana@shop.test", "otp" to "p\\'w")), second.finish().submits)
    }

    @Test
    fun theCredentialsTheUserSubmitsAreKeptOnceLoggedInAndPresetInTheNextForm() {
        val screen = start(config(conditional(", $form"))).get()
        val login = screen.login()

        val page = show(loginPage)
        loaded(login)
        assertEquals("\"\"", page.value("user"))
        page.eval("document.querySelector('[name=user]').value = 'bo@shop.test'; document.querySelector('[name=pass]').value = 'pw'")
        page.eval("document.querySelector('button').click()")
        val sent = page.finish()
        // The requests the click produced are passed to the login view's client, which is how the
        // typed credentials reach the app.
        sent.requests.forEach { shadow(login).webViewClient.shouldInterceptRequest(webView(login), request(it)) }
        // While logged out the captured credentials are not stored; switching to logged in stores
        // them.
        koin<SessionStateRepository>().setLoggedIn(false)
        assertEquals("", koin<LoginInfoRepository>().username)
        koin<SessionStateRepository>().setLoggedIn(true)
        assertEquals("bo@shop.test" to "pw", koin<LoginInfoRepository>().run { username to password })

        val next = show(loginPage)
        loaded(screen.home())
        // Only the login is preset in the next form; the password field stays empty.
        assertEquals("\"bo@shop.test\"", next.value("user"))
        assertEquals("\"\"", next.value("pass"))
    }

    /**
     * Content is showing with stored credentials; a page start in the section finds a login check
     * due, which loads the check page in a hidden web view that is given this page.
     */
    private fun backgroundCheck(auth: String, checkHtml: String): Triple<TestScreen, WebView, Page> {
        // With no delay the first page start in the section finds a login check due.
        TestScreen.loginCheckDelay = 0
        val screen = start(config(auth)).get()
        koin<LoginInfoRepository>().save("ana@shop.test", "pw")
        koin<SessionStateRepository>().setLoggedIn(true)
        val home = Page(accountPage).also(pages::add)
        val check = Page(checkHtml, "http://127.0.0.1:8080/login").also(pages::add)
        // The content view reads the logged-in account page; any other view, the hidden check
        // view, gets the check page.
        ScriptedWebView.page = { if (ScriptedWebView.evaluating === webView(screen.home())) home.eval(it) else check.eval(it) }

        started(screen.home())
        val (view, url) = ScriptedWebView.loads.last()
        assertEquals("http://127.0.0.1:8080/login", url)
        // The page callbacks are fired on the hidden view by hand so its client starts evaluating
        // the check page.
        shadowOf(view).webViewClient.onPageStarted(view, url, null)
        shadowOf(view).webViewClient.onPageFinished(view, url)
        // Three ticks, as the default state reading needs three sightings of a login form.
        tick(3)
        return Triple(screen, view, check)
    }

    @Test
    fun backgroundCheckThatFindsTheUserLoggedInEnds() {
        val (screen, view, _) = backgroundCheck(persistent(defaultState), accountPage)

        assertTrue(shadowOf(view).wasDestroyCalled())
        assertEquals(View.GONE, screen.findViewById<View>(R.id.main_progress).visibility)
    }

    @Test
    fun backgroundCheckWithPersistentLoginLogsInAgainBehindTheSpinner() {
        val (screen, view, check) = backgroundCheck(persistent("$defaultState, $form"), loginPage)

        // With always_persistent auth the stored credentials go into the check page's form, the
        // hidden view is kept and the spinner stays up.
        assertEquals(listOf(mapOf("user" to "ana@shop.test", "pass" to "pw")), check.finish().submits)
        assertFalse(shadowOf(view).wasDestroyCalled())
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.main_progress).visibility)
    }

    @Test
    fun backgroundCheckThatFindsTheUserLoggedOutReloadsTheSectionAndLogsOut() {
        val (screen, _, _) = backgroundCheck(conditional("$defaultState, $form"), loginPage)

        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.main_login).visibility)
        // A logged-out result under conditional auth shows the login overlay and clears the
        // content sections.
        assertEquals(0, screen.getSectionControllers().size)
    }

    @Test
    fun biometricLoginNeedsStoredCredentialsAndHardwareAndAnyOtherLoginCancelsIt() {
        val screen = start(config(conditional(", $form"))).get()
        val biometrics = screen.biometricsController
        val hardware = Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java))
        assertFalse(biometrics.isBiometricsPossible)
        koin<LoginInfoRepository>().save("ana@shop.test", "pw")
        hardware.setCanAuthenticate(false)
        assertFalse(biometrics.isBiometricsPossible)
        hardware.setCanAuthenticate(true)
        assertTrue(biometrics.isBiometricsPossible)

        val page = show(loginPage)
        loaded(screen.login())
        biometrics.startBiometricAuthInActiveSection()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        assertEquals(listOf(mapOf("user" to "ana@shop.test", "pass" to "pw")), page.finish().submits)

        // A prompt started while the session turns logged in is dismissed, leaving no current
        // prompt.
        biometrics.startBiometricAuthInActiveSection()
        koin<SessionStateRepository>().setLoggedIn(true)
        idle()
        assertNull(ShadowBiometricPrompt.getCurrentPrompt())
    }

    @Test
    fun aBiometricLoginSubmitsTheFormOfTheSectionOnScreenAndNotOfAnother() {
        val screen = start(config(conditional(", $form"), "http://127.0.0.1:8080/", "http://127.0.0.1:8080/account")).get()
        koin<SessionStateRepository>().setLoggedIn(true)
        idle()
        koin<LoginInfoRepository>().save("ana@shop.test", "pw")
        Shadow.extract<ShadowBiometricManager>(RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)).setCanAuthenticate(true)
        val (home, account) = screen.getSectionControllers()
        val onScreen = Page(loginPage).also(pages::add)
        val behind = Page(loginPage).also(pages::add)
        // The account section's view reads a second login page; any other view, the home section
        // on screen, reads the first.
        ScriptedWebView.page = { if (ScriptedWebView.evaluating === webView(account)) behind.eval(it) else onScreen.eval(it) }
        loaded(home)
        loaded(account)

        screen.biometricsController.startBiometricAuthInActiveSection()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()

        assertEquals(listOf(mapOf("user" to "ana@shop.test", "pass" to "pw")), onScreen.finish().submits)
        assertEquals(emptyList<Map<String, String>>(), behind.finish().submits)
    }

    @Test
    fun configScriptsCssHiddenElementsAndHostFilesReachThePage() {
        TestScreen.jsFileNames = listOf("interface_exported_api.js")
        val screen = start(sections("http://127.0.0.1:8080/", extra = """,
            "scripts": [
              { "source": { "code": "document.body.dataset.before = document.readyState" }, "runType": "BEFORE_PAGE_LOADS" },
              { "source": { "code": "document.body.dataset.after = 'yes'" }, "runType": "AFTER_PAGE_LOADS" },
              { "source": { "code": "document.body.dataset.changes = (+document.body.dataset.changes || 0) + 1" }, "runType": "ON_PAGE_CHANGE" } ],
            "css": [{ "selector": ".icon:before", "style": "content:\"\\f101\"" }],
            "selectors": [{ "selector": ".promo", "pattern": "sale" }, { "selector": ".box", "subSelector": "a[href=\"/x\"]" }]""")).get()
        val page = show("""<div class="promo">Big sale</div><div class="promo">New</div><div class="box"><a href="/x">x</a></div>""")
        val home = screen.home()

        started(home)
        // BEFORE_PAGE_LOADS ran at page start while the document was still loading;
        // AFTER_PAGE_LOADS has not run yet.
        assertEquals("\"loading\"", page.eval("document.body.dataset.before"))
        assertEquals("null", page.eval("document.body.dataset.after || null"))
        assertEquals("true", page.eval("FABuild.isApp"))
        shadowOf(webView(home)).webViewClient.onPageFinished(webView(home), "http://127.0.0.1:8080/")
        assertEquals("\"yes\"", page.eval("document.body.dataset.after"))
        tick(2)

        // Each run does (+changes || 0) + 1: the first turns the unset value, NaN, into 0 and
        // stores 1, so "2" means the ON_PAGE_CHANGE script ran twice.
        assertEquals("\"2\"", page.eval("document.body.dataset.changes"))
        // The CSS entry becomes a style element holding selector {style}; the JSON result escapes
        // its quotes and the backslash.
        assertEquals("\".icon:before {content:\\\"\\\\f101\\\"}\"", page.eval("document.querySelector('style').textContent"))
        // The first promo contains sale and the box holds the /x link, so both are hidden; the
        // second promo keeps its display.
        assertEquals("[\"none\",\"\",\"none\"]", page.eval("[...document.querySelectorAll('div')].map(e => e.style.display)"))
    }

    @Test
    fun theCartCounterOfThePageSetsTheCartAndRefreshesTheOtherSections() {
        val screen = start(sections("http://127.0.0.1:8080/", "http://127.0.0.1:8080/cart", tiers = "[[0, 1]]", extra = """, "cartCounterSelector": ".cart-count"""")).get()
        val cart = shadow(screen.getSectionControllers()[1])
        val told = mutableListOf<Int>()
        koin<CartController>().setCartValueListener(object : CartValueListener {
            override fun onValueChange(value: Int) { told += value }
        })
        // The counter text wraps 7 in parentheses, a tag, newlines and spaces and still reads as
        // 7.
        show("""<span class="cart-count">
            (<b> 7 </b>)
        </span>""")
        loaded(screen.home())
        tick()

        assertEquals(7, koin<CartRepository>().cartCount)
        assertEquals(listOf(7), told)
        // The second section, the cart page, is reloaded once after the count changes.
        assertEquals(1, cart.reloadInvocations)
    }

    @Test
    fun cssInterceptorsAddTheConfigCssToTheSitesStylesheetsWhenEnabled() {
        // Port 0 picks a free port; every path gets the seven-byte body "body {}", hence the
        // length 7.
        val site = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { it.sendResponseHeaders(200, 7); it.responseBody.use { body -> body.write("body {}".toByteArray()) } }
            start()
        }
        try {
            TestScreen.cssInterceptors = true
            val screen = start(sections("http://127.0.0.1:8080/", extra = """, "css": [{ "selector": ".ad", "style": "display:none" }]""")).get()
            val home = webView(screen.home())
            val client = shadowOf(home).webViewClient

            val css = client.shouldInterceptRequest(home, request("http://127.0.0.1:${site.address.port}/site.css"))!!
            // The fetched stylesheet is followed by a newline and the config rule written as
            // selector {style}; a non-CSS request is not intercepted.
            assertEquals("body {}\n.ad {display:none}", css.data.reader().readText())
            assertNull(client.shouldInterceptRequest(home, request("http://127.0.0.1:${site.address.port}/index.html")))
        } finally {
            site.stop(0)
        }
    }
}
