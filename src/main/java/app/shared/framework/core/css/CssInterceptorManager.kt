/*
 * Builds one CSS-appending request interceptor from the config's CSS rules and adds it to the
 * interceptor tome of the login section and of each configured section. The interceptor takes GET
 * requests whose path ends in .css. It fetches them again with the page's request headers and
 * returns the body with the rules appended. Any other request, a reply other than 200, or an I/O
 * failure yields null.
 */
package app.shared.framework.core.css

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import app.shared.framework.core.config.model.AppConfig
import app.shared.framework.core.data.SectionTomeRegistry
import com.mivario.mobile.framework.interceptors.RequestInterceptor
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Answers the pages' requests for stylesheets itself: the stylesheet is fetched and the config's
 * CSS rules are appended, so they apply from the first paint.
 */
class CssInterceptorManager(private val sectionTomeRegistry: SectionTomeRegistry) {

    fun applyCssInterceptors(config: AppConfig) {
        if (config.css.isEmpty()) return
        // Each rule becomes "selector {style}" on its own line, and the leading newline keeps the
        // first rule off the stylesheet's last line. For example, selector .a with style color:red
        // gives "\n.a {color:red}".
        val rules = config.css.joinToString(separator = "\n", prefix = "\n") { "${it.selector} {${it.style}}" }
        val interceptor = CssInterceptor(rules)
        (listOf(LOGIN_SECTION_INDEX) + config.sections.indices).forEach {
            sectionTomeRegistry.getSectionTome(it).add(interceptor)
        }
    }

    private class CssInterceptor(private val rules: String) : RequestInterceptor {
        override fun intercept(request: WebResourceRequest): WebResourceResponse? {
            val url = request.url
            if (request.method != "GET" || url.path?.endsWith(".css") != true) return null
            val connection = URL(url.toString()).openConnection() as HttpURLConnection
            return try {
                request.requestHeaders.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                if (connection.responseCode != HttpURLConnection.HTTP_OK) return null
                val body = ByteArrayOutputStream().also { out -> connection.inputStream.use { it.copyTo(out) } }
                body.write(rules.toByteArray())
                WebResourceResponse("text/css", "UTF-8", body.toByteArray().inputStream())
            } catch (e: java.io.IOException) {
                null
            } finally {
                connection.disconnect()
            }
        }
    }

    private companion object {
        /**
         * Index of the login section in the tome registry.
         */
        const val LOGIN_SECTION_INDEX = -1
    }
}
