/*
 * Tracks whether the app has a started activity by counting onActivityStarted and
 * onActivityStopped callbacks. Foreground is reported when an activity resumes while the count is
 * at least one, and background when a stop brings the count to zero. Both go through the inherited
 * foregroundStateChanged, which notifies the listener only on a real change. start must run first
 * to register the callbacks on the Application. On a fresh creation, a launching intent carrying
 * the notification flag is passed to the push manager, which setPushManager must have supplied.
 */
package com.dorbevex.android.internal.lifecycle.foreground;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.utils.Ln;

/**
 * State monitor of the application
 * 
 */
public class DefaultForegroundStateMonitor extends ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {
    /**
     * Logger of NorleNor
     */
    private static final Ln logger = new Ln(DefaultForegroundStateMonitor.class);
    /**
     * Current activity in foreground
     */
    private Activity currentActivity;
    /**
     * Current count of Activities
     */
    private int activityCount = 0;

    /**
     * Current context
     */
    private final Context context;


    /**
     * Package-private, so instances are built through ForegroundStateMonitor.choose; the context
     * is only used in start to reach the Application.
     */
    DefaultForegroundStateMonitor(final Context context, final ForegroundStateListener listener) {
        super(listener);
        this.context = context;
    }

    @Override
    public void start() {
        ((Application) this.context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
        // On Cordova, one activity is counted up front and foreground is reported at once; the
        // next onActivityStopped that reaches zero balances it.
        if (Configuration.getPlatform().equals(Configuration.Platform.CORDOVA)) {
            activityCount++;
            setForegroundIfNeeded();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Starting only counts; foreground is reported on resume, not here.
        activityCount++;
        logger.d("onActivityStarted(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Reports before storing the activity; with a count of zero (a resume with no counted
        // start) nothing is reported.
        setForegroundIfNeeded();
        currentActivity = activity;
        logger.d("onActivityResumed(" + activity + ") : " + activityCount);
    }



    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going negative. Example: count 1 and a stop gives 0 and background;
        // a second stop leaves 0 and the repeated false is ignored by the base class.
        if (activityCount > 0) {
            activityCount--;
        }
        logger.d("onActivityStopped(" + activity + ") : " + activityCount);
        if (activityCount == 0) {
            foregroundStateChanged(false);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logger.d("onActivityPaused(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A null bundle means a first creation, so an activity restored from saved state does not
        // process its launching intent again.
        if (savedInstanceState == null) {
            handleIntent(activity.getIntent());
        }
        logger.d("onActivityCreated(" + activity + ") : " + activityCount);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Release the reference to the last activity once none is started
        if (activityCount == 0) {
            currentActivity = null;
        }
        logger.d("onActivityDestroyed(" + activity + ") : " + activityCount);
    }


    /**
     * Notify listener that the application is in foreground if needed
     */
    private void setForegroundIfNeeded() {
        // Foreground needs at least one counted start.
        if (activityCount >= 1) {
            foregroundStateChanged(true);
        }
    }
    
    @Override
    public Activity getCurrentActivity() {
        // Null before the first resume, and after a destroy while no activity is started.
        return this.currentActivity;
    }

    private void handleIntent(Intent intent) {
        // Only intents carrying this extra set to true reach pushManager, which must be set
        // beforehand.
        if (intent.getBooleanExtra("EXTRA_FA_IS_STARTED_FROM_NOTIF", false)) {
            pushManager.processNotificationContentAction(intent);
        }
    }

}
