/*
 * Hosts one screen whose containers, all from one layout, are shown and hidden by a
 * MainScreenPresenter through the private viewAdapter. onCreate finds the containers, shows the
 * splash, loads an activity-scoped Koin module, builds the presenter and launches loadConfig.
 * onDestroy ends any login check, destroys the presenter and unloads the module. The presenter
 * reaches the open hooks through viewAdapter getters, which call them again on every access.
 * Popups go to a dialog or to the full-screen browser, and file choosing and location permission
 * go through activity-result launchers whose callbacks wait in fields until the result arrives.
 */
package com.mivario.mobile.framework

import android.Manifest
import android.app.DownloadManager
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.shared.framework.core.SystemClock
import com.google.gson.JsonObject
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.controllers.BiometricsController
import com.mivario.mobile.framework.exported.controllers.BrowserDialogController
import com.mivario.mobile.framework.exported.controllers.SectionNavigationController
import com.mivario.mobile.framework.exported.delegates.DialogDelegate
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.IInjectionTome
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import com.mivario.mobile.framework.ui.browsers.InternalBrowser
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import framework.internal.core.base.location.GeolocationHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.context.loadKoinModules
import org.koin.core.context.unloadKoinModules
import org.koin.core.module.Module
import sdk.core.app.shared.di.AppKoinModules

/**
 * The main screen: a splash, the login section, then the content sections with a tab bar, driven
 * by a [MainScreenPresenter]. Host apps extend it and override the open members to add their
 * listeners, injections, interceptors and delegates. The config loads once onCreate has returned,
 * so subclasses can finish their own setup first.
 */
open class MainScreenActivity : AppCompatActivity() {

    /**
     * Set only in onCreate; the public controller getters read it, so calling them before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var presenter: MainScreenPresenter
    /**
     * Kept so that onDestroy unloads the very module instance that onCreate loaded.
     */
    private lateinit var activityModule: Module
    /**
     * These five containers are looked up in onCreate, after setContentView; touching any of them
     * earlier throws.
     */
    private lateinit var splashContainer: ViewGroup
    private lateinit var loginContainer: ViewGroup
    private lateinit var contentContainer: ViewGroup
    private lateinit var progressContainer: View
    private lateinit var browserContainer: ViewGroup
    /**
     * Non-null exactly while the full-screen browser shows: isShowingFullScreenBrowser tests it,
     * and hideFullScreenBrowser stops the paired clock and clears it.
     */
    private var fullScreenBrowser: Pair<InternalBrowser, SystemClock>? = null

    /**
     * Read only when a popup opens, so setting it changes only popups opened afterwards.
     */
    private var dialogDelegate: DialogDelegate? = null
    /**
     * Holds at most one hidden check web view with its clock, because startLoggedInCheck ends the
     * previous pair before storing a new one.
     */
    private var loggedInCheck: Pair<CustomizableWebView, SystemClock>? = null

