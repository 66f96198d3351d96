/*
 * Holds mutable feature toggles in one process-wide instance reached through get(). The private
 * constructor stops callers from creating other instances, so every change is shared.
 */
package com.mivario.mobile.framework.experimental

class ExperimentalFlags private constructor()
{
    var pauseWebViewsWhileNotShown = false
    var mediaPlaybackRequiresUserGesture = false
    var injectionsAreEnabled = true
    var supportNativeSchemaUrls = true
    var runForegroundRelogin = true

    companion object {
        private val instance: ExperimentalFlags = ExperimentalFlags()

        fun get(): ExperimentalFlags
        {
            return instance
        }
    }
}
