/*
 * Declares what a host app can do with one web section: read its default and current URLs,
 * register listeners, JS interfaces, injections and request interceptors, install delegates for
 * dialogs, progress, barcodes, refresh and custom views, and drive navigation, titles, the navbar
 * and the user agent. No implementation appears here, so what each call does depends on the
 * implementing section. The URLs, the title and the barcode, swipe-refresh, title-click and
 * navbar-button setters are nullable, so callers must allow for no value or for clearing a
 * delegate.
 */
package com.mivario.mobile.framework.section

import android.view.View
import com.mivario.mobile.framework.exported.delegates.CustomViewDelegate
import com.mivario.mobile.framework.exported.delegates.DialogDelegate
import com.mivario.mobile.framework.exported.delegates.SectionJsDialogsDelegate
import com.mivario.mobile.framework.exported.delegates.SectionProgressVisibilityDelegate
import com.mivario.mobile.framework.exported.delegates.SectionUrlDelegate
import com.mivario.mobile.framework.exported.delegates.SwipeRefreshListener
import com.mivario.mobile.framework.exported.listeners.OnNavbarButtonClickListener
import com.mivario.mobile.framework.exported.views.navbars.titles.IPublicNavbarTitle
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import com.mivario.mobile.framework.js.injections.JsInjection
import com.mivario.mobile.framework.js.injections.JsInjectionSingleShot
import com.mivario.mobile.framework.js.interfaces.JsInterfaceInjection
import com.mivario.mobile.framework.section.elements.features.BarcodeDelegate
import com.mivario.mobile.framework.section.listeners.OnSectionTitleClickListener
import com.mivario.mobile.framework.section.listeners.WebSectionListener

/**
 * Interface representing the communication the host app can have with an individual section.
 *
 */
interface WebSectionController {

    /**
     * Nullable, so a section may exist without any default URL.
     */
    val defaultUrl: String?

    val currentUrl: String?

    var zoomEnabled: Boolean

    fun stopLoading()

    /**
     * Accepts null, but removal requires a non-null listener.
     */
    fun addListener(listener: WebSectionListener?)
    fun removeListener(listener: WebSectionListener)

    /**
     * The element types of these three lists are nullable, so code that walks them must skip null
     * entries.
     */
    val interfaces: List<JsInterfaceInjection?>
    val injections: List<JsInjection?>
    val interceptors: List<RequestInterceptor?>

    /**
     * Registration is split by kind: JS interfaces, injections and interceptors each have their
     * own add method and matching list.
     */
    fun addInterface(jsInterface: JsInterfaceInjection)


    fun addInjection(injection: JsInjection)

    fun addInterceptor(interceptor: RequestInterceptor)
    @Deprecated("Use MainScreenActivity.setDialogListener() instead")
    fun setDialogDelegate(delegate: DialogDelegate)

    fun setJsDialogDelegate(delegate: SectionJsDialogsDelegate)

    fun setUserUrlDelegate(delegate: SectionUrlDelegate)
    fun setSectionProgressDelegate(delegate: SectionProgressVisibilityDelegate)

    /**
     * This and the next two members share the same deprecation message.
     */
    @Deprecated("Use native:// URLs instead. Set ExperimentalFlags.supportNativeSchemaUrls to false if you still want to use this one")
    fun setSectionOverlay(overlay: View)

    @Deprecated("Use native:// URLs instead. Set ExperimentalFlags.supportNativeSchemaUrls to false if you still want to use this one")
    fun showOverlay()
    @Deprecated("Use native:// URLs instead. Set ExperimentalFlags.supportNativeSchemaUrls to false if you still want to use this one")
    fun hideOverlay()

    fun loadUrl(url: String)

    fun runScript(script: JsInjectionSingleShot)

    fun setCustomViewDelegate(delegate: CustomViewDelegate)

    fun closeMenus()

    /**
     * The delegate is a plain no-argument lambda, so it receives no details about the selection.
     */
    fun setSameSectionSelectDelegate(delegate: () -> Unit)

    fun performSameSectionSelectOperation()

    /**
     * Takes null, unlike most of the other delegate setters here.
     */
    fun setBarcodeDelegate(delegate: BarcodeDelegate?)

    fun setSectionRefreshDelegate(delegate: () -> Unit)
    fun setSwipeRefreshListener(listener: SwipeRefreshListener?)

    /**
     * Sets the visibility of the main navigation bar.
     * Arguments:
     * - visible: Defines whether main navigation bar is visible or not
     */
    fun setNavbarVisibility(visible: Boolean)

    /**
     * Read-only.
     */
    val isAtTop: Boolean

    val currentTitle: IPublicNavbarTitle?

    fun setTitleClickListener(listener: OnSectionTitleClickListener?)

    fun setCustomTitleText(text: String)
    fun setDefaultTitle()

    /**
     * Takes a non-null URL, while the defaultUrl it is named after may be null.
     */
    fun setNewDefaultUrl(url: String)

    fun setNavbarButtonClickListener(listener: OnNavbarButtonClickListener?)

    fun clearHistory()

    fun refresh()

    fun scrollToTop(animated: Boolean)

    /**
     * Paired with goBack; callers can check this before stepping back.
     */
    fun canGoBack(): Boolean

    fun goBack()
    fun showProgress()
    fun hideProgress()

    fun setUserAgentPrefix(prefix: String)

    fun setUserAgentSuffix(suffix: String)

    fun setAllowPullToRefresh(isAllowed: Boolean)

    /**
     * The flag lets a caller choose whether history is cleared when returning to the default.
     */
    fun dropToDefault(clearHistory: Boolean)
}
