package com.priritra.cordova.plugin

import android.os.Bundle
import android.os.Looper
import android.webkit.JsPromptResult
import android.webkit.WebView
import org.apache.cordova.CordovaActivity
import org.apache.cordova.ExposedJsApi
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * A Cordova app's activity, as a Cordova project has it: it loads the start page, and Cordova
 * loads the plugins of res/xml/config.xml.
 */
class WalletHost : CordovaActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loadUrl(launchUrl)
    }

    val webView: WebView get() = appView.view as WebView
}

/**
 * The page's side of cordova.exec in that app: the bridge secret from Cordova's prompt, calls
 * through the web view's "_cordovaNative" interface, and the plugin results the page receives,
 * by callback id.
 */
class CordovaPage {
    val host: WalletHost = Robolectric.buildActivity(WalletHost::class.java).setup().get()
    private val bridge = shadowOf(host.webView).getJavascriptInterface("_cordovaNative") as ExposedJsApi
    private val secret: Int
    private var calls = 0
    private val answers = mutableMapOf<String, MutableList<Answer>>()

    /**
     * Success or failure, whether Cordova keeps the callback, and the payload: a JSON object or a
     * string.
     */
    data class Answer(val success: Boolean, val kept: Boolean, val payload: Any) {
        val json get() = payload as JSONObject
    }

    init {
        var answer = ""
        shadowOf(host.webView).webChromeClient!!.onJsPrompt(host.webView, shadowOf(host.webView).lastLoadedUrl, "", "gap_init:0",
            JsPromptResult { answer = (it as JsPromptResult).stringResult })
        secret = answer.toInt()
    }

    /**
     * Calls the plugin as cordova.exec does; the answers are read with [answers].
     */
    fun exec(action: String, vararg args: Any): String {
        val id = "SybeTraPlugin${++calls}"
        receive(bridge.exec(secret, "SybeTraPlugin", action, id, JSONArray(args.toList()).toString()))
        return id
    }

    /**
     * The answers the page has received for that call, after the app's pending work has run.
     */
    fun answers(id: String): List<Answer> {
        shadowOf(Looper.getMainLooper()).idle()
        receive(bridge.retrieveJsMessages(secret, false))
        return answers[id].orEmpty()
    }

    fun answer(id: String) = answers(id).single()

    /**
     * Cordova's encoding: each message is its length, a space, then "S" or "F", "1" when the
     * callback is kept, the status, the callback id and the payload ("s" before a string).
     */
    private fun receive(encoded: String?) {
        var rest = encoded ?: return
        while (rest.isNotEmpty()) {
            val length = rest.substringBefore(' ').toInt()
            val message = rest.substringAfter(' ').take(length)
            rest = rest.substringAfter(' ').drop(length)
            val (header, id, payload) = message.split(' ', limit = 3)
            answers.getOrPut(id) { mutableListOf() } += Answer(header[0] == 'S', header[1] == '1',
                if (payload.startsWith("{")) JSONObject(payload) else payload.removePrefix("s"))
        }
    }
}
