package com.mivario.mobile.framework

import app.shared.framework.core.AppUtils
import app.shared.framework.core.DeepLinkListener
import app.shared.framework.core.FileChooserListener
import app.shared.framework.core.LoginInterceptor
import app.shared.framework.core.LoginRequestListener
import app.shared.framework.core.LoginStateTracker
import app.shared.framework.core.SectionEventListener
import app.shared.framework.core.SectionLoadListener
import app.shared.framework.core.SectionTabListener
import app.shared.framework.core.SystemClock
import app.shared.framework.core.TierLoadListener
import app.shared.framework.core.TrackerStartAction
import app.shared.framework.core.WebSectionControllerListener
import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.config.model.ConditionalLoginForm
import app.shared.framework.core.config.model.ConfigStyle
import app.shared.framework.core.data.CartRepository
import app.shared.framework.core.data.ConfigChangeListener
import app.shared.framework.core.data.ConfigLoader
import app.shared.framework.core.data.ConfigRefreshListener
import app.shared.framework.core.data.InjectionRegistry
import app.shared.framework.core.data.LoginSessionPolicy
import app.shared.framework.core.data.SectionLoadingTracker
import app.shared.framework.core.data.SectionTomeRegistry
import app.shared.framework.core.data.login.LoginInfoRepository
import app.shared.framework.core.data.login.SessionStateRepository
import app.shared.framework.core.css.CssInterceptorManager
import app.shared.framework.core.js.source.InjectionSourceFactory
import app.shared.framework.core.section.LoginSection
import app.shared.framework.core.section.SectionProgressProvider
import app.shared.framework.core.section.factory.SectionFactory
import app.shared.framework.core.section.web.impl.WebSection
import app.shared.framework.core.tabbar.TabBarManager
import app.shared.framework.core.biometrics.BiometricsCallback
import app.shared.framework.core.biometrics.BiometricsManager

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

import com.mivario.mobile.framework.data.login.LoginEventListener
import com.mivario.mobile.framework.experimental.ExperimentalFlags
import com.mivario.mobile.framework.exported.controllers.BiometricsController
import com.mivario.mobile.framework.exported.controllers.GeneralViewsController
import com.mivario.mobile.framework.exported.controllers.GeneralViewsControllerImpl
import com.mivario.mobile.framework.exported.controllers.SectionNavigationController
import com.mivario.mobile.framework.exported.delegates.BiometricsDelegate
import com.mivario.mobile.framework.exported.delegates.FileDownloadDelegate
import com.mivario.mobile.framework.exported.delegates.RefreshAfterLoginDelegate
import com.mivario.mobile.framework.exported.listeners.BiometricsEventListener
import com.mivario.mobile.framework.exported.listeners.SectionNavigationListener
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.IInjectionFactory
import com.mivario.mobile.framework.js.injections.IInjectionLibrary
import com.mivario.mobile.framework.js.injections.IInjectionTome
import com.mivario.mobile.framework.js.injections.InjectionLibrary
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.section.listeners.LoginSectionListener
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import com.google.gson.JsonObject
import framework.internal.core.base.handlers.FileChooserHandler

import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

import org.koin.core.component.KoinComponent
import org.koin.core.component.get

import timber.log.Timber

/**
 * Drives the main screen from config load through the login section to the content sections, and
 * tracks which phase it is in through PresenterState.
 */
