/*
 * Holds app-wide helpers for restarting the app, wiping WebView storage and cookies, and turning a
 * JSON object into a string map.
 */
package com.mivario.acceleraqa.utils

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Process
import android.webkit.CookieManager
import android.webkit.WebStorage

import kotlin.system.exitProcess

import org.json.JSONObject

import timber.log.Timber

/**
 * Flushes cookies to storage first so they survive the process kill. It then starts the package's
 * launch activity as a new cleared task and ends this process.
 */
fun Activity.restartApp() {
    CookieManager.getInstance().flush()

    val packageManager: PackageManager = baseContext.packageManager
    val intent: Intent? = packageManager.getLaunchIntentForPackage(baseContext.packageName)
    intent?.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
    applicationContext.startActivity(intent)
    Process.killProcess(Process.myPid());
    exitProcess(0);
}

/**
 * Erases all WebView web storage and every cookie.
 */
fun cleanCookie() {
    WebStorage.getInstance().deleteAllData()
    CookieManager.getInstance().removeAllCookie()
}

/**
 * Only top-level keys are read, and getString turns non-string values into text. Quotes are
 * stripped, so {"a":"x\"y"} gives a→xy, and keys that match after stripping overwrite each other.
 * Any parse error logs and returns null.
 */
fun String.jsonToMap(): Map<String, String>? {
    try {
        val json = JSONObject(this)
        val keys = json.keys()
        val dataMap = mutableMapOf<String, String>()
        while (keys.hasNext()) {
            val name = keys.next()
            val key = name.replace("\"", "")
            val value = json.getString(name).replace("\"", "")
            dataMap[key] = value
        }
        return dataMap
    } catch (t: Throwable) {
        Timber.e(t, "jsonToMap")
    }

    return null
}
