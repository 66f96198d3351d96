package framework.internal.web.core.browser.callbacks

import android.content.ActivityNotFoundException
import android.content.Intent
import android.webkit.WebResourceRequest
import com.mivario.mobile.framework.ui.browsers.InternalBrowser

/**
 * Web pages load in the browser; other schemes (tel:, mailto:, intent:, ...) go to the app that
 * handles them.
 */
class InternalBrowserUrlOverrideHandler(private val browser: InternalBrowser) : (WebResourceRequest) -> Boolean {
    override fun invoke(request: WebResourceRequest): Boolean {
        val url = request.url
        if (url.scheme == "http" || url.scheme == "https") return false
        try {
            browser.context.startActivity(Intent(Intent.ACTION_VIEW, url))
        } catch (e: ActivityNotFoundException) {
            return false
        }
        return true
    }
}