@Suppress("TooManyFunctions")
class MainScreenPresenter(
    internal val view: View,
    coroutineContext: CoroutineContext = Dispatchers.IO
) : KoinComponent {

    /**
     * Viewing-related interface for this presenter.
     */
    interface View {
        /**
         * Called when the login section is ready, allowing for modifications to be made to UI
         */
        fun onLoginSectionReady()

        /**
         * Called when all sections are ready, allowing for modifications to be made to UI.
         */
        fun onSectionsReady()

        /**
         * Gets the configuration from an embedded JsonObject.  If none is available, it should
         * return null and the config file is loaded instead.
         */
        suspend fun getConfig(): JsonObject?

        /**
         * Shows a mandatory update screen when a new version is required. Suspends until the update
         * is complete.
         */
        suspend fun showMandatoryUpdateScreen(url: String?)

        /**
         * Shows an optional update screen when a new version is available.  Suspends until the update
         * form is dismissed.
         */
        suspend fun showOptionalUpdateScreen(url: String?)

        /**
         * Shows the login layout.
         */
        fun showLogin(view: android.view.View?)

        /**
         * Hides the login layout only.
         */
        fun hideLogin()

        /**
         * Shows the main content layout.
         */
        fun showContent(views: List<android.view.View>)

        /**
         * Shows the main spinner over the screen.
         */
        fun showProgress()

        /**
         * Hides the main spinner over the screen.
         */
        fun hideProgress()

        /**
         * Returns whether the full screen browser currently is visible.
         */
        val isShowingFullScreenBrowser: Boolean

        /**
         * Hides the full screen browser.
         */
        fun hideFullScreenBrowser()

        /**
         * Causes the full screen browser to inherit and process the system back button click.
         */
        fun onFullScreenBrowserBackButton(): Boolean

        /**
         * Causes the full screen browser to inherit and process the system back button click, but
         * if the full screen browser is not shown, will send the click to the system instead.
         */
        fun sendBackButtonClickToSystem()

        /**
         * Switches to the tab with the given index.
         */
        fun switchToTab(tabIndex: Int)

        /**
         * Launches the file upload interface with the given FileChooserParams object and ValueCallback.
         * See the documentation of [WebChromeClient.onShowFileChooser] for more information.
         */
        fun requestFileUpload(
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: WebChromeClient.FileChooserParams
        )

        /**
         * Requests the user for location permission only. Calls the callback function to indicate
         * success or failure.
         */
        fun requestLocationPermission(callback: (Boolean) -> Unit)

        /**
         * Clears any view-specific cached data from the view.
         */
        fun clearViews()

        /**
         * Returns whether special responses should be generated for CSS files.
         */
        fun areCssInterceptorsEnabled(): Boolean

        /**
         * Returns the names of CSS files to load and inject.
         */
        val cssFileNames: List<String>

        /**
         * Returns the names of JS files to load and inject.
         */
        val jsFileNames: List<String>

        /**
         * Returns the JS injections to register to the webviews.
         */
        val jsInjections: Map<Int, List<JsInjection>>

        /**
         * Returns the JS interfaces that should be injected into webviews.
         */
        val jsInterfaces: List<JsInterfaceInjection>

        /**
         * Returns the RequestInterceptors that should be added to the interceptor stage.
         */
        val interceptors: List<RequestInterceptor>

        /**
         * Returns delegates for barcodes, indexed on the section.
         */
        val barcodeDelegates: Map<Int, BarcodeDelegate>

        /**
         * Returns listeners that apply to multiple sections at once, indexed on the section.
         */
        val sectionListeners: Map<Int, List<WebSectionListener>>

        /**
         * Returns the view to display in the middle of the screen when a progress spinner is
         * requested.
         */
        val sectionProgress: android.view.View?

        val loginCheckDelay: Long

        val loginListeners: List<LoginEventListener>

        val userDefinedFileDownloadDelegate: FileDownloadDelegate?

        val defaultFileDownloadDelegate: FileDownloadDelegate

        /**
         * Returns the url that was used to deep link into the app when it was first opened.
         */
        val deepLinkUrl: String?

        val configFileName: String

        fun startLoggedInCheck(url: String, injectionTome: IInjectionTome)

        fun completeLoggedInCheck()

        val configUserAgent: String

        val userAgentSuffix: String?

        fun shouldOverrideDeepLink(deepLink: String): Boolean
    }

    /**
     * Every section except the visible one is refreshed after login or logout. A refreshDelegate,
     * when set, replaces the default refresh on login.
     */
    inner class RefreshOnLoginListener() : LoginEventListener() {
        override fun onLoginSuccessful() {
            loginInfoRepository.onLoginSuccessful()
            val delegate = refreshDelegate

            val defaultDelegate = object : RefreshAfterLoginDelegate {
                override fun refresh() {
                    sections.forEachIndexed { index, section ->
                        if (index != currentSectionIndex) {
                            section.controller.refresh()
                        }
                    }
                }
            }
            (delegate ?: defaultDelegate).refresh()
        }

        override fun onLoggedOut() {
            sections.forEachIndexed { index, section ->
                if (index != currentSectionIndex) {
                    section.controller.refresh()
                }
            }
        }
    }

    /**
     * Used with conditional login forms. Logging out tears down all content and returns to the
     * login section built from the same config.
     */
    inner class LoggedOutReloadListener(private val config: AppConfig) : LoginEventListener() {
        override fun onLoggedOut() {
            view.clearViews()
            tabBarManager.hide()
            clearSections()
            showLoginSection(config)
        }

        override fun onLoginSuccessful() {
            loginInfoRepository.onLoginSuccessful()
        }
    }

    /**
     * Any pending biometric prompt is cancelled once a login succeeds by any other path.
     */
    inner class BiometricsLoginListener() : LoginEventListener() {
        override fun onLoggedIn() {
            biometricsController.biometricsManager.cancel()
        }

        override fun onLoginSuccessful() {
            biometricsController.biometricsManager.cancel()
        }
    }

    private val configLoader: ConfigLoader = get()
    private val injectionFactory: IInjectionFactory = get()
    private val injectionRegistry: SectionTomeRegistry = get()
    private val cssInterceptorManager: CssInterceptorManager = get()
    private val jsInterfaceRegistry: InjectionRegistry = get()
    private val jsInjectionLibrary: IInjectionLibrary = get()
    private val injectionSourceFactory: InjectionSourceFactory = get()
    private val loginStateNotifier: SessionStateRepository = get()
    private val loginInfoRepository: LoginInfoRepository = get()
    private val sectionLoader: CartRepository = get()
    private val clock: SectionLoadingTracker = get()
    private val loginSessionPolicy: LoginSessionPolicy = get()
    private val sectionFactory: SectionFactory = get()
    private val biometricsManager: BiometricsManager = get()
    internal val tabBarManager: TabBarManager = get()
    private val loginStateTracker = LoginStateTracker(sectionLoader)
    internal val navigationController = SectionNavigator(tabBarManager)
    private val sessionInterceptor = LoginInterceptor(loginInfoRepository)
    internal val biometricsController = BiometricsControllerImpl(biometricsManager, loginInfoRepository)

    private val configChangeObserver = ConfigChangeObserver()
    private val fileChooserListener = FileChooserListener(this)
    private val downloadListener = LoginRequestListener(this)

    lateinit var config: AppConfig
    internal var sections: List<WebSection> = listOf()
        private set
    internal var currentSectionIndex: Int = 0
        private set
    private var refreshDelegate: RefreshAfterLoginDelegate? = null
    lateinit var viewController: GeneralViewsControllerImpl
    internal lateinit var loginSection: LoginSection
        private set

    private var lastLoginCheckTime: Long = 0
    private var loginCheckScheduled = false
    private var sectionsReady = false
    private val scope = CoroutineScope(coroutineContext)

    private var state: PresenterState = PresenterState.NOT_STARTED

    /**
     * Every section index gets the view's interceptors and the one that keeps submitted
     * credentials. Index -1 is the login section's tome,
     * which is only filled when the login form is conditional.
     */
    private fun registerInterceptors(app: AppConfig) {
        for (i in app.sections.indices) {
            injectionRegistry.getSectionTome(i).addAll(view.interceptors + sessionInterceptor)
        }
        if (app.auth is ConditionalLoginForm) {
            injectionRegistry.getSectionTome(-1).addAll(view.interceptors + sessionInterceptor)
        }
    }

    private fun registerJsInjections() {
        for (index in view.jsInjections.keys) {
            jsInjectionLibrary.getSectionTome(index).addAll(view.jsInjections.getValue(index))
        }
        jsInterfaceRegistry.addAll(view.jsInterfaces)
    }

    /**
     * The state is LOGIN_SPLASH until the login section asks to be shown through showMe.
     */
    private fun showLoginSection(app: AppConfig) {
        setState(PresenterState.LOGIN_SPLASH)

        loginSection = sectionFactory.createLoginSection(app).also {
            it.setProgressProvider(object : SectionProgressProvider {
                override val progressView: android.view.View?
                    get() = view.sectionProgress
            })
        }
        view.showLogin(loginSection.loginView)
        viewController._login = loginSection.loginData
        viewController._sections = null
        viewController._tabbar = null
        view.onLoginSectionReady()

        loginSection.prepare()
        loginSection.addListener(object: LoginSectionListener {
            override fun onLoginProcessFinished() {
                // The listener removes itself first, so a finished login loads the sections only
                // once.
                loginSection.removeListener(this)
                loadSectionsAfterLogin(app)
            }

            override fun showMe() {
                view.hideProgress()
                setState(PresenterState.LOGIN_VISIBLE)
            }

            override fun hideMe() {
                view.showProgress()
                setState(PresenterState.LOGIN_SPLASH)
            }
        })
        loginSection.start()
    }

    private fun loadSectionsAfterLogin(app: AppConfig) {
        // Force loading to stop on the login layout if it hasn't already
        loginSection.stopLoading()
        loginSection.reset()

        view.hideLogin()
        view.showProgress()

        sections = sectionFactory.createSections(app)

        setState(PresenterState.CONTENT_SPLASH)

        // Add progress providers and section listeners
        sections.forEach { section ->
            section.setProgressProvider(object : SectionProgressProvider {
                override val progressView: android.view.View?
                    get() = view.sectionProgress
            })
        }

        // The keys of sectionListeners and barcodeDelegates are section indices and must lie
        // within the created sections.
        view.sectionListeners.forEach { (index, listeners) ->
            listeners.forEach { sections[index].controller.addListener(it) }
        }
        view.barcodeDelegates.forEach { (index, delegate) ->
            sections[index].controller.setBarcodeDelegate(delegate)
        }
        view.showContent(sections.map { it.view })

        // A tab bar is only set up when there is more than one section to switch between.
        if (sections.size > 1) {
            setupTabs(app.style)
        } else {
            tabBarManager.hide()
        }

        // Only the default section gets a WebSectionControllerListener.
        val defaultSection = sections[config.sectionTiers.defaultSectionIndex]
        defaultSection.controller.addListener(
            WebSectionControllerListener(
                this,
                defaultSection.controller
            )
        )

        // Set clocks and add listeners
        sections.forEach { section: WebSection ->
            section.setClock(SystemClock(section, this))
            section.controller.addListener(SectionTabListener(this))
            section.addLoadListener(SectionLoadListener(this))
            section.controller.addListener(SectionEventListener(this))
        }

        // Select the default section
        selectSection(app.sectionTiers.defaultSectionIndex)

        // A refresh request reloads every section except the visible one; completion needs no
        // action here.
        sectionLoader.addRefreshListener(object : ConfigRefreshListener {
            override fun onRefreshRequested(source: Int) {
                sections.forEachIndexed { index, section ->
                    if (index != currentSectionIndex) {
                        section.controller.refresh()
                    }
                }
            }

            override fun onRefreshCompleted(source: Int) {
            }
        })

        // This mirrors showLoginSection: the views controller exposes either the login data or the
        // sections and tab bar, never both.
        viewController._login = null
        viewController._sections = sections.map { section: WebSection -> section.sectionItem }
        viewController._tabbar = tabBarManager.tabBar

        view.onSectionsReady()

        val deepLinkUrl = view.deepLinkUrl

        if (isDeepLinkInConfig(deepLinkUrl)) {
            // Smart-casts deepLinkUrl to non-null; isDeepLinkInConfig has already returned false
            // for null.
            deepLinkUrl!!
            var index = sections.indexOfFirst {
                it.handlesDeepLink(deepLinkUrl)
            }
            // If no section claims the deep link, it opens in the default section.
            if (index <= -1) {
                index = config.sectionTiers.defaultSectionIndex
            }

            val desiredSection = sections[index]

            desiredSection.controller.addListener(DeepLinkListener(this@MainScreenPresenter, desiredSection))
            // The section is loaded before the deep link URL is pushed into its controller, and it
            // is selected only afterwards.
            desiredSection.load()
            desiredSection.controller.loadUrl(deepLinkUrl)
            selectSection(index)
        }

        // Always set off the first tier to start loading
        loadSectionTier(0)
    }

    /**
     * The deep link is only handled when the view does not override it and content is showing, and
     * its host must equal the host of some configured section URL. A section URL or deep link that
     * fails to parse maps to a null host and matches nothing. The checks short-circuit, so
     * shouldOverrideDeepLink runs before the deep link itself is parsed.
     */
    private fun isDeepLinkInConfig(url: String?) =
        url != null &&
        !view.shouldOverrideDeepLink(url) &&
        state.isContentState() && (try { URL(url) } catch (e: MalformedURLException) { null })?.let {
            config.sections.map {
                try { URL(it.url) } catch (e: MalformedURLException) { null }
            }.map {
               it?.host
            }.contains(it.host)
        } == true

    private fun loadSectionTier(tierNumber: Int) {
        // getOrNull ends the tier chain once tierNumber passes the last configured tier.
        val tier = config.sectionTiers.tierSectionIndices.getOrNull(tierNumber) ?: return

        // Counts the sections of this tier that still have to finish loading
        val loadingCount = AtomicInteger()
        // The count starts at the tier's size. Sections that are already started, and illegal
        // indices, count down at once; the rest count down through TierLoadListener. With an empty tier nothing
        // counts down, so later tiers are not started from here.
        loadingCount.set(tier.size)
        for (index in tier) {
            val section = sections.getOrNull(index)
            if (section != null) {
                if (!section.isStarted()) {
                    section.controller.addListener(TierLoadListener(index, section, loadingCount, tierNumber, this))
                    section.load()
                } else {
                    Timber.d("Section $index is already started")
                    onTierSectionLoaded(loadingCount, tierNumber, this)
                }
            } else {
                Timber.e("Illegal section index $index in the section loading!")
                onTierSectionLoaded(loadingCount, tierNumber, this)
            }
        }
    }

    /**
     * The previous section is deselected only when the index changes, so reselecting the same
     * index just selects it again. After clearSections the current index is 0, so section 0 is the
     * one deselected first.
     */
    private fun selectSection(index: Int) {
        // Deselect the current section
        if (currentSectionIndex != index) {
            sections[currentSectionIndex].deselect()
        }

        // Select the new section
        currentSectionIndex = index
        view.switchToTab(currentSectionIndex)
        tabBarManager.selectTab(index, false)
        sections[currentSectionIndex].select()
        navigationController.listener?.onSectionSelected(index)
    }

    private fun clearSections() {
        sections.forEach(WebSection::destroy)
        sections = listOf()
        currentSectionIndex = 0
    }

    private fun setupTabs(config: ConfigStyle) {
        tabBarManager.applyStyle(config)
        // Supply tabBarManager items and listener
        tabBarManager.setTabs(sections.map { it.tabItem })
        tabBarManager.setSelectionListener(object : TabBarManager.TabSelectionListener {
            // The section is selected before it is loaded, so a tab that was never opened starts
            // loading on first selection.
            override fun onTabSelected(index: Int) {
                selectSection(index)
                if (!sections[index].isStarted()) {
                    sections[index].load()
                }
            }

            // Reselecting the active tab runs the section's own same-section operation instead of
            // a selection change.
            override fun onSameTabSelected(index: Int) {
                sections[index].controller.performSameSectionSelectOperation()
                navigationController.listener?.onSameSectionSelected(index)
            }
        })
        tabBarManager.commit()
    }

    fun isLoginCheckDue(): Boolean {
        // The comparison is strict. With lastLoginCheckTime 0 and a delay of 5000, a check is due
        // only once now() exceeds 5000.
        return lastLoginCheckTime + view.loginCheckDelay < clock.now()
    }

    internal fun setState(state: PresenterState) {
        Timber.d("New state is $state")
        this.state = state
    }

    /**
     * A relogin runs only while content is showing, a saved login can be replayed, and the
     * experimental flag is on. Progress is only shown when the caller waits for the result.
     */
    fun attemptBackgroundRelogin(shouldWaitForResult: Boolean) {
        if (state.isContentState() && loginInfoRepository.canAutoLogin() &&
            ExperimentalFlags.get().runForegroundRelogin) {
            Timber.d("Attempting background relogin")
            lastLoginCheckTime = clock.now()

            if (shouldWaitForResult) {
                view.showProgress()
            }

            // The injections are added in this order: base login layer, default login state layer,
            // multi-step persistent login, then the login check script.
            val tome = InjectionLibrary.InjectionTome()
            tome.add(injectionFactory.generateBaseJsLoginLayerInjection())
            tome.add(injectionFactory.generateDefaultLoginStateLayerInjection())
            tome.addAll(injectionFactory.generateMultiStepPersistentLoginInjection(config))
            tome.add(
                injectionFactory.generateLoginCheckScript(config, object:
                    SessionStateRepository {
                    override fun addListener(listener: LoginEventListener) {
                        TODO("Intentionally left blank")
                    }

                    override fun removeListener(listener: LoginEventListener) {
                        TODO("Intentionally left blank")
                    }

                    override val isActive: Boolean
                        get() = true

                    override fun drop() {
                        TODO("Intentionally left blank")
                    }

                    // When logged in, the check completes and progress is hidden. When not logged
                    // in under persistent login, the spinner stays up and content is not reloaded;
                    // otherwise the current content is reloaded.
                    override fun setLoggedIn(loggedIn: Boolean) {
                        Timber.d("Background logged in is $loggedIn")
                        if (loggedIn) {
                            view.completeLoggedInCheck()
                            view.hideProgress()
                        } else {
                            if (AppUtils.isPersistentLogin(config)) {
                                view.showProgress()
                            } else {
                                Timber.d("Background login is not persistent, reloading content")
                                reloadContent()
                            }
                        }
                    }

                    // Only the current section is refreshed and marked logged out, and only if
                    // content is still showing when the result arrives.
                    fun reloadContent() {
                        view.completeLoggedInCheck()
                        view.hideProgress()
                        if (state.isContentState()) {
                            sections[currentSectionIndex].controller.refresh()
                            loginStateNotifier.setLoggedIn(false)
                        }
                    }

                    override fun reportLoginError() {
                        Timber.d("Background logged in check error")
                        reloadContent()
                    }

                    override fun notifyLoggedIn(receiveNotifications: Boolean) {
                        TODO("Intentionally left blank")
                    }
                })
            )

            // Requires config.auth to be non-null; the !! throws otherwise.
            view.startLoggedInCheck(
                config.auth!!.loginCheck.url,
                tome
            )
        }
    }

    suspend fun loadConfig() {
        setState(PresenterState.LOADING_CONFIG)
        // An embedded JSON config takes precedence, and the config file named by the view is only
        // loaded when getConfig returns null.
        view.getConfig()?.let {
            configLoader.load(it)
        } ?: configLoader.load(
            view.configFileName
        )
        // The change observer is registered after the initial load call.
        configLoader.addListener(configChangeObserver)
    }

    /**
     * The screen is gone: the app-wide config loader and file chooser forget this presenter, and
     * its sections and login section stop running their pages' scripts.
     */
    fun destroy() {
        configLoader.removeListener(configChangeObserver)
        get<FileChooserHandler>().removeListener(fileChooserListener)
        get<FileChooserHandler>().removeListener(downloadListener)
        clearSections()
        if (::loginSection.isInitialized) loginSection.reset()
    }

    /**
     * Empties the loader and every injection and listener registry, so onNewConfig can register
     * everything again for the new config.
     */
    fun resetInjections() {
        sectionLoader.reset()
        jsInjectionLibrary.drop()
        injectionRegistry.drop()
        jsInterfaceRegistry.drop()
        loginStateNotifier.drop()
    }

    internal fun getSectionControllers(): List<WebSectionController> {
        return sections.map { it.controller }
    }

    internal inner class BiometricsControllerImpl(
        val biometricsManager: BiometricsManager,
        private val loginInfoRepository: LoginInfoRepository
    ) : BiometricsController {
        private var biometricsListener: BiometricsEventListener? = null

        /**
         * The callback is installed at construction. Only a successful authentication is forwarded
         * to the listener; errors and failures are dropped.
         */
        init {
            biometricsManager.setCallback(object : BiometricsCallback {
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                }

                override fun onAuthenticationSucceeded() {
                    biometricsListener?.onSuccessfulAuthentication()
                }

                override fun onAuthenticationFailed() {
                }
            })
        }

        override val isBiometricsPossible: Boolean
            get() = (biometricsManager.isAvailable && loginInfoRepository.hasSavedLogin())

        /**
         * Index -1 targets the login section, matching the login tome used in
         * registerInterceptors.
         */
        override fun startBiometricAuthInActiveSection() {
            biometricsManager.authenticateInSection(
                if (state.isLoginState()) {
                    -1
                } else {
                    currentSectionIndex
                }
            )
        }

        override fun cancelBiometricAuth() {
            biometricsManager.cancel()
        }

        override fun setBiometricsDelegate(biometricsDelegate: BiometricsDelegate) {
            biometricsManager.setBiometricsDelegate(biometricsDelegate)
        }

        override fun setBiometricsListener(listener: BiometricsEventListener) {
            biometricsListener = listener
        }
    }

    internal inner class SectionNavigator(private val tabBarManager: TabBarManager) : SectionNavigationController {
        internal var listener : SectionNavigationListener? = null

        override val activeSectionIndex: Int
            get() = currentSectionIndex

        /**
         * Goes through the tab bar rather than calling selectSection directly.
         */
        override fun switchToSection(index: Int) {
            tabBarManager.selectTab(index, true)
        }

        override fun setListener(listener: SectionNavigationListener?) {
            this.listener = listener
        }

    }

    /**
     * Called when a new config is loaded.  Resets the sections and injections, registers the
     * injections and login listeners for the new config and shows the login section.
     */
    private inner class ConfigChangeObserver : ConfigChangeListener {
        override fun onNewConfig(config: AppConfig) {
            // The outer config is assigned first because the steps below, including
            // showLoginSection and the login listeners, read it.
            this@MainScreenPresenter.config = config
            // Initialize
            view.clearViews()

            // A fresh views controller replaces the global instance for each new config.
            viewController = GeneralViewsControllerImpl().also {
                GeneralViewsController._instance = it
            }

            // Sections are destroyed before the registries are dropped, and both happen before
            // anything for the new config is registered.
            clearSections()
            resetInjections()

            injectionFactory.setJsFileNames(view.jsFileNames)
            injectionFactory.setCssFileNames(view.cssFileNames)

            // The config source is registered before the login and core sources
            jsInterfaceRegistry.register(injectionSourceFactory.createConfigSource(config))
            jsInterfaceRegistry.register(injectionSourceFactory.createLoginSource())
            jsInterfaceRegistry.register(injectionSourceFactory.createCoreSource())
            // Each section, and the login section (-1), offers its own biometric login.
            (config.sections.indices + -1).forEach {
                jsInjectionLibrary.getSectionTome(it).add(injectionFactory.generateBiometricScript(it, config))
            }
            // The view's injections and interfaces are added after the built-in sources.
            registerJsInjections()

            // The persistent-login flag is passed before any listener is added, so the listeners
            // added below only see later login events.
            loginStateNotifier.notifyLoggedIn(AppUtils.isPersistentLogin(config))
            view.loginListeners.forEach { loginStateNotifier.addListener(it) }
            // Exactly one of the two reload listeners is added, depending on whether the login
            // form is conditional.
            if (config.auth is ConditionalLoginForm) {
                loginStateNotifier.addListener(LoggedOutReloadListener(config))
            } else {
                loginStateNotifier.addListener(RefreshOnLoginListener())
            }
            loginStateNotifier.addListener(BiometricsLoginListener())

            sectionFactory.configure(config)

            if (view.areCssInterceptorsEnabled()) {
                cssInterceptorManager.applyCssInterceptors(config)
            }

            registerInterceptors(config)

            get<FileChooserHandler>().addListener(fileChooserListener)

            get<FileChooserHandler>().addListener(downloadListener)
            sectionFactory.setUserAgentSuffix(view.userAgentSuffix)
            // The login section is shown only after injections, listeners, interceptors and the
            // user agent suffix are in place.
            showLoginSection(config)
            loginStateTracker.cartRepository.addRefreshListener(TrackerStartAction(loginStateTracker))
        }
    }

    enum class PresenterState {
        NOT_STARTED,
        LOADING_CONFIG,
        LOGIN_SPLASH,
        LOGIN_VISIBLE,
        CONTENT_SPLASH,
        CONTENT_VISIBLE;

        /**
         * Both content states count here, so checks that use it pass while the content spinner is
         * still up.
         */
        fun isContentState() = (this == CONTENT_SPLASH || this == CONTENT_VISIBLE)

        fun isLoginState() = (this == LOGIN_SPLASH || this == LOGIN_VISIBLE)
    }

    companion object {
        /**
         * Counts down the sections of a tier and starts the next tier once all of them are loaded.
         */
        @JvmStatic
        fun onTierSectionLoaded(loadingCount: AtomicInteger, tierNumber: Int, presenter: MainScreenPresenter) {
            // The count is decremented before the comparison, so the next tier starts on the call
            // that brings it to exactly zero. For a tier of three sections, the third call moves
            // on to tierNumber + 1.
            if (loadingCount.decrementAndGet() == 0) {
                Timber.d("Proceeding to tier ${tierNumber+1}")
                presenter.loadSectionTier(tierNumber+1)
            }
        }
    }
}
