/*
 * Fetches the device push token from Firebase and/or HMS and tracks whether it still has to be
 * sent to the server. retrieveCurrentToken asks Firebase through an asynchronous task and HMS on a
 * new thread; any non-empty token is passed to RequestWorkerQueue and is not stored here. The
 * current token is set only through setCurrentToken. After that, isTokenRequestNeeded and
 * isTokenNew decide whether sendTokenRequest should run, and a successful send records the date
 * and the token that was sent. The opt-in status read from Configuration is cached here and
 * compared again on each need check.
 */
package com.dorbevex.android.internal.fcm;

import android.content.Context;
import android.text.TextUtils;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.push.PushType;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.huawei.hms.aaid.HmsInstanceId;
import com.huawei.hms.common.ApiException;

import java.util.Date;

public class TokenManager {

    private final Ln logger = new Ln(this.getClass());

    private final RequestManager requestManager;

    /**
     * Token given to setCurrentToken; it is null until then, and while null sendTokenRequest sends
     * nothing.
     */
    private String mCurrentToken;

    /**
     * Opt-in status captured at construction and refreshed by isTokenRequestNeeded; it is sent
     * along with the token.
     */
    private boolean mCurrentOptInStatus;

    /**
     * Set only when a send succeeds; null means a send is still owed, as isTokenRequestNeeded
     * reports.
     */
    private Date mTokenSentDate;

    /**
     * Token of the last successful send, compared by isTokenNew.
     */
    private String lastTokenSent;

    private final Context context;

    private PushType mPushType;


    public TokenManager(Context context, RequestManager requestManager) {
        this.context = context;

        this.requestManager = requestManager;

        mCurrentOptInStatus = Configuration.getPushAuthorization();
    }

    /**
     * Firebase counts as present only when getInstance does not throw IllegalStateException, which
     * getFirebaseInstanceId turns into null.
     */
    private boolean isFirebaseImplemented() {
        return getFirebaseInstanceId() != null;
    }

    /**
     * Tool method to get the FirebaseInstanceId instance in a safe way
     * in case Firebase is not implemented.
     */
    private FirebaseInstanceId getFirebaseInstanceId() {
        // IllegalStateException is caught so an app without Firebase set up gets null instead of
        // an exception.
        try {
            return FirebaseInstanceId.getInstance();
        } catch (IllegalStateException ise) {
            logger.d("Firebase not initialized. No push notification system will be used.");
        }

        return null;
    }


    /**
     * Retrieve FCM/HMS current Token and register it in background
     * through the RequestWorkerQueue.
     */
    public synchronized void retrieveCurrentToken(final RequestWorkerQueue pRequestQueue) {
        // Firebase and HMS are tried independently, so both can run and each registers its own
        // token with its own PushType.
        if (isFirebaseImplemented()) {
            if (Configuration.isGooglePlayServicesAvailable()) {

                // The task completes later in a callback, so this method returns before any token
                // is registered; the synchronized lock covers only starting the requests.
                FirebaseInstanceId.getInstance().getInstanceId()
                        .continueWith(new Continuation<InstanceIdResult, Object>() {
                            @Override
                            public Object then(Task<InstanceIdResult> task) {
                                // A failed task or a null result only logs the exception message,
                                // or "no exception" when the task has none.
                                if (task.isSuccessful() && task.getResult() != null) {
                                    String token = task.getResult().getToken();
                                    registerPushTokenInBackground(token, PushType.FCM, pRequestQueue, "Failed to retrieve current Firebase token : ");
                                } else
                                    logger.e("Failed to retrieve current Firebase token : " +
                                            (task.getException() != null ? task.getException().getMessage() : "no exception"));

                                return null;
                            }
                        });
            } else {
                logger.e("Failed to retrieve current Firebase token : Google Play Services not available.");
            }
        }

        String sHmsAppId = Configuration.getHmsAppId();
        // HMS is tried only when an HMS app id is configured.
        if (sHmsAppId != null) {
            getHmsToken(sHmsAppId, pRequestQueue);
        }
    }


    /**
     * Launches a Thread to retrieve current HMS token
     */
    private void getHmsToken(final String pApplicationId, final RequestWorkerQueue pRequestQueue) {
        // The token is fetched on a separate thread so the caller is not held up by
        // HmsInstanceId.getToken.
        Thread sTokenThread = new Thread() {
            @Override
            public void run() {
                try {
                    String sToken = HmsInstanceId.getInstance(context).getToken(pApplicationId, "HCM");
                    registerPushTokenInBackground(sToken, PushType.HMS, pRequestQueue, "Failed to retrieve current HMS token : ");
                } catch (ApiException e) {
                    logger.e("Failed to retrieve current HMS token : ", e);
                }
            }
        };

        sTokenThread.start();
    }


    private void registerPushTokenInBackground(String pToken, PushType pType, RequestWorkerQueue pRequestQueue, String pErrorMessage) {
        // Null or empty tokens are not queued and are only logged with the caller's prefix, e.g.
        // "Failed to retrieve current HMS token : token is empty".
        if (!TextUtils.isEmpty(pToken)) {
            pRequestQueue.registerPushTokenInBackground(pToken, pType);
        } else {
            logger.e(pErrorMessage + "token is empty");
        }
    }

    /**
     * Sends the current token with the cached opt-in status and push type, and returns false
     * without calling the server when no token is set.
     */
    public boolean sendTokenRequest() {
        if (mCurrentToken == null)
            return false;

        boolean isTokenRequestSent = this.requestManager.sendNotificationToken(mCurrentToken, mCurrentOptInStatus, mPushType);

        // Only a successful send records the date and token; after a failure, the earlier state
        // stays as it was.
        if (isTokenRequestSent) {
            mTokenSentDate = new Date();
            lastTokenSent = mCurrentToken;
        }

        return isTokenRequestSent;
    }

    /**
     * True when a token is set and differs from the last one sent; e.g. "A" sent, then "B" set,
     * gives true. A null token never counts as new.
     */
    public boolean isTokenNew() {
        return mCurrentToken != null && !mCurrentToken.equals(lastTokenSent);
    }

    /**
     * Re-reads the opt-in flag. A change clears the sent date, so the same token is sent again
     * with the new status.
     */
    public boolean isTokenRequestNeeded() {
        boolean actualOptInStatus = Configuration.getPushAuthorization();

        // If optIn has changed, force a new token to be sent
        if (mCurrentOptInStatus != actualOptInStatus) {
            mCurrentOptInStatus = actualOptInStatus;
            mTokenSentDate = null;
        }

        return mTokenSentDate == null && mCurrentToken != null;
    }

    /**
     * Replaces the token and its PushType without touching the sent state; isTokenNew then tells
     * whether the token changed.
     */
    public void setCurrentToken(String currentToken, PushType pType) {
        this.mCurrentToken = currentToken;
        this.mPushType = pType;
    }
}
