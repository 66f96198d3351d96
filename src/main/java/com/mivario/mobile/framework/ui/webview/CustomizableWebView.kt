/*
 * Builds a WebView that configures itself on creation and routes page events, request
 * interception, URL overrides and script injection through one WebViewBridge. It shows native
 * dialogs for permission requests and for JavaScript alerts, confirms and prompts, the latter
 * unless jsDialogDelegate takes them first. Delegates and listeners are read when each event
 * arrives, so setting them after construction affects the next event. Popups are built by
 * createWindow and parked in hiddenWebView. HiddenWindowPageListener hands each popup to the
 * new-window handler once it loads a real page. Downloads, file choosing and gating a parent
 * SwipeRefreshLayout are also handled here.
 */
package com.mivario.mobile.framework.ui.webview

import framework.internal.core.base.InjectionManager
import framework.internal.core.base.handlers.DefaultInterceptorTome
import framework.internal.core.base.handlers.FileChooserHandler
import framework.internal.core.base.handlers.InterceptorTome
import framework.internal.core.base.location.GeolocationHandler
import framework.internal.core.base.webview.bridge.HostBridgeListener
import framework.internal.core.base.webview.bridge.PageStateListener
import framework.internal.core.base.webview.bridge.WebViewBridge
import framework.internal.core.base.webview.bridge.WebViewBridge.BridgeHost
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Message
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewParent
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.JsPromptResult
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.mivario.mobile.framework.R
import com.mivario.mobile.framework.experimental.ExperimentalFlags
import com.mivario.mobile.framework.exported.data.PageLoadingError
import com.mivario.mobile.framework.exported.delegates.CustomViewDelegate
import com.mivario.mobile.framework.exported.delegates.SectionJsDialogsDelegate
import com.mivario.mobile.framework.js.injections.IInjectionTome
import com.mivario.mobile.framework.js.injections.InjectionLibrary
import com.mivario.mobile.framework.js.injections.InjectionRunner
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import timber.log.Timber

class CustomizableWebView : WebView, KoinComponent {

    /**
     * All three constructors run the same four setup calls in this order. Kotlin runs the property
     * initializers below before these bodies, so bridge and fileChooser already exist when the
     * clients that use them are installed.
     */
    constructor(context: Context) : super(context) {
        configureSettings()
        setupWebViewClient()
        setupChromeClient()
        setupDownloadListener()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        configureSettings()
        setupWebViewClient()
        setupChromeClient()
        setupDownloadListener()
    }

    constructor(
        context: Context,
        attrs: AttributeSet, defStyle: Int
    ) : super(context, attrs, defStyle) {
        configureSettings()
        setupWebViewClient()
        setupChromeClient()
        setupDownloadListener()
    }

    /**
     * Only gates re-enabling of a parent SwipeRefreshLayout in onOverScrolled; onTouchEvent
     * disables it on every touch-down whatever this is.
     */
    var allowPullToRefresh = false
    internal val bridge: WebViewBridge = WebViewBridge(ScriptEvaluator())
    /**
     * When the bridge has no interceptors, the getter returns a new DefaultInterceptorTome on each
     * read and does not store it in the bridge.
     */
    var interceptors: InterceptorTome
        get() = bridge.interceptors ?: DefaultInterceptorTome()
        set(interceptorTome) {
            bridge.interceptors = interceptorTome
        }

    /**
     * Setting a tome also builds a fresh InjectionManager for it, wired back to the bridge. While
     * the bridge has no manager, the null-safe calls in onPageStarted and injectContinuousScripts
     * skip injection.
     */
    var injectionTome: IInjectionTome
        get() = bridge.injectionTome
            ?: InjectionLibrary.InjectionTome()

        set(tome) {
            bridge.injectionTome = tome
            val manager = InjectionManager(tome)
            manager.listener = HostBridgeListener(bridge)
            bridge.injectionManager = manager
        }

    /**
     * Asked first for every alert, confirm and prompt; a true answer suppresses the built-in
     * dialog.
     */
    var jsDialogDelegate = SectionJsDialogsDelegate()

    private var locationDelegate: GeolocationHandler? = null

    fun setLocationDelegate(delegate: GeolocationHandler) {
        locationDelegate = delegate
    }

