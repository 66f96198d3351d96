/*
 * Hosts the web app screen on top of MainScreenActivity and gives the framework, through overrides
 * it calls back, its section listeners, JavaScript injections and interfaces, request
 * interceptors, download delegate and login listeners. Most collaborators are lazy properties, so
 * each is built when a lifecycle callback first uses it. mBasicAuthentication is shared by the
 * login manager, the pinning interceptor and HTTP auth handling. onCreate clears stored data and
 * checks login before the framework sets up, and onStart and onStop pair network watching with
 * location updates. onSectionsReady configures every section controller once the web sections
 * exist.
 */
package com.mivario.acceleraqa

import android.annotation.SuppressLint
import android.app.Dialog
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import com.mivario.acceleraqa.delegates.AppDialogDelegate
import com.mivario.acceleraqa.delegates.AppFileDownloadDelegate
import com.mivario.acceleraqa.js.NorleNorWebviewLoggerInterface
import com.mivario.acceleraqa.js.UserIdInjection
import com.mivario.acceleraqa.login.AppCredentialsManager
import com.mivario.acceleraqa.login.PersistentLoginManager
import com.mivario.acceleraqa.pinning.PinningRequestInterceptor
import com.mivario.acceleraqa.security.RootedDeviceDialog
import com.mivario.acceleraqa.security.SecureFlagHelper
import com.mivario.acceleraqa.utils.HttpRequestTimeOutHandler
import com.mivario.acceleraqa.utils.HttpRequestTimeOutHandlerImpl
import com.mivario.acceleraqa.utils.SplashHelper
import com.mivario.acceleraqa.utils.VersionCodeHelper
import com.mivario.mobile.framework.MainScreenActivity
import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.exported.controllers.ConfigController
import com.mivario.mobile.framework.exported.data.PageLoadingError
import com.mivario.mobile.framework.exported.delegates.DialogDelegate
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import com.mivario.mobile.framework.exported.delegates.SectionUrlDelegate
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.injections.JsInjectionTyped
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import com.mivario.mobile.support.network.NoNetworkDialogWrapper
import com.norlenor.NorleNor
import com.scottyab.rootbeer.RootBeer
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

/**
 * Silences the constant-condition warning raised by the BuildConfig.FLAVOR comparison in
 * getInterceptors, since that value is fixed for each build flavor.
 */
@Suppress("ConstantConditionIf")
class MainActivity : MainScreenActivity() {

    private val appFileDownloadDelegate by lazy { AppFileDownloadDelegate(applicationContext) }
    private val userIdInjection by lazy { UserIdInjection() }
    private val loggerInterface by lazy { NorleNorWebviewLoggerInterface("NorleNor") }
    private val platformJsInjection by lazy {
        // Writes onto a global named NorleNor, so the script fails in the page if that
        // global does not exist yet.
        JsInjectionSingleShot("NorleNor.Platform = {}; NorleNor.Platform.current = 'Android';")
    }
    private val credentialsManager: AppCredentialsManager by lazy {
        AppCredentialsManager.getInstance(applicationContext)
    }
    /**
     * Reads mBasicAuthentication, which is declared below; both are lazy, so only the order of
     * first access matters, not the order of declaration.
     */
    private val persistentLoginManager by lazy { PersistentLoginManager(this, mBasicAuthentication) }
    private val splashHelper by lazy { SplashHelper(this) }
    private val secureFlagHelper by lazy { SecureFlagHelper(this) }

    private val mBasicAuthentication by lazy { BasicAuthenticationCredentials.create() }

    private val mLocation: Location by lazy { Location(this) }

    /**
     * Throws a NullPointerException on first access if the configuration has no "host" custom
     * value.
     */
    internal val mHost: String by lazy { ConfigController.get().getConfigurationCustomValue("host")!!.asString }

    internal val mAppDialogDelegate by lazy { AppDialogDelegate.create(this) }

    /**
     * Set to true in onSectionsReady and never reset here, so it only records that sections became
     * ready at least once for this activity.
     */
    internal var areSectionsReady = AtomicBoolean(false)

    /**
     * Validate Internet access. Each screen has its own, so a screen made again after a rotation
     * does not run its searches' countdowns on the destroyed one.
     */
    private val httpRequestTimeOutHandler: HttpRequestTimeOutHandler by lazy {
        HttpRequestTimeOutHandlerImpl(this)
    }

    // No Internet Screen
    private val noNetworkScreen: View by lazy { View.inflate(this, R.layout.fragment_no_network, null) }

