package app.shared.framework.core

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.shared.framework.core.data.CartRepository
import app.shared.framework.core.data.ConfigRefreshListener
import app.shared.framework.core.data.login.LoginInfoRepository
import app.shared.framework.core.section.web.impl.WebSection
import com.mivario.mobile.framework.MainScreenPresenter
import com.mivario.mobile.framework.exported.data.PageLoadingError
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import framework.internal.core.base.handlers.FileChooserHandler
import timber.log.Timber
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts a section of a tier as loaded once its page can be shown, or has failed.
 */
class TierLoadListener(
    private val index: Int,
    private val section: WebSection,
    private val loadingCount: AtomicInteger,
    private val tierNumber: Int,
    private val presenter: MainScreenPresenter,
) : WebSectionListener() {
    private fun loaded() {
        Timber.d("Section $index of tier $tierNumber loaded")
        section.controller.removeListener(this)
        MainScreenPresenter.onTierSectionLoaded(loadingCount, tierNumber, presenter)
    }

    override fun onLoadedEnoughToShow(url: String) = loaded()
    override fun onPageLoadError(error: PageLoadingError) = loaded()
}

/**
 * Once the default section can be shown, the content is visible: the spinner and splash go.
 */
class WebSectionControllerListener(
    private val presenter: MainScreenPresenter,
    private val controller: WebSectionController,
) : WebSectionListener() {
    override fun onLoadedEnoughToShow(url: String) {
        controller.removeListener(this)
        presenter.view.hideProgress()
        presenter.setState(MainScreenPresenter.PresenterState.CONTENT_VISIBLE)
    }
}

/**
 * The section a deep link opened hides the spinner once the linked page can be shown; a link that
 * fails to load gives way to the section's own page.
 */
class DeepLinkListener(private val presenter: MainScreenPresenter, private val section: WebSection) : WebSectionListener() {
    override fun onLoadedEnoughToShow(url: String) {
        section.controller.removeListener(this)
        presenter.view.hideProgress()
    }

    override fun onPageLoadError(error: PageLoadingError) {
        section.controller.removeListener(this)
        section.controller.defaultUrl?.let(section.controller::loadUrl)
    }
}

/**
 * Section events that concern the tab bar; it needs none today.
 */
class SectionTabListener(@Suppress("UNUSED_PARAMETER") presenter: MainScreenPresenter) : WebSectionListener()

/**
 * Each page start checks, in the background, that the user is still logged in, when a check is due.
 */
class SectionEventListener(private val presenter: MainScreenPresenter) : WebSectionListener() {
    override fun onStarted(url: String) {
        if (presenter.isLoginCheckDue()) {
            presenter.attemptBackgroundRelogin(false)
        }
    }
}

class SectionLoadListener(private val presenter: MainScreenPresenter) : WebSection.LoadListener {
    override fun onSectionLoad(section: WebSection) {
        Timber.d("Section ${section.index} loads; section ${presenter.currentSectionIndex} is shown")
    }
}

/**
 * Runs a web view's continuous injections every [INTERVAL] ms while started.
 */
class SystemClock(private val webView: CustomizableWebView) : Runnable {
    constructor(section: WebSection, @Suppress("UNUSED_PARAMETER") presenter: MainScreenPresenter) : this(section.controller.webView)

    private val handler = Handler(Looper.getMainLooper())

    override fun run() {
        webView.injectContinuousScripts()
        handler.postDelayed(this, INTERVAL)
    }

    fun start() {
        handler.removeCallbacks(this)
        handler.postDelayed(this, INTERVAL)
    }

    fun stop() = handler.removeCallbacks(this)

    companion object {
        const val INTERVAL = 200L
    }
}

/**
 * A page's file chooser goes to the screen.
 */
class FileChooserListener(private val presenter: MainScreenPresenter) : FileChooserHandler.Listener {
    override fun onFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean {
        presenter.view.requestFileUpload(callback, params)
        return true
    }
}

/**
 * A download goes to the host's delegate, and to the default one when the host's does not take it.
 */
class LoginRequestListener(private val presenter: MainScreenPresenter) : FileChooserHandler.Listener {
    override fun onDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long): Boolean {
        val view = presenter.view
        if (view.userDefinedFileDownloadDelegate?.shouldOverrideFileDownload(url, userAgent, contentDisposition, mimetype, contentLength) != true) {
            view.defaultFileDownloadDelegate.shouldOverrideFileDownload(url, userAgent, contentDisposition, mimetype, contentLength)
        }
        return true
    }
}

/**
 * Follows the refreshes a cart change asks for.
 */
class LoginStateTracker(val cartRepository: CartRepository) {
    fun start(source: Int) {
        Timber.d("The cart now holds $source; the other sections refresh")
    }
}

class TrackerStartAction(private val tracker: LoginStateTracker) : ConfigRefreshListener {
    override fun onRefreshRequested(source: Int) = tracker.start(source)

    override fun onRefreshCompleted(source: Int) = Unit
}

/**
 * Takes the credentials a page's login form submits: the page's submit listener requests
 * [CREDENTIALS_URL] with them, and the request never leaves the app.
 */
class LoginInterceptor(private val loginInfoRepository: LoginInfoRepository) : RequestInterceptor {
    override fun intercept(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (!url.toString().startsWith(CREDENTIALS_URL)) return null
        loginInfoRepository.onCredentialsSubmitted(url.getQueryParameter("username") ?: "", url.getQueryParameter("password") ?: "")
        return WebResourceResponse("text/plain", "UTF-8", 204, "No Content", emptyMap(), "".byteInputStream())
    }

    companion object {
        const val CREDENTIALS_URL = "https://fabuild.internal/credentials"
    }
}
