/*
 * Robolectric tests of MainActivity with the SDK running. ScriptedWebView shadows every web view:
 * a test sets its page function to answer evaluated scripts by their content, and reads scripts to
 * see what the app ran. Each test resets the app's singletons, starts the SDK and launches the
 * screen, normally logged in. It then drives page events, network callbacks, dialogs and bridges,
 * and checks results, often through awaitLog and await. Local servers and the shared shadow state
 * are cleared after each test.
 */
package com.mivario.acceleraqa

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import app.shared.framework.core.data.ConfigLoader
import app.shared.framework.core.data.login.SessionStateRepository
import app.shared.framework.core.section.web.impl.WebSectionControllerImpl
import com.google.gson.JsonParser
import com.mivario.acceleraqa.js.NorleNorWebviewLoggerInterface
import com.mivario.acceleraqa.login.AppCredentialsManager
import com.mivario.acceleraqa.login.CaptchaManager
import com.mivario.acceleraqa.login.CaptchaManagerImpl
import com.mivario.acceleraqa.login.CoverageLoginFormJSInterface
import com.mivario.acceleraqa.pinning.PinningRequestInterceptor
import com.mivario.acceleraqa.utils.MainActivityManager
import com.mivario.acceleraqa.utils.MainActivityManagerImpl
import com.mivario.acceleraqa.utils.SingletonHolder
import com.mivario.acceleraqa.utils.VersionCodeHelper
import com.mivario.acceleraqa.utils.VersionCodeHelperImpl
import com.mivario.mobile.framework.ScriptedWebView
import com.mivario.mobile.framework.loaded
import com.mivario.mobile.framework.request
import com.mivario.mobile.framework.shadow
import com.mivario.mobile.framework.started
import com.mivario.mobile.framework.webView
import com.mivario.mobile.support.network.NoNetworkDialog
import com.norlenor.NorleNor
import com.norlenor.SdkTestSupport
import com.sun.net.httpserver.HttpServer
import okhttp3.OkHttpClient
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.InetSocketAddress
import com.mivario.mobile.framework.R as FrameworkR

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class MainActivityTest : SdkTestSupport() {
    /**
     * Holds every server site() starts, so clearPages can stop them all, even after a failed
     * assertion.
     */
    private val servers = mutableListOf<HttpServer>()

    /**
     * The app's singletons outlive a test's application, so each test builds them anew.
     */
    private fun fresh(holder: SingletonHolder<*, *>, creator: (Any) -> Any) {
        // These field names must match SingletonHolder's private fields; a rename fails only at
        // run time. Clearing instance makes the next getInstance call run the new creator with
        // this test's application.
        ReflectionHelpers.setField(holder, "instance", null)
        ReflectionHelpers.setField(holder, "creator", creator)
    }

    @Before
    fun startSdk() {
        // The holders are reset before MainActivityManager.init and init(). Nothing started there
        // can then reach an instance built with an earlier test's application.
        fresh(VersionCodeHelper) { VersionCodeHelperImpl(app) }
        fresh(CaptchaManager) { CaptchaManagerImpl(app) }
        // Built through its Context constructor by reflection rather than by a direct call.
        fresh(AppCredentialsManager) { ReflectionHelpers.callConstructor(AppCredentialsManager::class.java, ClassParameter.from(Context::class.java, app)) }
        fresh(MainActivityManager) { MainActivityManagerImpl(app) }
        MainActivityManager.getInstance(app).init()
        init()
    }

    @After
    fun clearPages() {
        // The shadow's page answers and script records are shared, so they are cleared before the
        // next test.
        ScriptedWebView.reset()
        // A delay of zero stops each server at once.
        servers.forEach { it.stop(0) }
    }

    /**
     * Runs the main-looper tasks that are already due, without moving the looper clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The launcher's screen, by default past the shipped config's login section.
     */
    private fun launch(loggedIn: Boolean = true): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { idle(); if (loggedIn) logIn() }

    private fun logIn() {
        // Sets the state on the same Koin singleton the app reads, then lets the app's reactions
        // run.
        GlobalContext.get().get<SessionStateRepository>().setLoggedIn(true)
        idle()
    }

    private fun until(condition: () -> Boolean) {
        // Polls for up to 40 s of real time, idling the looper between 20 ms sleeps. The final
        // assertTrue checks once more, so a condition still false at the deadline fails the test.
        val end = System.currentTimeMillis() + 40_000
        while (!condition() && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(20)
        }
        assertTrue(condition())
    }

    /**
     * A website on this machine answering every path with that body.
     */
    private fun site(contentType: String, body: String): String {
        // Port 0 lets the system pick a free port, and a backlog of 0 keeps the default.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("Content-Type", contentType)
            // The declared length is body.length. It equals the number of bytes written only for
            // single-byte text, such as the bodies these tests pass.
            exchange.sendResponseHeaders(200, body.length.toLong())
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
        servers += server
        // The base URL has no trailing slash; callers append their own paths.
        return "http://127.0.0.1:${server.address.port}"
    }

    /**
     * Section 0 is the home section in these tests.
     */
    private fun MainActivity.home() = getSectionControllers()[0]

    @Test
    fun startShowsTheSplashThenTheLoginSectionThenTheShippedSectionsAndErasesWebDataOfAnotherVersion() {
        // Set before launch, so the test can see the start erase it.
        CookieManager.getInstance().setCookie("http://127.0.0.1/", "old=1")
        val activity = launch(loggedIn = false).get()
        val splash = activity.findViewById<ViewGroup>(FrameworkR.id.main_splash)
        assertNull(CookieManager.getInstance().getCookie("http://127.0.0.1/"))
        assertEquals(View.VISIBLE, splash.visibility)
        // The splash holds exactly one child view while it shows.
        assertEquals(1, splash.childCount)

        val login = activity.getLoginSectionController()
        assertEquals("http://127.0.0.1/login", login.currentUrl)
        // The page start runs the start injections, and the last one must carry the unknown
        // previous login state.
        started(login)
        assertTrue(ScriptedWebView.scripts.last().contains("window.PreviousLoginState = 'unknown'"))
        // When the login page finishes, the splash gives way to the login view.
        loaded(login)
        assertEquals(View.GONE, splash.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(FrameworkR.id.main_login).visibility)
        logIn()
        assertEquals(View.GONE, activity.findViewById<View>(FrameworkR.id.main_login).visibility)
        // After login, the first section has loaded the site root and the second has loaded
        // nothing yet.
        assertEquals(listOf("http://127.0.0.1/", null), activity.getSectionControllers().map { it.currentUrl })
    }

    @Test
    fun injectionsAndThePlatformMarkerReachSectionZero() {
        // Scripts that read data-user-id get a JSON string. The credentials script gets the
        // credentials object quoted as a JSON string, so the app must decode twice to reach the
        // email.
        ScriptedWebView.page = { script ->
            when {
                script.contains("data-user-id") -> "\"user-7\""
                script.contains("fa.credentials") -> JSONObject.quote("""{"email":"a@shop.test","password":"pw"}""")
                else -> null
            }
        }
        val activity = launch().get()
        // The platform marker is evaluated during launch, before home finishes loading.
        assertTrue(ScriptedWebView.scripts.any { it.contains("NorleNor.Platform.current = 'Android'") })

        // Finishing home's load runs the injections whose answers reach the SDK; the user id
        // arrives without its JSON quotes.
        loaded(activity.home())
        assertEquals("user-7", NorleNor.getUserId())
        assertEquals("a@shop.test", AppCredentialsManager.getInstance(app).email)
    }

    @Test
    fun persistentLoginLogsInWithTheKeptCredentialsOnALoginRequest() {
        // Seeds the credentials where AppCredentialsManager reads them, before launch.
        app.getSharedPreferences("AppCredentialsManager", 0).edit().putString("email", "a@shop.test").putString("password", "pw").commit()
        val uuidUrl = site("application/json", """{"UUID":"uuid-1"}""")
        // Every script that mentions document.readyState answers true; all others answer null.
        ScriptedWebView.page = { if (it.contains("document.readyState")) "true" else null }
        val activity = launch(loggedIn = false).get()
        // Reloads the shipped config with safe_login_request pointing at the local site that
        // answers the UUID.
        val config = JsonParser.parseString(app.assets.open("app_config.json").reader().readText()).asJsonObject
        config.getAsJsonObject("customValues").addProperty("safe_login_request", uuidUrl)
        GlobalContext.get().get<ConfigLoader>().load(config)
        idle()

        // Reporting a logout starts the persistent login: the kept email is submitted, a
        // captchaBypass script runs and a dialog shows.
        GlobalContext.get().get<SessionStateRepository>().setLoggedIn(false)
        until { ScriptedWebView.scripts.any { it.contains("a@shop.test") } }
        assertTrue(ScriptedWebView.scripts.any { it.contains("captchaBypass") })
        assertTrue(ShadowDialog.getLatestDialog().isShowing)

        // Fetches the login section's form bridge by its registered name and gives it a success
        // answer, which must close the dialog.
        val form = shadow(activity.getLoginSectionController()).getJavascriptInterface("CoverageLoginFormJSInterface") as CoverageLoginFormJSInterface
        form.coverageLoginFormResponse("""{"success":true}""")
        until { !ShadowDialog.getLatestDialog().isShowing }
    }

    @Test
    fun splashFallbackHidesTheSplashAndTheLoadingDialogAfter30Seconds() {
        val activity = launch().get()
        // Shown on top, so the test can check that the fallback closes it as well as the splash.
        activity.showProgressDialog()

        // The fallback must fire within until's 40 s limit.
        until { activity.findViewById<View>(FrameworkR.id.main_splash).visibility == View.GONE }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun noNetworkDialogShowsWhenTheConnectionDropsAndSectionsReloadWhenItReturns() {
        val activity = launch().get()
        val home = activity.home()
        loaded(home)
        // One network object is enough: every registered callback gets the same loss and the same
        // return.
        val network = ShadowNetwork.newInstance(1)
        val callbacks = shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks

        callbacks.forEach { it.onLost(network) }
        idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag(NoNetworkDialog.TAG)
        assertTrue(dialog!!.isVisible)

        // From here on, scripts that mention net:: answer true.
        ScriptedWebView.page = { if (it.contains("net::")) "true" else null }
        callbacks.forEach { it.onAvailable(network) }
        idle()
        // The network's return alone leaves the dialog up; it goes away only after home loads
        // again.
        assertTrue(dialog.isVisible)
        loaded(home)
        idle()
        assertNull(activity.supportFragmentManager.findFragmentByTag(NoNetworkDialog.TAG))
    }

    @Test
    fun rootedDeviceDialogShowsWhenTheRootCheckSaysSo() {
        // Build.TAGS is set before launch, so the root check at start reads it.
        ReflectionHelpers.setStaticField(android.os.Build::class.java, "TAGS", "test-keys")
        val activity = launch().get()

        assertNotNull(activity.supportFragmentManager.findFragmentByTag("RootedDeviceDialog"))
    }

    @Test
    fun locationStartsWithThePermissionAndItsFixesReachTheSdk() {
        val controller = launch()
        val activity = controller.get()
        // The launch made this permission request itself, and the test answers that same request.
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Grants the first requested permission and denies the second (0 is PERMISSION_GRANTED, -1
        // is PERMISSION_DENIED). The app's permission is granted first, so permission checks agree
        // with the answer.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.simulateLocation(android.location.Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 38.7
            longitude = -9.1
        })
        // The fix reaches the SDK log as the quoted text 38.7,-9.1, with latitude before
        // longitude.
        assertTrue(awaitLog("FALogNameLocation").any { it.second == "\"38.7,-9.1\"" })

        // Pausing and stopping must remove every GPS update listener.
        controller.pause().stop()
        assertTrue(locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty())
    }

    @Test
    fun searchWatchdogRetriesThenAlertsAndLogsTheErrorAlsoAfterARotation() {
        val search = "http://127.0.0.1/pesquisa/?q=milk"
        // The first load happens before recreate, so the watchdog is checked on a recreated
        // activity, as after a rotation.
        val first = launch().also { it.get().home().loadUrl(search) }
        val activity = first.recreate().also { idle(); logIn() }.get()
        val home = activity.home()
        var requests = 0
        // Counts only requests for the search URL, from this point on.
        home.addListener(object : com.mivario.mobile.framework.section.listeners.WebSectionListener() {
            override fun onUrlRequested(url: String) {
                if (url == search) requests++
            }
        })

        home.loadUrl(search)
        // Three 6 s steps move the looper clock 18 s. By then the URL must have been requested 3
        // times, an alert must show the app's error text, and requestTimeOut must be logged with
        // the quoted URL.
        repeat(3) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6)) }

        assertEquals(3, requests)
        val alert = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        assertEquals("Ocorreu um erro! Tente novamente.", alert.findViewById<android.widget.TextView>(android.R.id.message)!!.text)
        assertTrue(awaitLog("requestTimeOut").any { it.second == "\"$search\"" })
    }

    @Test
    fun sslErrorsAreLoggedAndBasicAuthIsAnswered() {
        val activity = launch().get()
        val home = activity.home()
        val client = shadow(home).webViewClient
        // Both parts of the SSL error are built directly, with the handler built by reflection.
        val certificate = @Suppress("DEPRECATION") SslCertificate("127.0.0.1", "test", "20260101000000Z", "20270101000000Z")
        client.onReceivedSslError(webView(home), ReflectionHelpers.callConstructor(SslErrorHandler::class.java),
            SslError(SslError.SSL_UNTRUSTED, certificate, "https://127.0.0.1/"))
        assertNotNull(awaitLog("sslError").firstOrNull { it.first == "sslError" })

        val answers = mutableListOf<String>()
        // Records each answer, so the order of the two answers can be checked.
        val handler = object : HttpAuthHandler() {
            override fun proceed(username: String, password: String) {
                answers += "$username:$password"
            }

            override fun cancel() {
                answers += "cancel"
            }
        }
        // The web view client answers first, and its answer is a cancel. The explicit
        // authentication call then proceeds with the given credentials.
        client.onReceivedHttpAuthRequest(webView(home), handler, "127.0.0.1", "shop")
        onAuthenticationRequest(handler, activity, "127.0.0.1", BasicAuthenticationCredentials("user", "secret"))
        assertEquals(listOf("cancel", "user:secret"), answers)
    }

    @Test
    fun checkoutPagesAreSecureAndTheBarcodePromptIsTheApps() {
        val activity = launch().get()
        val home = activity.home()
        // Infix and binds tighter than !=, so this tests the FLAG_SECURE bit of the window flags.
        fun secure() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0

        // A checkout path turns the secure flag on, and loading the root turns it off again.
        home.loadUrl("http://127.0.0.1/Checkout/pay")
        assertTrue(secure())
        home.loadUrl("http://127.0.0.1/")
        assertFalse(secure())
        // The cast expects the home controller to be a WebSectionControllerImpl with a barcode
        // delegate set.
        assertEquals(activity.getString(R.string.barcode_msg), (home as WebSectionControllerImpl).barcodeDelegate!!.getPrompt())
    }

    @Test
    fun browserDialogGetsTheBackArrowOnlyOffSiteAndClosesOnTheShopsHome() {
        // The page reports location.href as this JSON string. Changing href later changes what the
        // app reads.
        var href = "\"https://other.test/page\""
        ScriptedWebView.page = { if (it == "location.href") href else null }
        val activity = launch().get()
        val home = activity.home()
        loaded(home)
        val webView = webView(home)
        // The message carries a WebViewTransport, which onCreateWindow fills with the popup's web
        // view.
        val message = android.os.Message.obtain(android.os.Handler(Looper.getMainLooper()))
        message.obj = webView.WebViewTransport()
        shadow(home).webChromeClient!!.onCreateWindow(webView, false, true, message)
        val popup = (message.obj as android.webkit.WebView.WebViewTransport).webView
        // A page start off the shop's site opens the browser dialog.
        shadowOf(popup).webViewClient.onPageStarted(popup, "https://other.test/page", null)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)

        shadowOf(popup).webViewClient.onPageFinished(popup, "https://other.test/page")
        // Finishing an off-site page injects the back-arrow script.
        assertTrue(ScriptedWebView.scripts.last().contains("fa-back"))
        href = "\"http://127.0.0.1/produto/7\""
        shadowOf(popup).webViewClient.onPageFinished(popup, "http://127.0.0.1/produto/7")
        // A page on the shop's site adds no second back-arrow script.
        assertEquals(1, ScriptedWebView.scripts.count { it.contains("fa-back") })
        val reloads = shadow(home).reloadInvocations
        href = "\"http://127.0.0.1/\""
        // Within one second of looper time, the dialog must read the new href, close and reload
        // home exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertFalse(dialog.isShowing)
        assertEquals(reloads + 1, shadow(home).reloadInvocations)
    }

    @Test
    fun csvDownloadsAreSharedThroughTheFileProviderAndOthersGoToTheDownloadManager() {
        val activity = launch().get()
        val downloads = shadow(activity.home()).downloadListener

        // The data URL's %3B decodes to a semicolon, so the shared file must read a;b.
        downloads.onDownloadStart("data:text/csv;charset=utf-8,a%3Bb", "UA", "attachment; filename=\"list.csv\"", "text/csv", 3)
        // The started activity is a chooser that wraps the share intent, and the share's stream
        // points into the app's file provider.
        val chooser = shadowOf(app).nextStartedActivity
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val file = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.mivario.acceleraqa.fileprovider", file.authority)
        assertEquals("a;b", app.contentResolver.openInputStream(file)!!.reader().readText())
        shadowOf(app).clearNextStartedActivities()
        // A malformed escape starts no activity.
        downloads.onDownloadStart("data:text/csv;charset=utf-8,a%3", "UA", "attachment; filename=\"list.csv\"", "text/csv", 3)
        assertNull(shadowOf(app).nextStartedActivity)

        // Other URLs are queued with the download manager, one request each.
        downloads.onDownloadStart("http://127.0.0.1/invoice.pdf", "UA", "", "application/pdf", 10)
        assertEquals(1, shadowOf(app.getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun theNorleNorBridgeReachesTheSdk() {
        val activity = launch().get()
        // Fetches the page bridge by its registered name and calls it as a page would.
        val bridge = shadow(activity.home()).getJavascriptInterface("NorleNor") as NorleNorWebviewLoggerInterface

        assertEquals("Android", bridge.currentPlatform())
        assertEquals(NorleNor.getDeviceId(), bridge.getDeviceId())
        bridge.setOptInNotifications(false)
        // The opt-in comes back as the string false.
        assertEquals("false", bridge.getOptInNotifications())
        bridge.setFirstName("Ana")
        bridge.setGender(0)
        bridge.addToSet("tags", "x")
        bridge.logEvent("bridge_event", """{"k":"v"}""")
        bridge.logError("bridge_error", "detail")

        // Waiting for the last logged error also covers the event logged before it.
        val logs = awaitLog("bridge_error")
        assertTrue(("bridge_event" to """{"k":"v"}""") in logs)
        // Attribute keys must arrive in call order: first_name, gender, tags.
        val attributes = await("/api/attribute_values").flatMap { it.getAsJsonArray("attributes") }.map { it.asJsonObject["key"].asString }
        assertEquals(listOf("first_name", "gender", "tags"), attributes)
    }

    @Test
    fun pinningIsOffOnThisHostAndItsInterceptorFetchesTheHostsPages() {
        val activity = launch().get()
        // The activity registers no pinning interceptor on this host.
        assertTrue(activity.getInterceptors().none { it is PinningRequestInterceptor })
        val page = site("text/html; charset=UTF-8", "<p>pinned</p>")
        // Built by hand, so its fetching is checked on its own.
        val pinning = PinningRequestInterceptor(activity, null, OkHttpClient())
        val html = mapOf("Accept" to "text/html")

        // The served Content-Type is split into a mime type and an encoding.
        val response = pinning.intercept(request("$page/products", headers = html))!!
        assertEquals("text/html", response.mimeType)
        assertEquals("UTF-8", response.encoding)
        assertEquals("<p>pinned</p>", response.data.reader().readText())
        // Paths under /api/ and .js files get no response from the interceptor.
        assertNull(pinning.intercept(request("$page/api/cart", headers = html)))
        assertNull(pinning.intercept(request("$page/app.js", headers = html)))
    }
}
