/*
 * Drives one section's web view and relays its page events to host listeners and delegates. The
 * constructor wires the web view: an injection tome that merges screen-wide and section injections
 * per URL and run type, the interceptors, this object as page state listener, URL overriding,
 * new-window and location handlers, and the screen-wide JS interfaces. A page start shows the
 * progress view and clears the loaded-enough flag. Progress reaching 80 or the page finishing then
 * hides the progress view. Navigation from loadUrl and from the page itself both pass through
 * shouldOverride.
 */
package app.shared.framework.core.section.web.impl

import android.content.Context
import android.net.http.SslError
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.SslErrorHandler
import android.webkit.WebResourceResponse
import app.shared.framework.core.AppUtils
import app.shared.framework.core.data.InjectionRegistry
import app.shared.framework.core.section.SectionViews
import com.mivario.mobile.framework.experimental.ExperimentalFlags
import com.mivario.mobile.framework.exported.data.PageLoadingError
import com.mivario.mobile.framework.exported.delegates.CustomViewDelegate
import com.mivario.mobile.framework.exported.delegates.DialogDelegate
import com.mivario.mobile.framework.exported.delegates.SectionJsDialogsDelegate
import com.mivario.mobile.framework.exported.delegates.SectionProgressVisibilityDelegate
import com.mivario.mobile.framework.exported.delegates.SectionUrlDelegate
import com.mivario.mobile.framework.exported.delegates.SwipeRefreshListener
import com.mivario.mobile.framework.exported.listeners.OnNavbarButtonClickListener
import com.mivario.mobile.framework.exported.views.navbars.titles.IPublicNavbarTitle
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.IInjectionLibrary
import com.mivario.mobile.framework.js.injections.IInjectionTome
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.section.WebSectionController
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.section.listeners.OnSectionTitleClickListener
import com.mivario.mobile.framework.section.listeners.WebSectionListener
import com.mivario.mobile.framework.ui.webview.CustomizableWebView
import framework.internal.core.base.handlers.InterceptorTome
import framework.internal.core.base.location.GeolocationHandler
import framework.internal.core.base.webview.bridge.PageStateListener
import sdk.core.app.shared.data.NativeViewRepository

/**
 * A section over a [CustomizableWebView]. Its page gets the screen-wide injections and JS
 * interfaces and those of its index (-1 is the login section). Listeners hear every page event,
 * with onUrlRequested for each URL about to load and onLoadedEnoughToShow once per page.
 */
