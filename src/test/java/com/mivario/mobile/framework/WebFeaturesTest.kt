/*
 * Exercises the web features a section's WebView gets from the screen: file choosers, downloads,
 * geolocation, JS dialogs, new windows, back navigation, network loss with the no-network screen,
 * extension listeners, section switching and native views. The ScriptedWebView shadow records the
 * scripts and URLs each view receives. Most tests start TestScreen with a sections config, then
 * call the installed WebChromeClient or WebViewClient the way WebView would. They check dialogs,
 * started activities and callbacks. TestExtendedScreen is built directly with Robolectric but
 * reads TestScreen.config, so the base reset still clears its config, while clearPages clears
 * ScriptedWebView's static records.
 */
package com.mivario.mobile.framework

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.shared.framework.core.data.login.SessionStateRepository
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.controllers.BrowserDialogController
import com.mivario.mobile.framework.exported.controllers.NativeViewController
import com.mivario.mobile.framework.exported.controllers.NativeViewProvider
import com.mivario.mobile.framework.exported.controllers.NetworkController
import com.mivario.mobile.framework.exported.delegates.DialogDelegate
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import com.mivario.mobile.framework.exported.delegates.SectionJsDialogsDelegate
import com.mivario.mobile.framework.exported.listeners.SectionNavigationListener
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionTyped
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.support.ext.MainScreenActivityExtended
import com.mivario.mobile.support.ext.MainScreenActivityExtension
import com.mivario.mobile.support.ext.OnBackPressedDelegate
import com.mivario.mobile.support.network.NoNetworkDialog
import com.mivario.mobile.support.network.networkScreenImplementer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork

/**
 * A host screen on the activity extension, with the no-network screen and one listener the test
 * sets.
 */
class TestExtendedScreen : MainScreenActivityExtended() {
    /**
     * Static so a test can replace it before the activity is built;
     * callbackListenersShouldBeRegistered reads it on each access.
     */
    companion object {
        var listener = object : MainScreenActivityExtension.CallbackListener {}
    }

    /**
     * Reads the same companion config as TestScreen, so tests set TestScreen.config before
     * building this screen.
     */
    override suspend fun getConfig(): JsonObject? = TestScreen.config?.let { JsonParser.parseString(it).asJsonObject }
    /**
     * Registers the no-network screen with a plain TextView as its view; the rotation test checks
     * that the restored dialog's view is a TextView.
     */
    override val implementersShouldBeRegistered get() = listOf(networkScreenImplementer(TextView(this)))
    override val callbackListenersShouldBeRegistered get() = listOf(listener)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptedWebView::class])
class WebFeaturesTest : ScreenTestSupport() {
    private val home = "http://127.0.0.1:8080/"
    /**
     * Each completed JsPromptResult adds "confirm " plus its string result.
     */
    private val answers = mutableListOf<String>()

    @After
    fun clearPages() = ScriptedWebView.reset()

    private fun TestScreen.view(): WebView = webView(getSectionControllers()[0])

    private fun TestScreen.chrome(): WebChromeClient = shadowOf(view()).webChromeClient!!

    /**
     * The receiver logs the result's stringResult. For an alert the test expects "confirm null",
     * because no string is set.
     */
    private fun jsResult() = JsPromptResult { answers += "confirm ${(it as JsPromptResult).stringResult}" }

    /**
     * Presses a button on the latest AlertDialog, then runs the main looper so the effects the
     * button posts take place.
     */
    private fun click(button: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        idle()
    }

    /**
     * Fake chooser parameters whose createIntent returns the given intent, so the test can see
     * which activity the screen starts.
     */
    private fun chooser(intent: Intent) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("image/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = intent
    }

    @Test
    fun theChosenFileGoesBackToThePageAndACancelledChooserGivesNone() {
        val screen = start(sections(home)).get()
        val chosen = mutableListOf<List<String>?>()
        val pick = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")

        // The first choice comes back with one URI. The second is cancelled, and the test expects
        // a null list for it.
        screen.chrome().onShowFileChooser(screen.view(), { chosen += it?.map(Uri::toString) }, chooser(pick))
        val started = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // receiveResult hands the result to the screen as if the picker had returned; the data URI
        // becomes the chosen file.
        shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/photo.jpg")))
        screen.chrome().onShowFileChooser(screen.view(), { chosen += it?.map(Uri::toString) }, chooser(pick))
        shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)

