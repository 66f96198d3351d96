/*
 * Records analytics logs against a current session and manages that session's lifetime across
 * foreground and background transitions. Each logging method builds a Log for the current session
 * (creating one lazily), filters it by analytics opt-in and hands it to the database and the
 * background LogWorkerQueue. Going to the background persists the time and session id to
 * SharedPreferences and arms an alarm that closes the session later, and restorePreviousSession
 * reads that state back to resume or close the session. The same preferences file also keeps the
 * last displayed in-app campaign, so a campaign left on screen when the process died can be logged
 * as dismissed.
 */
package com.dorbevex.android.internal.logger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.text.TextUtils;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LogManager
{
    /**
     * Preference key whose value is a JSON object holding the displayed campaign identifier and
     * the local id of the session it was shown in.
     */
    public static final String KEY_IN_APP_DISPLAYED = "in_app_displayed";
    private static final String PREFERENCES = "com.norlenor.internal.logger.LogManager.preferences";
    private static final String KEY_CAMPAIGN_IDENTIFIER = "campaign_identifier";
    private static final String KEY_SESSION_IDENTIFIER = "session_identifier";
    private static final String KEY_CAMPAIGN_ID = "campaignId";
    private static final String KEY_TYPE = "type";
    private static final String KEY_ALERT_IDENTIFIER = "alertIdentifier";
    /**
     * Used both to validate and store logged locations and to fetch the last known location when a
     * session starts.
     */
    final FaLocationManager mFaLocationManager;

    /**
     * Null between a close and the next getSession or startNewSession call; getSession recreates
     * it on demand.
     */
    Session session = null;
    private final Context context;
    private final Database database;
    private final OptInAnalyticsState optInAnalyticsState;
    /**
     * Maximum time the app may be in background before the current session is
     * invalidated and a new one is created.
     */
    protected final int maxBackgroundTimeWithinSession;

    /**
     * Set when the app goes to the background and cleared on return to the foreground; saved to
     * preferences so restorePreviousSession can measure the background time after a restart.
     */
    private Long passedInBackgroundAtMillis = null;
    /**
     * Local id of the session that was current when the app went to the background, or null if
     * none was.
     */
    private Long passedInBackgroundLocalSessionId = null;
    // Whether the app is in the foreground.
    private boolean foreground;
    private final Ln logger = new Ln(this.getClass());
    private PendingIntent closeSessionPendingIntent;

    protected LogWorkerQueue mLogWorkerQueue;
    protected RequestWorkerQueue mRequestWorkerQueue;
    private String mUserId;
    /**
     * When true, each new session also requests the last known location and logs it if one is
     * delivered.
     */
    private final boolean mLastKnownLocationEnabled;

    public LogManager(Context context, final Database database,
                      OptInAnalyticsState optInAnalyticsState, int maxBackgroundTimeWithinSession,
                      FaLocationManager faLocationManager, CampaignTriggerManager campaignTriggerManager,
                      CampaignWorkerQueue campaignWorkerQueue,
                      GeofencingLocationRegister geofencingLocationRegister, RequestWorkerQueue mRequestWorkerQueue,
                      boolean lastKnownLocationEnabled)
    {
        this.context = context;
        this.database = database;
        this.optInAnalyticsState = optInAnalyticsState;
        this.mUserId = Configuration.getUserId();
        this.maxBackgroundTimeWithinSession = maxBackgroundTimeWithinSession;
        this.mFaLocationManager = faLocationManager;
        // The log queue receives this manager, so background processing can call back into it.
        mLogWorkerQueue = new LogWorkerQueue(faLocationManager, database, campaignTriggerManager, campaignWorkerQueue,
                optInAnalyticsState, geofencingLocationRegister, this, mRequestWorkerQueue);
        this.mRequestWorkerQueue = mRequestWorkerQueue;
        // Registers this manager with the request queue, which is shared with the log queue built
        // just above.
        mRequestWorkerQueue.setLogManager(this);
        this.mLastKnownLocationEnabled = lastKnownLocationEnabled;
    }

    /**
     * Call once at startup, before logging, so a session left open by a killed process is resumed
     * or closed.
     */
    public void restorePreviousSession()
    {
        loadState();
        if (this.passedInBackgroundLocalSessionId != null && this.passedInBackgroundAtMillis != null)
        {
            this.session = this.database.getSession(this.passedInBackgroundLocalSessionId);
            // Integer division floors to whole seconds; for example 90,500 ms in the background
            // gives 90 s, which closes the session when the maximum is 60.
            Long passedInBackgroundTimeInSeconds = (TimeUtils.getCurrentTimeMillis() - this.passedInBackgroundAtMillis) / 1000;
            if (passedInBackgroundTimeInSeconds <= this.maxBackgroundTimeWithinSession)
            {
                final String lastDisplayedCampaignId = getLastDisplayedCampaignId();
                if (lastDisplayedCampaignId != null)
                {
                    // If an in-app campaign was displayed but the task was killed
                    // we assume the current campaign was dismissed
                    logInAppDismissed(lastDisplayedCampaignId);
                }
            }
            else
            {
                // Passed too much time in background, ends the session
                closeSession();
            }
        }

        // Markers are cleared in both branches, so the same background period is never evaluated
        // twice.
        this.passedInBackgroundLocalSessionId = null;
        this.passedInBackgroundAtMillis = null;
        saveState();
        this.logger
                .d("Session loaded " + (this.session != null ? this.session.toString() : null));
    }

    /**
     * A stored value of 0, or a missing key, is read back as null, so a real timestamp or id of 0
     * would count as absent.
     */
    private void loadState()
    {
        final SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        this.passedInBackgroundAtMillis = preferences.getLong("passedInBackgroundAtMillis", 0);
        if (this.passedInBackgroundAtMillis == 0)
        {
            this.passedInBackgroundAtMillis = null;
        }
        this.passedInBackgroundLocalSessionId = preferences.getLong("passedInBackgroundLocalSessionId", 0);
        if (this.passedInBackgroundLocalSessionId == 0)
        {
            this.passedInBackgroundLocalSessionId = null;
        }

    }

    /**
     * Removes keys for null fields instead of writing 0, which matches how loadState reads
     * absence.
     */
    private void saveState()
    {
        final SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (this.passedInBackgroundAtMillis == null)
        {
            editor.remove("passedInBackgroundAtMillis");
        }
        else
        {
            editor.putLong("passedInBackgroundAtMillis", this.passedInBackgroundAtMillis);
        }
        if (this.passedInBackgroundLocalSessionId == null)
        {
            editor.remove("passedInBackgroundLocalSessionId");
        }
        else
        {
            editor.putLong("passedInBackgroundLocalSessionId", this.passedInBackgroundLocalSessionId);
        }
        editor.apply();
    }

    /**
     * Lazily starts a session, so every log call ends up attached to a session even right after
     * closeSession.
     */
    public synchronized Session getSession()
    {
        if (this.session == null)
        {
            startNewSession();
        }
        return this.session;
    }

    public synchronized boolean isForeground()
    {
        return this.foreground;
    }

    /**
     * Invalid logs return false. A valid log goes to the database only when analytics is opted in
     * and the log should be sent, or when it is the opt-out log itself. Otherwise isSaved stays
     * true and the log is still passed to background processing, just not stored.
     */
    boolean validateAndSave(Log log)
    {
        boolean isSaved = log.isValid();
        if (isSaved)
        {
            if ((optInAnalyticsState.getOptInAnalytics() && log.shouldBeSent()) || log.isUserOptedOut())
            {
                isSaved = this.database.save(log);
            }
            else
            {
                this.logger.d("The following log will not be sent to server :\n" + log.toString());
            }
            if (isSaved)
            {
                this.mLogWorkerQueue.processLogInBackground(log);
            }
        }
        return isSaved;
    }

    /**
     * The date-taking overload is used for the start-session and opt-out logs so they carry a
     * chosen timestamp; the other overloads stamp the current time.
     */
    private boolean log(Date date, Log.Type type, String name)
    {
        return this.validateAndSave(Log.create(this.getSession(), type, date, name, this.getUserId()));
    }

    private boolean log(Log.Type type, String name, JSONObject attrs)
    {
        return this.validateAndSave(Log.create(this.getSession(), type, new Date(), name, attrs, this.getUserId()));
    }

    private boolean log(Log.Type type, String name, Map attrs)
    {
        return this.validateAndSave(Log.create(this.getSession(), type, new Date(), name, attrs, this.getUserId()));
    }

    private boolean log(Log.Type type, String name, String attr)
    {
        return this.validateAndSave(Log.create(this.getSession(), type, new Date(), name, attr, this.getUserId()));
    }

    private boolean log(Log.Type type, String name)
    {
        return this.log(new Date(), type, name);
    }

    public boolean logLocation(Location location)
    {
        // A null location is not logged and returns false.
        if (location != null) {
            return logLocation(location.getLatitude(), location.getLongitude());
        }

        return false;
    }

    public boolean logLocation(double latitude, double longitude)
    {
        String locationLatitude = Double.toString(latitude);
        String locationLongitude = Double.toString(longitude);
        // Coordinates are sent as one "latitude,longitude" string, for example "48.85,2.35".
        String locationCoordinates = locationLatitude + "," + locationLongitude;
        Location location = mFaLocationManager.createLocation(latitude, longitude);

        // Short-circuit order: the log is written only for a valid location, and the location is
        // saved only if the log was accepted.
        return mFaLocationManager.isLocationValidFromNorleNorConditions(location)
                && log(Log.Type.AUTOMATIC, "FALogNameLocation", locationCoordinates)
                && mFaLocationManager.saveLocation(location);
    }

    public void forceNewSession()
    {
        this.closeSession();
        this.logger.d("Starting a new session");
        this.startNewSession();
    }

    public void startNewSessionWithOptIn()
    {
        this.startNewSession();
    }

    /**
     * The new session is queued for storage and a pending request is signalled before any log is
     * written for it.
     */
    private void startNewSession()
    {
        final Session newSession = new Session(this.maxBackgroundTimeWithinSession,
                this.optInAnalyticsState.getOptInAnalytics());

        this.logger.d("New current session : " + newSession);

        this.mLogWorkerQueue.addSessionInBackground(newSession);
        this.mRequestWorkerQueue.notifyPendingActionAdded(true);

        // Must be assigned before the start log below, since log() calls getSession(), which would
        // otherwise start another session.
        this.session = newSession;

        log(newSession.getStartDate(), Log.Type.SYSTEM, "FALogNameStartSession");
        if (mLastKnownLocationEnabled) {
            // The listener may run later, after the session has changed; the location is then
            // logged against whatever session is current.
            mFaLocationManager.getLastKnownLocationAsynchronously( new FaLocationManager.LastKnownLocationListener()
            {
                @Override
                public void onLocation(Location location)
                {
                    if (location != null)
                    {
                        logLocation(location.getLatitude(), location.getLongitude());
                    }
                }
            });
        }
    }

    public void closeSessionsWithOptOut()
    {
        final Date currentDate = new Date();

        // Logged before closing, so the opt-out log is attached to the session being ended;
        // validateAndSave stores it even when analytics is now off.
        this.log(currentDate, Log.Type.SYSTEM, "FALogNameUserOptedOut");
        this.closeSession();
    }

    /**
     * Cancels the pending alarm first so it cannot close the session that replaces this one.
     */
    public synchronized void closeSession()
    {
        this.logger.d("closing session");
        this.cancelEndSessionAlarm();
        this.mLogWorkerQueue.closeSessionsInBackground();
        this.session = null;
    }

    /**
     * Repeated calls with the same state do nothing, so transition logs and alarms are not
     * duplicated.
     */
    public void setSessionForeground(boolean foreground)
    {
        if (this.foreground == foreground)
        {
            return;
        }
        this.foreground = foreground;
        if (this.foreground)
        {
            // Refresh the notification settings authorization on each return to foreground
            Configuration.updateNotificationSettingsAuthorization();
            this.passedInBackgroundLocalSessionId = null;
            this.passedInBackgroundAtMillis = null;
            this.saveState();
            this.cancelEndSessionAlarm();
            this.mRequestWorkerQueue.loadCampaignsInBackground();

            // Checked before the foreground log below, because that log creates a session through
            // getSession.
            if (this.session == null)
            {
                // Counts an app launch when no session is running
                Configuration.incrementAppLaunchCount();
            }
            this.log(Log.Type.AUTOMATIC, "FALogNameEnterForeground");
        }
        else
        {
            // Logged while the session is still current, before its id is recorded for the
            // background check.
            this.log(Log.Type.AUTOMATIC, "FALogNameEnterBackground");
            this.passedInBackgroundAtMillis = TimeUtils.getCurrentTimeMillis();
            this.passedInBackgroundLocalSessionId = this.session != null
                    ? Long.valueOf(this.session.getLocalId()) : null;
            this.saveState();
            // The alarm closes the session if the app stays in the background longer than the
            // allowed time; returning to the foreground cancels it.
            this.setEndSessionAlarm(this.maxBackgroundTimeWithinSession);
        }
    }

    /**
     * Only acts while in the background, for work that runs without the UI. It opens a session if
     * none exists and arms the close alarm, so that session still ends on schedule.
     */
    public void startSessionIfNecessary()
    {
        if (this.foreground)
        {
            return;
        }
        // no session or session over
        if (this.session == null)
        {
            this.forceNewSession();
            this.setEndSessionAlarm(this.maxBackgroundTimeWithinSession);
        }
    }

    public synchronized String getUserId()
    {
        return this.mUserId;
    }

    /**
     * Empty strings are treated as null. The session is restarted only when an active session
     * switches between two different non-null ids; setting or clearing an id, or any change with
     * no session, just updates the field.
     */
    public synchronized void changeUserId(String userId)
    {
        String currentUserId = this.mUserId;
        if (TextUtils.isEmpty(userId))
            userId = null;
        if ((currentUserId == null || userId == null) || (userId.equals(currentUserId)) || (this.session == null))
            this.mUserId = userId;
        else
        {
            this.closeSession();
            final String finalUserId = userId;
            // The id change and new session are posted to the same queue as the close work started
            // above, instead of running on the caller's thread.
            this.mLogWorkerQueue.postRunnableOnQueue(new Runnable()
            {
                @Override
                public void run()
                {
                    setUserId(finalUserId);
                    startNewSession();
                }
            });
        }
    }

    /**
     * Does nothing if no user id is set; otherwise closes the session and posts the reset and a
     * new session to the log queue.
     */
    public synchronized void unsetUserId()
    {
        if (this.mUserId == null) return;
        this.closeSession();
        this.mLogWorkerQueue.postRunnableOnQueue(new Runnable()
        {
            @Override
            public void run()
            {
                setUserId(null);
                startNewSession();
            }
        });
    }

    private synchronized void setUserId(String userId)
    {
        this.mUserId = userId;
    }

    /**
     * sets an alarm that will create a broadcast intent after a given seconds
     * delay
     */
    private void setEndSessionAlarm(int delayInSeconds)
    {
        this.logger.d("Set an end session alarm with a delay of " + delayInSeconds + "s");
        final AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent broadcastIntent = this.getCloseSessionPendingIntent();

        // Trigger time is wall-clock based to match RTC_WAKEUP; for example a 60 s delay sets the
        // alarm 60,000 ms from now.
        final long triggerTimeMillis = TimeUtils.getCurrentTimeMillis() + delayInSeconds * 1000;
        if (alarmManager == null) return;

        alarmManager.set(
                AlarmManager.RTC_WAKEUP,
                triggerTimeMillis,
                broadcastIntent);
    }

    /**
     * removes the end session alarm if it was set
     */
    private void cancelEndSessionAlarm()
    {
        this.logger.d("Cancel any end session alarm");

        final AlarmManager alarmManager = (AlarmManager)this.context.getSystemService(Context.ALARM_SERVICE);

        final PendingIntent broadcastIntent = this.getCloseSessionPendingIntent();

        if (alarmManager == null) return;
        alarmManager.cancel(broadcastIntent);
    }

    private PendingIntent getCloseSessionPendingIntent()
    {
        // Created once and reused, so the alarm that was set can be cancelled
        if (this.closeSessionPendingIntent == null)
        {
            // FLAG_IMMUTABLE is added only on API 23 and later; FLAG_CANCEL_CURRENT replaces any
            // earlier intent with the same request code.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
                    : PendingIntent.FLAG_CANCEL_CURRENT;
            Intent broadcastIntent = FaSdkReceiver.getBroadcastIntent(this.context,
                    "com.dorbevex.android.session");
            this.closeSessionPendingIntent = PendingIntent.getBroadcast(this.context, 0,
                    broadcastIntent, flags);
        }
        return this.closeSessionPendingIntent;
    }

    public void saveDisplayedCampaign(String identifier)
    {
        persistLastDisplayedCampaign(identifier);
    }

    public void removeDisplayedCampaign()
    {
        persistLastDisplayedCampaign(null);
    }

    /**
     * Writes only while an opted-in session exists. The stored JSON pairs the campaign identifier
     * with the current session's local id. On failure the stored value is replaced with null.
     */
    private void persistLastDisplayedCampaign(String campaignIdentifier)
    {
        if (this.session == null || !this.session.isOptIn())
        {
            return;
        }

        final JSONObject json = new JSONObject();
        final SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = preferences.edit();

        try
        {
            // Passing null here removes the key from the JSON, so removeDisplayedCampaign stores
            // only the session id and later reads of the campaign id return null.
            json.put(KEY_CAMPAIGN_IDENTIFIER, campaignIdentifier);
            json.put(KEY_SESSION_IDENTIFIER, this.session.getLocalId());
            editor.putString(KEY_IN_APP_DISPLAYED, json.toString());
        }
        catch (JSONException | NullPointerException e)
        {
            editor.putString(KEY_IN_APP_DISPLAYED, null);
        }
        editor.apply();
    }

    /**
     * Keys are compared by reference, so only the two key constants are accepted; any other
     * argument returns null.
     */
    private String getLastDisplayedCampaignAttribute(String attributeKey)
    {
        if (attributeKey != KEY_CAMPAIGN_IDENTIFIER && attributeKey != KEY_SESSION_IDENTIFIER)
        {
            return null;
        }

        final SharedPreferences preferences = this.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        final String jsonString = preferences.getString(KEY_IN_APP_DISPLAYED, null);
        if (jsonString != null)
        {
            try
            {
                JSONObject json = new JSONObject(jsonString);
                // A missing attribute throws JSONException and yields null, for example the
                // campaign id after removeDisplayedCampaign.
                return json.getString(attributeKey);
            }
            catch (JSONException e)
            {
                return null;
            }
        }
        return null;
    }

    String getLastDisplayedCampaignId()
    {
        return getLastDisplayedCampaignAttribute(KEY_CAMPAIGN_IDENTIFIER);
    }

    /**
     * Returns -1 when nothing is stored; the stored number is read back as a string and then
     * parsed.
     */
    long getLastDisplayedCampaignSessionId()
    {
        String sessionIdString = getLastDisplayedCampaignAttribute(KEY_SESSION_IDENTIFIER);
        long sessionId = -1;
        if (null != sessionIdString)
        {
            sessionId = Long.valueOf(sessionIdString);
        }
        return sessionId;
    }

    public void logDidReceiveTheCampaign(Campaign campaign)
    {
        // A null campaign is ignored and not logged.
        if (campaign == null)
        {
            return;
        }
        this.log(Log.Type.AUTOMATIC, "FALogNameDidReceiveTheCampaign", campaign.getIdentifier());
    }

    public void logInAppTemplatesDownloaded()
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameInAppTemplatesDownloaded");
    }

    public void logInAppDisplayed(String identifier)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameInAppDisplayed", identifier);
    }

    public void logCampaignAction(Map<String, String> action)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameCampaignAction", action);
    }

    public void logCampaignError(String campaignId, String description)
    {
        final Map attributes = new HashMap();
        // A null campaign id is sent as the text "null" so the attribute is still present.
        attributes.put(KEY_CAMPAIGN_ID, campaignId == null ? "null" : campaignId);
        attributes.put("errorDescription", description);
        this.log(Log.Type.AUTOMATIC, "FALogNameCampaignError", attributes);
        this.logger.e("Error on campaign " + campaignId + " : " + description);
    }

    public void logInAppDismissed(String identifier)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameInAppDismissed", identifier);
    }

    /**
     * Logs an in-app dismissal carrying a single attribute.
     */
    public void logInAppDismissed(String triggerEventLabelParamName,
                                  String triggerEventLabelParamValue)
    {
        // The caller chooses both the attribute name and its value, unlike the one-argument
        // overload, which sends the identifier as a plain string attribute.
        Map<String, String> hashMap = new HashMap<>(1);
        hashMap.put(triggerEventLabelParamName, triggerEventLabelParamValue);
        this.log(Log.Type.AUTOMATIC, "FALogNameInAppDismissed", hashMap);
    }

    public void logEvaluationBoosterPosPressed(String identifier)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameInAppEvaluationPosPressed", identifier);
    }

    public void logEvaluationBoosterNegPressed(String identifier)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameInAppEvaluationNegPressed", identifier);
    }

    public void logPushOpened(String identifier)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", identifier);
    }

    public void logPushOpened(String key, String value)
    {
        // The first argument is stored under the campaign identifier key and the second under the
        // alert identifier key.
        Map<String, String> attrs = new HashMap<>(2);
        attrs.put(KEY_CAMPAIGN_IDENTIFIER, key);
        attrs.put(KEY_ALERT_IDENTIFIER, value);
        this.log(Log.Type.AUTOMATIC, "FALogNameApplicationOpenedFromPushMessage", attrs);
    }

    public void logEvaluationRatePressed(String identifier)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameInAppEvaluationRatePressed", identifier);
    }

    public void logCrash(JSONObject crashLog)
    {
        this.log(Log.Type.SYSTEM, "FALogNameCrash", crashLog);
    }

    public void logTriggerReached(String eventName)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameTriggersReached", eventName);
    }

    public void logUnlessConditionsReached(String campaignId)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameUnlessConditionsReached", campaignId);
    }

    public void logUserExitedArea(String geofenceId)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameUserExitedArea", geofenceId);
    }

    public void logUserEnteredArea(String geofenceId)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNameUserEnteredArea", geofenceId);
    }

    /**
     * Custom events pass through the same validation and opt-in filtering; the result is false
     * when the log is invalid or the database save fails.
     */
    public boolean logEvent(String name)
    {
        return this.log(Log.Type.CUSTOM, name);
    }

    public boolean logEvent(String name, String geoDomain)
    {
        return this.log(Log.Type.CUSTOM, name, geoDomain);
    }

    public boolean logEvent(String name, Map<String, String> attrs)
    {
        return this.log(Log.Type.CUSTOM, name, attrs);
    }

    public void logPushMessageReceived(String identifier)
    {
        this.log(Log.Type.AUTOMATIC, "FALogNamePushMessageReceived", identifier);
    }

    public boolean logError(String name)
    {
        return this.log(Log.Type.ERROR, name);
    }

    public boolean logError(String name, String description)
    {
        return this.log(Log.Type.ERROR, name, description);
    }

    public boolean logError(String name, Map<String, String> attrs)
    {
        return this.log(Log.Type.ERROR, name, attrs);
    }

    /**
     * Builds the log for the given session, not the current one, without validating or saving it;
     * it uses the current user id.
     */
    public Log createEndSessionLog(Session session, Date date)
    {
        return Log.create(session, Log.Type.SYSTEM, date, "FALogNameEndSession", this.getUserId());
    }

    /**
     * Like createEndSessionLog, only builds the dismissal log for the given session and date; the
     * caller decides whether to save it.
     */
    public Log createInAppDismissedLog(Session session, String campaignIdentifier, Date date)
    {
        return Log.create(session, Log.Type.AUTOMATIC, date, "FALogNameInAppDismissed",
                campaignIdentifier, this.getUserId());
    }
}