class WebSectionControllerImpl(
    context: Context,
    private val sectionIndex: Int,
    override var defaultUrl: String?,
    private val defaultTitle: String,
    private val injectionLibrary: IInjectionLibrary,
    private val injectionRegistry: InjectionRegistry,
    private val interceptorTome: InterceptorTome,
    private val nativeViews: NativeViewRepository,
    geolocationHandler: GeolocationHandler?,
    newWindowHandler: ((String, CustomizableWebView) -> Unit)?,
) : WebSectionController, PageStateListener {

    val views = SectionViews(context)
    val webView: CustomizableWebView = views.webView

    private val listeners = mutableListOf<WebSectionListener>()
    private var urlDelegate: SectionUrlDelegate? = null
    /**
     * Starts with a default delegate, so showProgress and hideProgress work before the host sets
     * one. They still do nothing until a progress view is set.
     */
    private var progressDelegate = SectionProgressVisibilityDelegate()
    private var progressView: View? = null
    private var sameSectionSelectDelegate: (() -> Unit)? = null
    private var refreshDelegate: (() -> Unit)? = null
    private var swipeRefreshListener: SwipeRefreshListener? = null
    /**
     * Cleared by onPageStarted and set by loadedEnoughToShow, so the progress updates after 80 and
     * the finish event find it set and return early.
     */
    private var loadedEnough = false
    /**
     * Set by dropToDefault and consumed by the next finished page. This leaves the default page as
     * the only history entry; clearing before the load would keep the page being left as a back
     * entry.
     */
    private var clearHistoryOnLoad = false

    var dialogDelegate: DialogDelegate? = null
        private set
    var barcodeDelegate: BarcodeDelegate? = null
        private set
    var navbarButtonClickListener: OnNavbarButtonClickListener? = null
        private set

    /**
     * Looked up from the library on every access rather than held, so it reflects whatever tome
     * the library returns for this index at that moment.
     */
    private val sectionTome: IInjectionTome
        get() = injectionLibrary.getSectionTome(sectionIndex)

    init {
        // Writes go to the section's tome only. Per-URL reads also include the registry's
        // screen-wide injections, listed before the section's own.
        webView.injectionTome = object : IInjectionTome {
            override fun add(injection: JsInjection) = sectionTome.add(injection)
            override fun remove(injection: JsInjection) = sectionTome.remove(injection)
            override fun addAll(injections: List<JsInjection>) = sectionTome.addAll(injections)
            override fun getAll(): List<JsInjection> = sectionTome.getAll()
            override fun clear() = sectionTome.clear()
            override fun getAll(url: String, runType: JsInjection.RunType): List<JsInjection> =
                injectionRegistry.getAll(url, runType) + sectionTome.getAll(url, runType)
        }
        webView.interceptors = interceptorTome
        webView.setCustomPageStateListener(this)
        webView.setCustomShouldOverrideUrl { shouldOverride(it.url.toString()) }
        webView.setCustomNewWindowListener(newWindowHandler)
        geolocationHandler?.let(webView::setLocationDelegate)
        injectionRegistry.jsInterfaces.forEach(webView::addJsInterface)
        views.title.text = defaultTitle
        views.swipeRefresh.isEnabled = false
        views.swipeRefresh.setOnRefreshListener {
            // The spinner is stopped at once. A host swipe listener replaces the reload; without
            // one, refresh() runs, and it in turn defers to a refresh delegate if one is set.
            views.swipeRefresh.isRefreshing = false
            swipeRefreshListener?.onRefresh() ?: refresh()
        }
    }

    fun setProgressView(view: View?) {
        // The view is taken off any previous parent first, since a view can have only one parent,
        // and it starts hidden. Passing null clears the field, so showProgress and hideProgress
        // then do nothing.
        progressView = view?.also {
            (it.parent as? ViewGroup)?.removeView(it)
            it.visibility = View.GONE
            views.progressContainer.addView(it)
        }
    }

    fun destroy() {
        listeners.clear()
        webView.destroy()
    }

    private fun forEachListener(action: (WebSectionListener) -> Unit) = AppUtils.forEachListener(listeners, action)

    /**
     * True stops the load: the host's URL delegate took it, or it is a native:// URL whose view is
     * shown over the page.
     */
    private fun shouldOverride(url: String): Boolean {
        // Listeners hear every requested URL, including ones the delegate or the native scheme
        // then takes.
        forEachListener { it.onUrlRequested(url) }
        if (urlDelegate?.shouldOverrideUrl(url) == true) return true
        if (ExperimentalFlags.get().supportNativeSchemaUrls && url.startsWith(NATIVE_SCHEME)) {
            nativeViews.getView(sectionIndex, url)?.let {
                setSectionOverlay(it)
                showOverlay()
            }
            return true
        }
        return false
    }

    private fun loadedEnoughToShow(url: String) {
        // For example, with progress events of 50, 85 and 100 followed by the finish, the 85 event
        // fires this. The 100 event and onPageFinished then return here.
        if (loadedEnough) return
        loadedEnough = true
        hideProgress()
        forEachListener { it.onLoadedEnoughToShow(url) }
    }

    override fun onPageStarted(url: String) {
        loadedEnough = false
        showProgress()
        forEachListener { it.onStarted(url) }
    }

    override fun onPageProgress(url: String, progress: Int) {
        forEachListener { it.onProgressChanged(url, progress) }
        // Uses >=, so a report of exactly 80 already counts, and the page can be shown before it
        // fully finishes.
        if (progress >= LOADED_ENOUGH_PROGRESS) loadedEnoughToShow(url)
    }

    override fun onPageFinished(url: String) {
        // Runs before the loaded and finished events, so listeners see a history that is already
        // cleared.
        if (clearHistoryOnLoad) {
            clearHistoryOnLoad = false
            webView.clearHistory()
        }
        loadedEnoughToShow(url)
        forEachListener { it.onFinished(url) }
    }

    override fun onPageNetworkError(error: PageLoadingError) {
        // Only hides the progress view. The loaded-enough flag stays unset, so a later progress or
        // finish event for the same page can still fire onLoadedEnoughToShow.
        hideProgress()
        forEachListener { it.onPageLoadError(error) }
    }

    override fun onAuthRequest(handler: HttpAuthHandler, host: String?, realm: String?) =
        forEachListener { it.onAuthRequest(handler, host, realm) }

    override fun onHttpError(errorResponse: WebResourceResponse) = forEachListener { it.onHttpError(errorResponse) }

    override fun onPageSslError(error: SslError, handler: SslErrorHandler) =
        forEachListener { it.onPageSslError(error, handler) }

    override val currentUrl: String?
        get() = webView.url

    /**
     * Reads only builtInZoomControls. The setter also sets zoom support and keeps the on-screen
     * zoom buttons hidden, so pinch is the only way to zoom.
     */
    override var zoomEnabled: Boolean
        get() = webView.settings.builtInZoomControls
        set(value) {
            webView.settings.setSupportZoom(value)
            webView.settings.builtInZoomControls = value
            webView.settings.displayZoomControls = false
        }

    override fun stopLoading() = webView.stopLoading()

    override fun addListener(listener: WebSectionListener?) {
        // A null listener is ignored. The list accepts duplicates, and removeListener takes out
        // one entry per call.
        listener?.let(listeners::add)
    }

    override fun removeListener(listener: WebSectionListener) {
        listeners.remove(listener)
    }

    override val interfaces: List<JsInterfaceInjection?>
        get() = webView.jsInterfaces.toList()
    override val injections: List<JsInjection?>
        get() = sectionTome.getAll().toList()
    override val interceptors: List<RequestInterceptor?>
        get() = interceptorTome.getAll()

    override fun addInterface(jsInterface: JsInterfaceInjection) = webView.addJsInterface(jsInterface)

    override fun addInjection(injection: JsInjection) = sectionTome.add(injection)

    override fun addInterceptor(interceptor: RequestInterceptor) = interceptorTome.add(interceptor)

    @Deprecated("Use MainScreenActivity.setDialogListener() instead")
    override fun setDialogDelegate(delegate: DialogDelegate) {
        dialogDelegate = delegate
    }

    override fun setJsDialogDelegate(delegate: SectionJsDialogsDelegate) {
        webView.jsDialogDelegate = delegate
    }

    override fun setUserUrlDelegate(delegate: SectionUrlDelegate) {
        urlDelegate = delegate
    }

    override fun setSectionProgressDelegate(delegate: SectionProgressVisibilityDelegate) {
        progressDelegate = delegate
    }

    @Deprecated("Use native:// URLs instead. Set ExperimentalFlags.supportNativeSchemaUrls to false if you still want to use this one")
    override fun setSectionOverlay(overlay: View) {
        (overlay.parent as? ViewGroup)?.removeView(overlay)
        views.overlayContainer.removeAllViews()
        views.overlayContainer.addView(overlay)
    }

    @Deprecated("Use native:// URLs instead. Set ExperimentalFlags.supportNativeSchemaUrls to false if you still want to use this one")
    override fun showOverlay() {
        views.overlayContainer.visibility = View.VISIBLE
    }

    @Deprecated("Use native:// URLs instead. Set ExperimentalFlags.supportNativeSchemaUrls to false if you still want to use this one")
    override fun hideOverlay() {
        views.overlayContainer.visibility = View.GONE
    }

    override fun loadUrl(url: String) {
        if (!shouldOverride(url)) webView.loadUrl(url)
    }

    override fun runScript(script: JsInjectionSingleShot) =
        webView.bridge.host.evaluateScript(script.script, script.resultHandler)

    override fun setCustomViewDelegate(delegate: CustomViewDelegate) = webView.setCustomViewDelegate(delegate)

    override fun closeMenus() = views.drawer.closeDrawers()

    override fun setSameSectionSelectDelegate(delegate: () -> Unit) {
        sameSectionSelectDelegate = delegate
    }

    /**
     * Without a delegate, reselecting the section scrolls its page to the top.
     */
    override fun performSameSectionSelectOperation() {
        sameSectionSelectDelegate?.invoke() ?: scrollToTop(true)
    }

    override fun setBarcodeDelegate(delegate: BarcodeDelegate?) {
        barcodeDelegate = delegate
    }

    override fun setSectionRefreshDelegate(delegate: () -> Unit) {
        refreshDelegate = delegate
    }

    override fun setSwipeRefreshListener(listener: SwipeRefreshListener?) {
        swipeRefreshListener = listener
    }

    override fun setNavbarVisibility(visible: Boolean) {
        views.navBarContainer.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override val isAtTop: Boolean
        get() = webView.scrollY <= 0

    override val currentTitle: IPublicNavbarTitle?
        get() = null

    override fun setTitleClickListener(listener: OnSectionTitleClickListener?) {
        // A null listener passes a null click listener, which removes any earlier one; otherwise
        // each click calls onTitleClick.
        views.title.setOnClickListener(listener?.let { { _: View -> it.onTitleClick() } })
    }

    override fun setCustomTitleText(text: String) {
        views.title.text = text
    }

    override fun setDefaultTitle() {
        views.title.text = defaultTitle
    }

    override fun setNewDefaultUrl(url: String) {
        // Only changes what later load and dropToDefault calls open; the current page stays.
        defaultUrl = url
    }

    override fun setNavbarButtonClickListener(listener: OnNavbarButtonClickListener?) {
        navbarButtonClickListener = listener
    }

    override fun clearHistory() = webView.clearHistory()

    /**
     * The host's refresh delegate, when set, replaces the reload.
     */
    override fun refresh() {
        refreshDelegate?.invoke() ?: webView.reload()
    }

    override fun scrollToTop(animated: Boolean) = AppUtils.scrollToTop(webView, animated)

    override fun canGoBack(): Boolean = webView.canGoBack()

    override fun goBack() = webView.goBack()

    override fun showProgress() {
        // The delegate decides how to show the view; with no progress view set, nothing happens.
        progressView?.let(progressDelegate::onProgressShouldBeShown)
    }

    override fun hideProgress() {
        progressView?.let(progressDelegate::onProgressShouldBeHidden)
    }

    override fun setUserAgentPrefix(prefix: String) = webView.setUserAgentPrefix(prefix)

    override fun setUserAgentSuffix(suffix: String) = webView.setUserAgentSuffix(suffix)

    override fun setAllowPullToRefresh(isAllowed: Boolean) {
        webView.allowPullToRefresh = isAllowed
        views.swipeRefresh.isEnabled = isAllowed
    }

    override fun dropToDefault(clearHistory: Boolean) {
        // The flag is set even when there is no default URL, so history is then cleared after
        // whichever page finishes next.
        clearHistoryOnLoad = clearHistory
        // Goes through loadUrl, so the default URL still passes the URL delegate and the native
        // scheme check.
        defaultUrl?.let(::loadUrl)
    }

    private companion object {
        const val NATIVE_SCHEME = "native://"
        const val LOADED_ENOUGH_PROGRESS = 80
    }
}
