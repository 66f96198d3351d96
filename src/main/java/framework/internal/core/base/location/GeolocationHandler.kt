package framework.internal.core.base.location

import android.webkit.GeolocationPermissions

/**
 * Answers a page's request for the location with the app's location permission.
 */
class GeolocationHandler(private val requestPermission: (callback: (Boolean) -> Unit) -> Unit) {
    fun handlePrompt(origin: String, callback: GeolocationPermissions.Callback) {
        requestPermission { granted -> callback.invoke(origin, granted, false) }
    }
}
