package framework.internal.core.base.handlers

import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient

/**
 * Hands the pages' file choosers and downloads to its listeners; the first listener that takes one
 * handles it. A file chooser nobody takes is answered with no file.
 */
class FileChooserHandler {

    interface Listener {
        fun onFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams): Boolean = false

        fun onDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long): Boolean = false
    }

    private val listeners = mutableListOf<Listener>()

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.removeAll { it === listener }
    }

    fun handleFileChooser(callback: ValueCallback<Array<Uri>>, params: WebChromeClient.FileChooserParams) {
        if (listeners.toList().none { it.onFileChooser(callback, params) }) {
            callback.onReceiveValue(null)
        }
    }

    fun handleDownload(url: String, userAgent: String, contentDisposition: String, mimetype: String, contentLength: Long) {
        listeners.toList().any { it.onDownload(url, userAgent, contentDisposition, mimetype, contentLength) }
    }
}