    /**
     * The page's pending chooser callback. It is answered and cleared by the launcher result, or
     * answered with null when a newer request replaces it.
     */
    private var fileUploadCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered in a field initializer because activity-result launchers must be registered
     * before the activity starts. A URI is passed only when the result is RESULT_OK and carries
     * data; a cancel or an empty result passes null.
     */
    private val fileChooser = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        fileUploadCallback?.onReceiveValue(result.data?.data?.takeIf { result.resultCode == RESULT_OK }?.let { arrayOf(it) })
        fileUploadCallback = null
    }

    /**
     * Everyone waiting on the single in-flight permission request; only the first one added
     * triggers a launch.
     */
    private val locationCallbacks = mutableListOf<(Boolean) -> Unit>()
    /**
     * Counts as granted when either permission was granted. The list is copied and cleared before
     * the callbacks run, so a callback that asks again finds an empty list and starts a fresh
     * request.
     */
    private val locationPermission = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.values.any { it }
        locationCallbacks.toList().also { locationCallbacks.clear() }.forEach { it(granted) }
    }

    /**
     * The lambda reads viewAdapter only when it is called, so it does not matter that viewAdapter
     * is initialised further down.
     */
    internal val geolocationHandler = GeolocationHandler { callback -> viewAdapter.requestLocationPermission(callback) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main_screen)
        splashContainer = findViewById(R.id.main_splash)
        loginContainer = findViewById(R.id.main_login)
        contentContainer = findViewById(R.id.main_content)
        progressContainer = findViewById(R.id.main_progress)
        browserContainer = findViewById(R.id.main_browser)
        // The splash goes up before any config exists; hideProgress takes it down the first time
        // progress ends.
        onSplashScreenShouldBeShown(splashContainer)

        activityModule = AppKoinModules.activityModule(this)
        // Loaded before the presenter is created and unloaded in onDestroy, so its definitions
        // live exactly as long as this activity.
        loadKoinModules(activityModule)
        presenter = MainScreenPresenter(viewAdapter)
        // Runs on the main thread inside lifecycleScope, so a loadConfig still suspended when the
        // activity is destroyed gets cancelled.
        lifecycleScope.launch(Dispatchers.Main) { presenter.loadConfig() }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The hidden check web view is torn down before the presenter, so it does not keep loading
        // after the screen is gone.
        viewAdapter.completeLoggedInCheck()
        presenter.destroy()
        unloadKoinModules(activityModule)
    }

    /**
     * Back goes to the full-screen browser while it shows (closing it on its first page), then to
     * the previous page of the shown section, then to the system.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // getOrNull turns an index outside the list, such as one given while no sections exist,
        // into null, and the press then falls through to the system.
        val controller = sectionControllers.getOrNull(sectionNavigationController.activeSectionIndex)
        when {
            // Example: with the full-screen browser on its second page, back returns it to the
            // first; the next back finds no history, so the browser closes.
            viewAdapter.isShowingFullScreenBrowser -> if (!viewAdapter.onFullScreenBrowserBackButton()) viewAdapter.hideFullScreenBrowser()
            controller?.canGoBack() == true -> controller.goBack()
            else -> viewAdapter.sendBackButtonClickToSystem()
        }
    }

    /**
     * The default adds the subclass's splash view so it fills the container, if there is one, and
     * shows the container even when it stays empty.
     */
    open fun onSplashScreenShouldBeShown(container: ViewGroup) {
        getSplashView()?.let { container.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        container.visibility = View.VISIBLE
    }

    /**
     * An override should leave the container no longer VISIBLE, or hideProgress calls it again
     * each time progress ends.
     */
    open fun onSplashScreenShouldBeHidden(container: ViewGroup) {
        container.visibility = View.GONE
    }

    open fun getSplashView(): View? = null

    open fun onLoginSectionReady() {}

    open fun onSectionsReady() {}

    open suspend fun getConfig(): JsonObject? = null

    open fun getSectionListeners(): Map<Int, List<WebSectionListener>> = emptyMap()

    open fun getJsInjections(): Map<Int, List<JsInjection>> = emptyMap()

    open fun getJsInterfaces(): List<JsInterfaceInjection> = emptyList()

    open fun getInterceptors(): List<RequestInterceptor> = emptyList()

    open fun getJsFileNames(): List<String> = emptyList()

    open fun getCssFileNames(): List<String> = emptyList()

    open fun getLoginListeners(): List<LoginEventListener> = emptyList()

    open fun getFileDownloadDelegate(): FileDownloadDelegate? = null

    open fun areCssInterceptorsEnabled(): Boolean = false

    open fun getUserAgentSuffix(): String? = null

    open fun shouldOverrideDeepLink(deepLink: String): Boolean = false

    /**
     * The asset the config is read from when getConfig gives none.
     */
    open val configFileName: String = "app_config.json"

    /**
     * How long a background login check waits after the previous one, in milliseconds.
     */
    open val loginCheckDelay: Long = 5 * 60 * 1000L

    /**
     * Applies to the browser dialogs of every section.
     */
    fun setDialogListener(delegate: DialogDelegate) {
        dialogDelegate = delegate
    }

    val sectionControllers: List<WebSectionController>
        @JvmName("sectionControllers") get() = presenter.getSectionControllers()

    fun getSectionControllers(): List<WebSectionController> = sectionControllers

    /**
     * Throws before the config has loaded.
     */
    val loginSectionController: WebSectionController
        @JvmName("loginSectionController") get() = presenter.loginSection.controller

    fun getLoginSectionController(): WebSectionController = loginSectionController

    val sectionNavigationController: SectionNavigationController
        get() = presenter.navigationController

    val biometricsController: BiometricsController
        get() = presenter.biometricsController

    /**
     * A page's new window: in a browser dialog when the host set a dialog listener, else in the
     * full-screen browser.
     */
    internal fun openBrowserDialog(url: String, popup: CustomizableWebView) {
        // Each popup gets a new browser and a clock built on the popup web view.
        val browser = InternalBrowser(this)
        val clock = SystemClock(popup)
        // Read once into a local, so the branch choice and the dialog listeners all use the same
        // delegate.
        val delegate = dialogDelegate
        if (delegate == null) {
            fullScreenBrowser = browser to clock
            browser.listener = object : InternalBrowser.InternalBrowserListener {
                // Closing the window takes the same path as pressing back on the browser's first
                // page.
                override fun onCloseWindow() = viewAdapter.hideFullScreenBrowser()
                override fun onStarted(url: String) = Unit
                override fun onFinished(url: String) = Unit
            }
            // Dropping the old views first leaves only the new browser in the container.
            browserContainer.removeAllViews()
            browserContainer.addView(browser)
            browserContainer.visibility = View.VISIBLE
        } else {
            val dialog = AppCompatDialog(this)
            browser.listener = object : InternalBrowser.InternalBrowserListener {
                override fun onCloseWindow() = dialog.dismiss()
                override fun onStarted(url: String) = delegate.onStarted(url)
                override fun onFinished(url: String) = delegate.onFinished(url)
            }
            dialog.setContentView(browser)
            // Set after setContentView so that the dialog window fills the screen instead of
            // wrapping the browser.
            dialog.window?.setLayout(MATCH_PARENT, MATCH_PARENT)
            // Every dismissal, whether by closeDialog, by the page closing its window or by the
            // user, stops the clock and tells the delegate.
            dialog.setOnDismissListener {
                clock.stop()
                delegate.onDialogClosed()
            }
            // Called before loadPage, so interceptors, scripts and interfaces the delegate adds
            // inside onDialogOpen are in place for the first load.
            delegate.onDialogOpen(object : BrowserDialogController {
                override fun closeDialog() = dialog.dismiss()
                override fun addInterceptors(interceptors: List<RequestInterceptor>) = browser.interceptors.addAll(interceptors)
                override fun runScriptOnce(injection: JsInjectionSingleShot) = browser.run(injection)
                override fun addScripts(injections: List<JsInjection>) = browser.injectionTome.addAll(injections)
                override fun addJsInterfaces(interfaces: List<JsInterfaceInjection>) = browser.addInterfaces(interfaces)
                // Empty until the browser has a URL.
                override val currentUrl: String
                    get() = browser.currentUrl.orEmpty()
            })
            dialog.show()
        }
        // The popup's own user agent string is passed on, so the new window reports the same agent
        // as the page that opened it.
        browser.loadPage(popup, url, popup.settings.userAgentString)
        // Started last, once either branch has shown the browser; both close paths stop it.
        clock.start()
    }

    /**
     * The presenter's only handle on the activity. UI calls act on the containers, while the
     * config getters call the open hooks on every read, so an override that builds a new list
     * returns a new list each time.
     */
    private val viewAdapter = object : MainScreenPresenter.View {
        override fun onLoginSectionReady() = this@MainScreenActivity.onLoginSectionReady()

        override fun onSectionsReady() = this@MainScreenActivity.onSectionsReady()

        override suspend fun getConfig(): JsonObject? = this@MainScreenActivity.getConfig()

        /**
         * Nothing checks for app updates yet.
         */
        override suspend fun showMandatoryUpdateScreen(url: String?) = Unit

        override suspend fun showOptionalUpdateScreen(url: String?) = Unit

        // Whatever was in the login container is replaced; a null view leaves the container empty
        // but still visible.
        override fun showLogin(view: View?) {
            loginContainer.removeAllViews()
            view?.let { loginContainer.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
            loginContainer.visibility = View.VISIBLE
        }

        override fun hideLogin() {
            loginContainer.visibility = View.GONE
            loginContainer.removeAllViews()
        }

        // Child order is tab order, since switchToTab shows the child whose index equals the tab
        // index. The container is cleared first, so a second call replaces the sections instead of
        // adding to them.
        override fun showContent(views: List<View>) {
            contentContainer.removeAllViews()
            views.forEach { contentContainer.addView(it, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)) }
        }

        override fun showProgress() {
            progressContainer.visibility = View.VISIBLE
        }

        /**
         * The first time, the splash goes too: something can be shown.
         */
        override fun hideProgress() {
            progressContainer.visibility = View.GONE
            if (splashContainer.visibility == View.VISIBLE) onSplashScreenShouldBeHidden(splashContainer)
        }

        override val isShowingFullScreenBrowser: Boolean
            get() = fullScreenBrowser != null

        override fun hideFullScreenBrowser() {
            fullScreenBrowser?.second?.stop()
            fullScreenBrowser = null
            browserContainer.visibility = View.GONE
            browserContainer.removeAllViews()
        }

        // False when no browser shows or it has no earlier page; onBackPressed then hides the
        // browser.
        override fun onFullScreenBrowserBackButton(): Boolean = fullScreenBrowser?.first?.goBackIfPossible() == true

        override fun sendBackButtonClickToSystem() {
            // Calls the superclass directly, because calling onBackPressed on this activity would
            // re-enter the override above and loop.
            @Suppress("DEPRECATION")
            super@MainScreenActivity.onBackPressed()
        }

        override fun switchToTab(tabIndex: Int) {
            // Example: with three sections and tabIndex 1, child 1 becomes VISIBLE and children 0
            // and 2 GONE; an index past the last child hides them all.
            for (index in 0 until contentContainer.childCount) {
                contentContainer.getChildAt(index).visibility = if (index == tabIndex) View.VISIBLE else View.GONE
            }
        }

        override fun requestFileUpload(filePathCallback: ValueCallback<Array<Uri>>, fileChooserParams: WebChromeClient.FileChooserParams) {
            // Example: a second chooser request made before the first returns cancels the first
            // with null, and the result then goes to the second alone.
            fileUploadCallback?.onReceiveValue(null)
            fileUploadCallback = filePathCallback
            fileChooser.launch(fileChooserParams.createIntent())
        }

        override fun requestLocationPermission(callback: (Boolean) -> Unit) {
            val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Either permission is enough, so a coarse-only grant already answers true without a
            // prompt.
            if (permissions.any { ContextCompat.checkSelfPermission(this@MainScreenActivity, it) == PackageManager.PERMISSION_GRANTED }) {
                callback(true)
            } else {
                locationCallbacks.add(callback)
                // Example: two calls made while the prompt is open give one launch, and both
                // callbacks receive the same boolean.
                if (locationCallbacks.size == 1) locationPermission.launch(permissions)
            }
        }

        // Only section and login views go; the splash, progress and browser containers are left as
        // they are.
        override fun clearViews() {
            contentContainer.removeAllViews()
            loginContainer.removeAllViews()
        }

        override fun areCssInterceptorsEnabled(): Boolean = this@MainScreenActivity.areCssInterceptorsEnabled()

        override val cssFileNames: List<String>
            get() = getCssFileNames()
        override val jsFileNames: List<String>
            get() = getJsFileNames()
        override val jsInjections: Map<Int, List<JsInjection>>
            get() = getJsInjections()
        override val jsInterfaces: List<JsInterfaceInjection>
            get() = getJsInterfaces()
        override val interceptors: List<RequestInterceptor>
            get() = getInterceptors()
        override val barcodeDelegates: Map<Int, BarcodeDelegate>
            get() = emptyMap()
        override val sectionListeners: Map<Int, List<WebSectionListener>>
            get() = getSectionListeners()

        /**
         * A new spinner for each section that asks.
         */
        override val sectionProgress: View
            get() = ProgressBar(this@MainScreenActivity).apply {
                // Wrap-content size with CENTER gravity centres the spinner inside a FrameLayout
                // parent.
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER)
            }
        override val loginCheckDelay: Long
            get() = this@MainScreenActivity.loginCheckDelay
        override val loginListeners: List<LoginEventListener>
            get() = getLoginListeners()
        override val userDefinedFileDownloadDelegate: FileDownloadDelegate?
            get() = getFileDownloadDelegate()

        /**
         * Downloads through the system's download manager, with the page's user agent and cookies.
         */
        override val defaultFileDownloadDelegate = object : FileDownloadDelegate {
            // Returns true to report the download as handled here. The file goes into this app's
            // external files directory, named from the URL, the Content-Disposition and the MIME
            // type. The Cookie header sends the web view's cookies for that URL, so downloads that
            // need the page's session still work.
            override fun shouldOverrideFileDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String, contentLength: Long): Boolean {
                val request = DownloadManager.Request(Uri.parse(url))
                    .setMimeType(mimeType)
                    .addRequestHeader("User-Agent", userAgent)
                    .addRequestHeader("Cookie", android.webkit.CookieManager.getInstance().getCookie(url))
                    .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                    .setDestinationInExternalFilesDir(this@MainScreenActivity, null, URLUtil.guessFileName(url, contentDisposition, mimeType))
                getSystemService(DownloadManager::class.java).enqueue(request)
                return true
            }
        }
        override val deepLinkUrl: String?
            get() = intent?.dataString
        override val configFileName: String
            get() = this@MainScreenActivity.configFileName

        /**
         * The check runs in a web view of its own that is never shown.
         */
        override fun startLoggedInCheck(url: String, injectionTome: IInjectionTome) {
            // Any earlier check is ended first, so only the latest URL is being checked.
            completeLoggedInCheck()
            val webView = CustomizableWebView(this@MainScreenActivity)
            // Set before loadUrl, so the caller's scripts apply from the first page on.
            webView.injectionTome = injectionTome
            val clock = SystemClock(webView).also { it.start() }
            loggedInCheck = webView to clock
            webView.loadUrl(url)
        }

        override fun completeLoggedInCheck() {
            // The clock is stopped before the web view it was built on is destroyed.
            loggedInCheck?.let { (webView, clock) ->
                clock.stop()
                webView.destroy()
            }
            // With no check running this only sets null, so onDestroy and startLoggedInCheck can
            // call it unconditionally.
            loggedInCheck = null
        }

        override val configUserAgent: String
            get() = WebSettings.getDefaultUserAgent(this@MainScreenActivity)
        override val userAgentSuffix: String?
            get() = getUserAgentSuffix()

        override fun shouldOverrideDeepLink(deepLink: String): Boolean = this@MainScreenActivity.shouldOverrideDeepLink(deepLink)
    }
}