        assertEquals(listOf(listOf("content://files/photo.jpg"), null), chosen)
    }

    @Test
    fun downloadsGoToTheHostsDelegateElseToTheDownloadManager() {
        val taken = mutableListOf<String>()
        // The host delegate claims only PDFs. The zip returns false and goes to the system
        // DownloadManager, which then holds one request.
        TestScreen.downloads = {
            object : FileDownloadDelegate {
                override fun shouldOverrideFileDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long) =
                    (mimeType == "application/pdf").also { if (it) taken += url }
            }
        }
        val screen = start(sections(home)).get()
        val downloads = shadowOf(screen.view()).downloadListener

        downloads.onDownloadStart("${home}invoice.pdf", "UA", "", "application/pdf", 10)
        downloads.onDownloadStart("${home}photos.zip", "UA", "", "application/zip", 10)

        assertEquals(listOf("${home}invoice.pdf"), taken)
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)).requestCount)
    }

    @Test
    fun aScreenCreatedAgainAfterARotationOrAfterLeavingTakesThePagesFileChoosersAndDownloads() {
        // Records which screen's delegate took each download, so the test can check that the
        // newest screen handles it.
        val takenBy = mutableListOf<TestScreen>()
        TestScreen.downloads = { screen ->
            object : FileDownloadDelegate {
                override fun shouldOverrideFileDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long) =
                    true.also { takenBy += screen }
            }
        }
        // Checks that a chooser result and a download both reach the given screen, not an earlier
        // instance.
        fun check(screen: TestScreen) {
            val chosen = mutableListOf<List<String>?>()
            screen.chrome().onShowFileChooser(screen.view(), { chosen += it?.map(Uri::toString) }, chooser(Intent(Intent.ACTION_GET_CONTENT)))
            shadowOf(screen).receiveResult(shadowOf(screen).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://files/a.jpg")))
            assertEquals(listOf(listOf("content://files/a.jpg")), chosen)
            shadowOf(screen.view()).downloadListener.onDownloadStart("${home}invoice.pdf", "UA", "", "application/pdf", 10)
            assertSame(screen, takenBy.last())
        }

        // After recreate, first controls the recreated screen. Destroying it stands for leaving,
        // and a screen from a new start must also handle choosers and downloads.
        val first = start(sections(home))
        val rotated = first.recreate().also { idle() }.get()
        check(rotated)
        first.pause().stop().destroy()
        check(start(sections(home)).get())
    }

    @Test
    fun aPageAskingForLocationGetsThePermissionAnswer() {
        val screen = start(sections(home)).get()
        val allowed = mutableListOf<Pair<String, Boolean>>()

        // The first prompt asks for fine location. In the grant array, 0 (granted) answers that
        // permission. The second prompt is answered at once without a new request, because
        // lastRequestedPermission stays the same object.
        screen.chrome().onGeolocationPermissionsShowPrompt(home) { origin, allow, _ -> allowed += origin to allow }
        val request = shadowOf(screen).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in request.requestedPermissions)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(0, -1))
        screen.chrome().onGeolocationPermissionsShowPrompt(home) { origin, allow, _ -> allowed += origin to allow }

        assertSame(request, shadowOf(screen).lastRequestedPermission)
        assertEquals(listOf(home to true, home to true), allowed)
    }

    @Test
    fun jsDialogsShowAndAnswerThePageUnlessTheHostTakesThem() {
        val screen = start(sections(home)).get()
        val chrome = screen.chrome()

        // The alert's OK logs "confirm null". The confirm's negative button cancels it. The
        // prompt's OK logs the typed value.
        chrome.onJsAlert(screen.view(), home, "Saved", jsResult())
        click(DialogInterface.BUTTON_POSITIVE)
        val confirm = jsResult()
        chrome.onJsConfirm(screen.view(), home, "Remove?", confirm)
        click(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(shadowOf(confirm).wasCancelled())
        chrome.onJsPrompt(screen.view(), home, "Postcode?", "1000", jsResult())
        val prompt = ShadowDialog.getLatestDialog()
        // The prompt dialog shows the page's message in R.id.message and takes input in
        // R.id.value.
        assertEquals("Postcode?", prompt.findViewById<TextView>(R.id.message).text.toString())
        prompt.findViewById<EditText>(R.id.value).setText("1100-001")
        click(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("confirm null", "confirm 1100-001"), answers)

        // Once the section delegate returns true for alerts, no new dialog appears, so the latest
        // is still the prompt. The delegate's own confirm logs one more "confirm null".
        screen.getSectionControllers()[0].setJsDialogDelegate(object : SectionJsDialogsDelegate() {
            override fun shouldOverrideJsAlert(view: WebView?, url: String?, message: String?, result: JsResult) = true.also { result.confirm() }
        })
        chrome.onJsAlert(screen.view(), home, "Host", jsResult())
        assertSame(prompt, ShadowDialog.getLatestDialog())
        assertEquals("confirm null", answers.last())
    }

    /**
     * The page opens a new window, whose first page starts.
     */
    private fun newWindow(screen: TestScreen): WebView {
        // The message targets the main looper and carries a WebViewTransport, as WebView passes
        // it. onCreateWindow must place the new WebView in that transport, where the test reads it
        // back. A page start plus idle then lets the screen react.
        val message = Message.obtain(Handler(Looper.getMainLooper()))
        message.obj = screen.view().WebViewTransport()
        screen.chrome().onCreateWindow(screen.view(), false, true, message)
        val popup = (message.obj as WebView.WebViewTransport).webView
        shadowOf(popup).webViewClient.onPageStarted(popup, "https://pay.test/", null)
        idle()
        return popup
    }

    @Test
    fun aNewWindowOpensInTheBrowserDialogAndClosesIt() {
        val screen = start(sections(home)).get()
        val events = mutableListOf<String>()
        screen.setDialogListener(object : DialogDelegate {
            override fun onDialogOpen(dialogController: BrowserDialogController) { events += "open" }
            override fun onStarted(url: String) { events += url }
            override fun onDialogClosed() { events += "closed" }
        })

        val popup = newWindow(screen)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // Two page starts happen, one in newWindow and one here, yet the events list records the
        // URL only once, after open. onCloseWindow dismisses the dialog and reports closed.
        shadowOf(popup).webViewClient.onPageStarted(popup, "https://pay.test/", null)
        shadowOf(popup).webChromeClient!!.onCloseWindow(popup)
        idle()

        assertFalse(dialog.isShowing)
        assertEquals(listOf("open", "https://pay.test/", "closed"), events)
    }

    @Test
    fun backGoesThroughTheFullScreenBrowserThenTheSectionHistoryThenTheSystem() {
        val screen = start(sections(home)).get()
        val browser = screen.findViewById<View>(R.id.main_browser)
        val popup = newWindow(screen)
        // Here the new window appears in the full-screen main_browser view.
        assertEquals(View.VISIBLE, browser.visibility)

        // While the popup can go back, back calls its goBack. Once it cannot, back hides the
        // full-screen browser.
        shadowOf(popup).setCanGoBack(true)
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertEquals(View.GONE, browser.visibility)

        // Next back walks the section's history. Only when that is empty does back finish the
        // activity.
        shadowOf(screen.view()).setCanGoBack(true)
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertEquals(1, shadowOf(screen.view()).goBackInvocations)
        assertFalse(screen.isFinishing)
        shadowOf(screen.view()).setCanGoBack(false)
        @Suppress("DEPRECATION") screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun networkStatusReachesListenersAndTheNoNetworkScreenComesAndGoes() {
        // This screen is built directly rather than through start, so the config is set by hand
        // and the looper idled afterwards.
        TestScreen.config = sections(home)
        val screen = Robolectric.buildActivity(TestExtendedScreen::class.java).setup().get()
        idle()
        val statuses = mutableListOf<NetworkController.NetworkStatus>()
        NetworkController.get().addListener(object : NetworkController.NetworkStatusListener {
            override fun onStatusChanged(status: NetworkController.NetworkStatus) { statuses += status }
        })
        val section = screen.getSectionControllers()[0]
        loaded(section)
        // Robolectric's ConnectivityManager shadow keeps the callbacks the screen registered, so
        // the test can report network changes to them.
        val callbacks = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)

        // Losing the network shows the no-network dialog. From then on, the page answers "true" to
        // any script containing "net::" and null to all others.
        callbacks.forEach { it.onLost(network) }
        idle()
        assertTrue(screen.supportFragmentManager.findFragmentByTag(NoNetworkDialog.TAG)!!.isVisible)
        ScriptedWebView.page = { if (it.contains("net::")) "true" else null }
        // When the connection returns and the section loads, the dialog is removed. Home is loaded
        // twice in all: once at start and once after reconnecting.
        callbacks.forEach { it.onAvailable(network) }
        idle()
        loaded(section)
        idle()

        assertNull(screen.supportFragmentManager.findFragmentByTag(NoNetworkDialog.TAG))
        assertEquals(2, ScriptedWebView.loads.count { it.second == home })
        // The listener is added after start, so it sees only the loss and then the return.
        assertEquals(listOf(NetworkController.NetworkStatus.NO_CONNECTION, NetworkController.NetworkStatus.CONNECTED), statuses)
    }

    @Test
    fun aRotationWithTheNoNetworkScreenShowingShowsItOnTheNewScreenUntilTheConnectionReturns() {
        TestScreen.config = sections(home)
        val first = Robolectric.buildActivity(TestExtendedScreen::class.java).setup()
        idle()
        val callbacks = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)).networkCallbacks
        val network = ShadowNetwork.newInstance(1)
        callbacks.forEach { it.onLost(network) }
        idle()

        // After a rotation while the dialog shows, the new screen shows it again with its
        // TextView, until the connection returns and the section loads.
        val screen = first.recreate().also { idle() }.get()
        val dialog = screen.supportFragmentManager.findFragmentByTag(NoNetworkDialog.TAG)!!
        assertTrue(dialog.isVisible)
        assertTrue(dialog.view is TextView)
        ScriptedWebView.page = { if (it.contains("net::")) "true" else null }
        callbacks.forEach { it.onAvailable(network) }
        idle()
        loaded(screen.getSectionControllers()[0])
        idle()
        assertNull(screen.supportFragmentManager.findFragmentByTag(NoNetworkDialog.TAG))
    }

    @Test
    fun theExtensionMergesItsListenersContributionsAndRunsTheirCallbacks() {
        val calls = mutableListOf<String>()
        val answer = WebResourceResponse("text/plain", "UTF-8", null)
        // One listener supplies an injection for section 0, an interface, an interceptor for the
        // path /listener, a JS file, a login listener, a back delegate and lifecycle callbacks.
        // The screen merges all of these into its own.
        TestExtendedScreen.listener = object : MainScreenActivityExtension.CallbackListener {
            override val jsInjections = mapOf(0 to listOf<JsInjection>(JsInjectionTyped("listener()", JsInjection.RunType.Start)))
            override val jsInterfaceInjection = object : JsInterfaceInjection { override val name = "Listener" }
            override val interceptor = object : RequestInterceptor {
                override fun intercept(request: WebResourceRequest) = answer.takeIf { request.url.path == "/listener" }
            }
            override val jsFileNames = listOf("interface_exported_api.js")
            override val loginEventListener = object : LoginEventListener() {
                override fun onLoginRequired() { calls += "loginRequired" }
            }
            override val onBackPressedDelegate = object : OnBackPressedDelegate {
                override fun shouldOverrideOnBackPressed() = true.also { calls += "back" }
            }
            override fun onCreate() { calls += "create" }
            override fun onResume() { calls += "resume" }
            override fun onSectionsReady() { calls += "sectionsReady" }
            override fun onStop() { calls += "stop" }
        }
        TestScreen.config = sections(home)
        val controller = Robolectric.buildActivity(TestExtendedScreen::class.java).setup()
        idle()
        val section = controller.get().getSectionControllers()[0]

        started(section)
        assertTrue("listener()" in ScriptedWebView.scripts)
        // The test also expects some evaluated script to contain the text FABuild.isApp = true.
        assertTrue(ScriptedWebView.scripts.any { it.contains("FABuild.isApp = true") })
        assertTrue(shadow(section).getJavascriptInterface("Listener") != null)
        assertSame(answer, shadow(section).webViewClient.shouldInterceptRequest(webView(section), request("${home}listener")))
        // Logging out triggers onLoginRequired. The back delegate returns true, so back is
        // consumed and the activity does not finish.
        koin<SessionStateRepository>().setLoggedIn(false)
        @Suppress("DEPRECATION") controller.get().onBackPressed()
        controller.pause().stop()

        // The callbacks must arrive in exactly this order.
        assertEquals(listOf("create", "resume", "sectionsReady", "loginRequired", "back", "stop"), calls)
        assertFalse(controller.get().isFinishing)
    }

    @Test
    fun sectionNavigationSwitchesThroughTheControllerAndNativeUrlsShowTheHostsView() {
        // Tier [[0, 1]] loads both sections at start.
        val screen = start(sections(home, "${home}cart", tiers = "[[0, 1]]")).get()
        val navigation = screen.sectionNavigationController
        val selected = mutableListOf<Int>()
        navigation.setListener(object : SectionNavigationListener() {
            override fun onSectionSelected(sectionIndex: Int) { selected += sectionIndex }
        })

        // Switching through the controller changes the active index and notifies the listener
        // once, with index 1.
        navigation.switchToSection(1)
        assertEquals(1, navigation.activeSectionIndex)
        assertEquals(listOf(1), selected)

        val orders = TextView(screen)
        val asked = mutableListOf<String>()
        NativeViewController.get().setNativeViewProvider(object : NativeViewProvider {
            override fun getView(sectionId: Int, url: String) = orders.also { asked += "$sectionId $url" }
        })
        screen.getSectionControllers()[1].loadUrl("native://orders")
        assertEquals(listOf("1 native://orders"), asked)
        assertEquals(View.VISIBLE, (orders.parent as View).visibility)
        assertEquals("${home}cart", shadow(screen.getSectionControllers()[1]).lastLoadedUrl)
    }
}
