/*
 * Forwards the page's close request to the browser's listener; with no listener set, nothing
 * happens.
 */
package framework.internal.web.core.browser.callbacks

import com.mivario.mobile.framework.ui.browsers.InternalBrowser

/**
 * The page's window.close() closes the browser.
 */
class InternalBrowserCloseWindowDelegate(private val browser: InternalBrowser) : () -> Unit {
    override fun invoke() {
        browser.listener?.onCloseWindow()
    }
}