    /**
     * Shows noNetworkScreen as its content; watching starts in onStart and stops in onStop.
     */
    private val noNetworkDialogWrapper: NoNetworkDialogWrapper by lazy {
        NoNetworkDialogWrapper.createInstance(this, noNetworkScreen)
    }

    // Loading Screen

    private val progress: Dialog
            by lazy {
                // Loading overlay with no title that the user cannot cancel; onStop dismisses it,
                // so it is not left showing over a stopped activity.
                object : Dialog(this, R.style.TransparentDialog) {
                    override fun onCreate(savedInstanceState: Bundle?) {
                        // Must come before super.onCreate and setContentView, because Android
                        // rejects window feature requests once content has been added.
                        requestWindowFeature(Window.FEATURE_NO_TITLE)
                        super.onCreate(savedInstanceState)
                        setContentView(R.layout.progress_layout)
                        setCancelable(false)
                        setCanceledOnTouchOutside(false)
                    }
                }
            }

    private val rootedDeviceDialog by lazy { RootedDeviceDialog() }

    /**
     * The version-based erase and the login check run before super.onCreate, so the framework sees
     * the cleaned state when it builds its sections and login handling.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        VersionCodeHelper.getInstance(applicationContext).eraseMemoryApplicationIfNeeded()

        credentialsManager.checkIfLoginPossible()

        super.onCreate(savedInstanceState)
    }

    override fun onSplashScreenShouldBeHidden(container: ViewGroup) {
        super.onSplashScreenShouldBeHidden(container)
        splashHelper.onSplashScreenShouldBeHidden()
    }

    override fun onSplashScreenShouldBeShown(container: ViewGroup) {
        super.onSplashScreenShouldBeShown(container)
        splashHelper.onSplashScreenShouldBeShown(container)
    }

    @SuppressLint("MissingPermission")
    override fun onStart() {
        super.onStart()
        //region Validate Internet access
        noNetworkDialogWrapper.startNetworkStateWatching()
        //endregion
        if (RootBeer(this@MainActivity).isRooted) {
            // Runs on every start; showRootedDeviceDialog skips the call when the dialog is
            // already added, so returning to the app does not stack copies.
            showRootedDeviceDialog()
        }

        //start Location
        mLocation.startLocation()
    }


    /**
     * Mirrors onStart: dismisses the loading overlay, stops network watching, and stops location
     * after super.onStop.
     */
    override fun onStop() {
        dismissProgressDialog()

        //region Validate Internet access
        noNetworkDialogWrapper.stopNetworkStateWatching()
        //endregion
        super.onStop()

        //stop Location
        mLocation.stopLocation()
    }

    override fun onDestroy() {
        dismissRootedDeviceDialog()
        super.onDestroy()
    }

    /**
     * Registers one listener for section 0. Only URLs containing "pesquisa/?q=" drive the timeout:
     * onUrlRequested starts the countdown and onStarted stops it, so a search that is requested
     * but never starts loading leaves the countdown running. Other URLs are ignored by this
     * listener.
     */
    override fun getSectionListeners(): Map<Int, List<WebSectionListener>> {
        return mapOf(Pair(0, listOf(object : WebSectionListener() {

            override fun onUrlRequested(url: String) {
                if (url.contains("pesquisa/?q=")) {
                    httpRequestTimeOutHandler.startHttpTimeOutCountDown(url)
                    Timber.d("onUrlRequested search, url = $url")
                }
            }

            override fun onStarted(url: String) {
                if (url.contains("pesquisa/?q=")) {
                    Timber.d("onStarted search, url = $url")
                    httpRequestTimeOutHandler.stopHttpTimeOutCountDown()
                }
            }

            override fun onFinished(url: String) {
                if (url.contains("pesquisa/?q=")) {
                    Timber.d("onFinished search, url = $url")
                }
            }


            override fun onProgressChanged(url: String, progress: Int) {
                if (url.contains("pesquisa/?q=")) {
                    Timber.d("onProgressChanged search, url = $url - progress = $progress")
                }
            }

            override fun onPageLoadError(error: PageLoadingError) {
                Timber.d("onPageLoadError = ${error.name}")
            }

            override fun onHttpError(errorResponse: WebResourceResponse) {
                Timber.d("onHttpError = ${errorResponse.reasonPhrase}")
            }

            // Only logs the error locally and reports it through NorleNor.logError; the handler is
            // not called here.
            override fun onPageSslError(error: SslError, handler: SslErrorHandler) {
                Timber.d("onPageSslError = $error")
                NorleNor.logError("sslError", error.toString())
            }

            // Hands the auth challenge on with mBasicAuthentication, the same credentials the
            // pinning interceptor receives.
            override fun onAuthRequest(handler: HttpAuthHandler, host: String?, realm: String?) {
                onAuthenticationRequest(handler, this@MainActivity, host, mBasicAuthentication)
            }

            // Left empty, so this event has no effect for section 0.
            override fun onLoadedEnoughToShow(url: String) {

            }
        })))
    }

