package app.shared.framework.core

import android.animation.ObjectAnimator
import android.content.Context
import android.webkit.WebView
import androidx.core.content.pm.PackageInfoCompat
import app.shared.framework.core.config.model.AppConfig
import com.mivario.mobile.framework.js.injections.isPersistent

object AppUtils {

    /**
     * The host app's version, as its package manager reports it.
     */
    class AppDetail(val versionName: String?, val versionCode: Long)

    fun getAppDetail(context: Context): AppDetail {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        return AppDetail(info.versionName, PackageInfoCompat.getLongVersionCode(info))
    }

    /**
     * Runs over a copy, so a listener may add or remove listeners while it is called.
     */
    fun <T> forEachListener(listeners: List<T>, action: (T) -> Unit) {
        listeners.toList().forEach(action)
    }

    fun scrollToTop(webView: WebView, animated: Boolean) {
        if (animated) {
            ObjectAnimator.ofInt(webView, "scrollY", webView.scrollY, 0).start()
        } else {
            webView.scrollTo(webView.scrollX, 0)
        }
    }

    fun isPersistentLogin(config: AppConfig): Boolean = config.auth?.isPersistent() == true
}