    /**
     * Backed directly by the WebView settings; configureSettings turns it on, and createWindow
     * turns it off for popups.
     */
    var supportsOpeningNewWindows: Boolean
        get() = settings.supportMultipleWindows()

        set(value) {
            settings.setSupportMultipleWindows(value)
        }

    private var closeWindowDelegate: (() -> Unit)? = null
    private var customViewDelegate: CustomViewDelegate? = null
    /**
     * Holds the most recent popup from onCreateWindow until HiddenWindowPageListener hands it on
     * and sets this back to null.
     */
    internal var hiddenWebView: CustomizableWebView? = null
    /**
     * Resolved from Koin at construction, so a FileChooserHandler definition must be registered
     * before this view is created.
     */
    private val fileChooser = get<FileChooserHandler>()
    /**
     * Records every interface added through addJsInterface, in call order.
     */
    val jsInterfaces = mutableListOf<JsInterfaceInjection>()

    override fun onOverScrolled(
        scrollX: Int,
        scrollY: Int,
        clampedX: Boolean,
        clampedY: Boolean
    ) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY)
        // clampedY means the vertical scroll hit an edge, so the refresh gesture becomes available
        // only after the page cannot scroll further.
        if (clampedY && allowPullToRefresh) {
            val parent: ViewParent = parent
            if (parent is SwipeRefreshLayout) {
                parent.isEnabled = true
            }
        }
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // The result of the super call is ignored, and true is always returned, so every touch
        // counts as consumed.
        super.onTouchEvent(event)
        if (event?.actionMasked == MotionEvent.ACTION_DOWN) {
            val parent: ViewParent = parent
            if (parent is SwipeRefreshLayout) {
                // Disabling on each touch-down keeps the refresh gesture from stealing scrolls
                // inside the page until onOverScrolled re-enables it.
                parent.isEnabled = false
            }
        }
        return true
    }

    fun configureSettings() {
        val cookieManager = CookieManager.getInstance()
        // Third-party cookie acceptance is set for this view only, through the shared
        // CookieManager.
        cookieManager.setAcceptThirdPartyCookies(this, true)
        settings.setSupportMultipleWindows(true)
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.setGeolocationEnabled(true)

        // Drop the WebView marker from the user agent
        settings.userAgentString = settings.userAgentString.replace("; wv", "")
        // The flag is read once, when settings are configured, so later changes apply only to
        // views created afterwards.
        settings.mediaPlaybackRequiresUserGesture = ExperimentalFlags.get().mediaPlaybackRequiresUserGesture
    }

    fun injectContinuousScripts() {
        // With no current URL, nothing is injected.
        bridge.host.getCurrentUrl()?.let {
            bridge.injectionManager?.inject(it, JsInjection.RunType.Continuous)
        }
    }

    fun setCustomCloseWindowDelegate(delegate: (() -> Unit)?) {
        closeWindowDelegate = delegate
    }

    fun setCustomNewWindowListener(delegate: ((url: String, view: CustomizableWebView) -> Unit)?) {
        bridge.newWindowHandler = delegate
    }

    fun setCustomPageStateListener(listener: PageStateListener?) {
        bridge.pageStateListener = listener
    }

    fun setCustomShouldOverrideUrl(delegate: ((WebResourceRequest) -> Boolean)?) {
        bridge.shouldOverrideUrl = delegate
    }

    fun setCustomViewDelegate(delegate: CustomViewDelegate?) {
        customViewDelegate = delegate
    }

    fun setUserAgentPrefix(prefix: String) {
        // Calls stack: a prefix "A" then "B" gives "B A <agent>".
        settings.userAgentString = "$prefix ${settings.userAgentString}"
    }

    fun setUserAgentSuffix(suffix: String) {
        settings.userAgentString = "${settings.userAgentString} $suffix"
    }

    fun addJsInterface(jsInterface: JsInterfaceInjection) {
        jsInterfaces.add(jsInterface)
        // The interface's name becomes the JavaScript global under which the page reaches it.
        addJavascriptInterface(jsInterface, jsInterface.name)
    }

    fun setupWebViewClient() {
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                Timber.d("Finished loading $url")
                bridge.onPageFinished(url)
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Timber.d("Started loading $url")
                // Start-type injections are requested before the listener hears of the new page.
                bridge.injectionManager?.inject(url, JsInjection.RunType.Start)
                bridge.pageStateListener?.onPageStarted(url)
            }

            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                Timber.d("Loading error is $errorCode $description")
                // A failed host lookup is reported as a missing network
                bridge.pageStateListener?.onPageNetworkError(
                    when (errorCode) {
                        // Only ERROR_HOST_LOOKUP maps to NO_NETWORK; every other code, such as a
                        // timeout, is reported as OTHER.
                        ERROR_HOST_LOOKUP -> PageLoadingError.NO_NETWORK

                        else -> PageLoadingError.OTHER
                    }
                )
            }

            override fun onReceivedHttpAuthRequest(
                view: WebView?,
                handler: HttpAuthHandler,
                host: String?,
                realm: String?
            ) {
                bridge.pageStateListener?.onAuthRequest(handler, host, realm)
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                errorResponse: WebResourceResponse
            ) {
                bridge.pageStateListener?.onHttpError(errorResponse)
            }

            override fun onReceivedSslError(
                view: WebView?,
                handler: SslErrorHandler,
                error: SslError
            ) {
                bridge.pageStateListener?.onPageSslError(error, handler)
            }

            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                Timber.d("Checking for intercepting ${request.url}")
                // A null result lets the WebView fetch the resource itself.
                return bridge.interceptRequest(request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                Timber.d("Checking for overriding ${request.url}")
                // Returning true stops the WebView from loading the request.
                return bridge.overrideUrl(request)
            }
        }
    }

    // support downloads
    fun setupDownloadListener() {
        setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            downloadFile(url, userAgent, contentDisposition, mimetype, contentLength)
        }
    }

    fun setupChromeClient() {
        webChromeClient = object : WebChromeClient() {

            override fun getDefaultVideoPoster(): Bitmap? {
                // A blank 10×10 bitmap is used as the video placeholder in place of the WebView's
                // default.
                return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // Returning true promises a window, so the popup must be attached to the transport
                // before the message is sent.
                hiddenWebView = createWindow()
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.webView = hiddenWebView
                resultMsg.sendToTarget()
                return true
            }

            fun createWindow(): CustomizableWebView {
                val hiddenWindow = CustomizableWebView(context)
                hiddenWindow.setDownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
                    downloadFile(
                        url, userAgent, contentDisposition, mimetype, contentLength
                    )
                }
                hiddenWindow.settings.javaScriptEnabled = true
                hiddenWindow.settings.domStorageEnabled = true
                // Copies this view's final agent string, so prefixes and suffixes added here carry
                // over to the popup.
                hiddenWindow.settings.userAgentString = settings.userAgentString
                // Keeps the popup from opening popups of its own.
                hiddenWindow.supportsOpeningNewWindows = false
                // The popup reports page starts to a listener bound to this parent, which is how
                // it reaches the parent's newWindowHandler.
                hiddenWindow.setCustomPageStateListener(HiddenWindowPageListener(this@CustomizableWebView))
                // URL overrides inside the popup are decided by this parent's bridge.
                hiddenWindow.setCustomShouldOverrideUrl(ShouldOverrideUrlFunction(this@CustomizableWebView))
                return hiddenWindow
            }

            override fun onCloseWindow(window: WebView?) {
                // Uses a local copy so the null check and the call see the same delegate.
                val delegate = closeWindowDelegate
                if (delegate != null) {
                    delegate()
                } else {
                    super.onCloseWindow(window)
                }
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Grants all requested resources or none; there is no partial choice.
                AlertDialog.Builder(context)
                    .setTitle(request.origin.toString())
                    .setMessage(request.resources.joinToString("\n"))
                    .setPositiveButton(R.string.js_positive) { _, _ ->
                        request.grant(request.resources)
                    }
                    .setNegativeButton(R.string.js_negative) { _, _ ->
                        request.deny()
                    }
                    .setOnCancelListener {
                        // Dismissing the dialog without a button denies the request, so it is
                        // always answered.
                        request.deny()
                    }
                    .show()
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // A null page URL is reported as the empty string.
                bridge.pageStateListener?.onPageProgress(view.url ?: "", newProgress)
            }

            override fun onJsAlert(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {

                if (jsDialogDelegate.shouldOverrideJsAlert(view, url, message, result)) {
                    return true
                }

                // This dialog has only a positive button; back or outside-tap cancels the
                // JavaScript result.
                AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.js_positive) { _, _ ->
                        result.confirm()
                    }
                    .setOnCancelListener {
                        result.cancel()
                    }
                    .show()

                return true
            }

            override fun onJsConfirm(
                view: WebView?,
                url: String?,
                message: String?,
                result: JsResult
            ): Boolean {
                if (jsDialogDelegate.shouldOverrideJsConfirm(view, url, message, result)) {
                    return true
                }

                AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(R.string.js_positive) { _, _ ->
                        result.confirm()
                    }
                    .setNegativeButton(R.string.js_negative) { _, _ ->
                        result.cancel()
                    }
                    .setOnCancelListener {
                        result.cancel()
                    }
                    .show()

                return true
            }

            override fun onJsPrompt(
                view: WebView?,
                url: String?,
                message: String?,
                defaultValue: String?,
                result: JsPromptResult
            ): Boolean {

                // The delegate sees the prompt before any view is inflated.
                if (jsDialogDelegate.shouldOverrideJsPrompt(view, url, message, defaultValue, result)) {
                    return true
                }

                val promptView = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null)
                promptView.findViewById<TextView>(R.id.message).text = message
                // A null default shows as empty.
                promptView.findViewById<EditText>(R.id.value).setText(defaultValue ?: "")

                AlertDialog.Builder(context)
                    .setView(promptView)
                    .setPositiveButton(R.string.js_positive) { _, _ ->
                        result.confirm(promptView.findViewById<EditText>(R.id.value).text.toString())
                    }
                    .setNegativeButton(R.string.js_negative) { _, _ ->
                        result.cancel()
                    }
                    .setOnCancelListener {
                        result.cancel()
                    }
                    .show()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {

                // Returning true leaves the callback with the handler, which must eventually
                // answer it.
                fileChooser.handleFileChooser(filePathCallback, fileChooserParams)

                return true
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                val delegate = customViewDelegate
                if (delegate != null) {
                    delegate.onShowCustomView(view, callback)
                } else {
                    // With no delegate, the custom view is declared hidden at once, so the page
                    // does not stay in fullscreen mode.
                    callback?.onCustomViewHidden()
                }
            }

            override fun onHideCustomView() {
                val delegate = customViewDelegate
                if (delegate != null) {
                    delegate.onHideCustomView()
                } else {
                    super.onHideCustomView()
                }
            }

            // Older variant with an orientation; handled like the two-argument one
            override fun onShowCustomView(
                view: View?,
                requestedOrientation: Int,
                callback: CustomViewCallback?
            ) {
                onShowCustomView(view, callback)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                val delegate = locationDelegate
                // If either is missing, the callback is not invoked at all.
                if (callback != null && delegate != null) {
                    delegate.handlePrompt(origin ?: "", callback)
                }
            }

        }
    }

    fun downloadFile(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        // After handing off the download, the URL is reported as progress 100 and as finished to
        // the bridge, so listeners see a completed load.
        fileChooser.handleDownload(url, userAgent, contentDisposition, mimetype, contentLength)
        bridge.pageStateListener?.onPageProgress(url, 100)
        bridge.onPageFinished(url)
    }

    // Runs scripts in this view for the bridge and the injections
    inner class ScriptEvaluator : BridgeHost, InjectionRunner {

        /**
         * Returns the view's current URL, which can be null before any load.
         */
        override fun getCurrentUrl() = this@CustomizableWebView.url

        override fun evaluateScript(
            script: String,
            resultHandler: (String, InjectionRunner) -> Unit
        ) {
            // The script's result string is passed with this runner, so the handler can chain
            // further scripts in the same view.
            this@CustomizableWebView.evaluateJavascript(script) { s ->
                resultHandler(s, this)
            }
        }

        override fun run(injection: JsInjectionSingleShot) {
            // Single-shot injections run like any other script, with their own result handler.
            evaluateScript(injection.script, injection.resultHandler)
        }
    }

}
