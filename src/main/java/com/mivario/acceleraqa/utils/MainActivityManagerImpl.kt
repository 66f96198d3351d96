/*
 * Tracks the most recently created, started or resumed MainActivity through lifecycle callbacks
 * registered on the Application. The reference is held weakly, so getCurrentActivity returns null
 * once that activity is garbage collected. Nothing clears it on pause, stop or destroy; only a
 * later MainActivity replaces it. Until init runs, nothing is recorded and getCurrentActivity
 * returns null.
 */
package com.mivario.acceleraqa.utils

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import com.mivario.acceleraqa.MainActivity
import java.lang.ref.WeakReference

@SuppressLint("StaticFieldLeak")
class MainActivityManagerImpl(private val context: Context) : MainActivityManager {
    private var currentActivity: WeakReference<MainActivity>? = null

    /**
     * Life cycle callbacks to keep track of the current MainActivity.
     */
    private val activityCallbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
            add(activity)
        }

        override fun onActivityStarted(activity: Activity) {
            add(activity)
        }

        override fun onActivityResumed(activity: Activity) {
            add(activity)
        }

        private fun add(activity: Activity?) {
            // Other activity types are ignored, so opening them leaves the last MainActivity
            // recorded.
            if (activity != null && activity is MainActivity) {
                currentActivity = WeakReference(activity)
            }
        }

        override fun onActivityDestroyed(activity: Activity) {}

        override fun onActivityPaused(activity: Activity) {}

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

        override fun onActivityStopped(activity: Activity) {}
    }

    /**
     * Unregister lifecycle callbacks first to ensure only one instance will be there.
     */
    override fun init() {
        // The cast needs the stored context's application context to be an Application, or it
        // throws ClassCastException.
        val application = context.applicationContext as Application
        application.unregisterActivityLifecycleCallbacks(activityCallbacks)
        application.registerActivityLifecycleCallbacks(activityCallbacks)
    }

    override fun getCurrentActivity(): MainActivity? {
        return currentActivity?.get()
    }
}