    /**
     * Runs once the framework's web sections exist: it hooks up the dialog delegate, marks
     * readiness and then configures each controller in turn.
     */
    override fun onSectionsReady() {
        Timber.i("onSectionsReady")
        mAppDialogDelegate?.let(::setDialogListener)
        areSectionsReady.set(true)
        getSectionControllers().forEach { controller ->
            controller.runScript(platformJsInjection)
            controller.setUserUrlDelegate(object : SectionUrlDelegate {
                // Always returns false, so the framework keeps handling every URL itself; the
                // secure flag helper is only given each URL to inspect.
                override fun shouldOverrideUrl(url: String): Boolean {
                    Timber.i("shouldOverrideUrl $url")
                    secureFlagHelper.shouldOverrideUrl(url)
                    return false
                }
            })
            // Sets an empty list of expected formats, prompts with barcode_msg and never takes
            // over value processing. onValue returns the scanned text unchanged: input "123" with
            // any format yields "123".
            controller.setBarcodeDelegate(object : BarcodeDelegate {
                override fun shouldExpectFormats(): List<BarcodeDelegate.BarcodeFormat> {
                    return emptyList()
                }

                override fun getPrompt(): String {
                    return getString(R.string.barcode_msg)
                }

                override fun shouldOverrideValueProcessing(input: String, format: String): Boolean {
                    return false
                }

                override fun onValue(input: String, format: String): String {
                    return input
                }

            })
        }
    }

    override fun getFileDownloadDelegate(): FileDownloadDelegate {
        return appFileDownloadDelegate
    }

    override fun getJsInterfaces(): List<JsInterfaceInjection> {
        return listOf(loggerInterface)
    }

    /**
     * Inflates a new splash view on every call instead of caching one.
     */
    override fun getSplashView(): View {
        return View.inflate(this, R.layout.splash_screen, null)
    }


    /**
     * Section 0, the same key used by getSectionListeners, gets two injections: the user id script
     * and the credentials script from AppCredentialsManager.
     */
    override fun getJsInjections(): Map<Int, List<JsInjection>> {
        return mapOf(Pair(0,
                listOf(userIdInjection.getUserIdInjection(), credentialsManager.jsInjection())))
    }

    override fun getLoginListeners(): List<LoginEventListener> {
        return listOf(persistentLoginManager.loginListener)
    }

    override fun getInterceptors(): List<RequestInterceptor> {
        // Pinning is added only outside the preprod flavor and below API 24 (Nougat). For example,
        // a non-preprod build on API 23 gets super's interceptors plus PinningRequestInterceptor,
        // while API 24 or later, or any preprod build, gets super's list alone.
        return if (BuildConfig.FLAVOR != "preprod" && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            super.getInterceptors() + PinningRequestInterceptor(this, mBasicAuthentication)
        } else {
            super.getInterceptors()
        }
    }

    override fun onLoginSectionReady() {
        super.onLoginSectionReady()
        // Runs at page start on the login section, so these two globals begin as 'unknown' and 0
        // each time the page loads.
        getLoginSectionController().addInjection(JsInjectionTyped(
                "window.PreviousLoginState = 'unknown'; window.NotLoggedInStateCount = 0;",
                JsInjection.RunType.Start))
    }

    /**
     * Internal so other classes in the module can toggle the loading overlay; the first call
     * builds the dialog lazily.
     */
    internal fun showProgressDialog() {
        progress.show()
    }

    internal fun dismissProgressDialog() {
        progress.dismiss()
    }

    private fun showRootedDeviceDialog() {
        // Skipped when the fragment manager is already destroyed or the dialog is already added,
        // since show would otherwise throw or add a duplicate.
        if (!supportFragmentManager.isDestroyed && !rootedDeviceDialog.isAdded) {
            rootedDeviceDialog.show(supportFragmentManager, "RootedDeviceDialog")
        }
    }

    /**
     * Called from onDestroy; dismisses only when the dialog is visible.
     */
    private fun dismissRootedDeviceDialog() {
        if (rootedDeviceDialog.isVisible) {
            rootedDeviceDialog.dismiss()
        }
    }


    /**
     * Forwards permission results to Location so it can react to its own permission request.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        mLocation.onLocationRequestPermissionsResult(requestCode, permissions, grantResults)
    }
}
