/*
 * Runs the SDK's network work on one background HandlerThread. Public methods post Action-coded
 * messages, and handleMessage runs them one at a time, but only after checking authentication and
 * Configuration.shouldRequest. The recurring path, executePendingActions, fetches pending
 * campaigns, session ids, a batch of logs, attributes, stored GDPR requests and the push token.
 * Whenever a step reports failure or leftover work, enablePendingAlarm posts that path again.
 * Shared state is the alarmSet flag, the cached authentication time, and a private
 * SharedPreferences file holding the last run time, the auth time and a flag marking an unfinished
 * campaign fetch.
 */
package com.dorbevex.android.internal.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norlenor.internal.OptInHeapDumpState;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.crash.HeapDumpManager;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.NetworkUtils;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.push.PushType;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class RequestWorkerQueue implements Handler.Callback {

    /**
     * Action of the broadcast sent by notifyInAppRequestFinished at the end of each loadCampaigns
     * call that got a list from the server.
     */
    public static final String CAMPAIGN_REQUEST_FINISHED_ACTION = "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUEST_FINISHED";

    private static final Ln logger = new Ln(RequestWorkerQueue.class);

    private static final String PREFS_NAME = "dorbevex_pending";
    /**
     * Set to true before a campaign fetch and cleared only once the server returns a list, so a
     * failed or interrupted fetch is redone by loadPendingCampaigns on a later run.
     */
    private static final String PREFS_LOAD_CAMPAIGNS_REQUESTED = "com.dorbevex.prefs.LOAD_CAMPAIGNS_REQUESTED";
    /**
     * Start time of the last executePendingActions run; enablePendingAlarm measures the next retry
     * delay from this value.
     */
    private static final String PREFS_LAST_PENDING_EXECUTION_TIME = "com.dorbevex.prefs.PREFS_LAST_PENDING_EXECUTION_TIME";
    private static final String PREFS_TIMESTAMP_AUTH_REQUEST = "com.dorbevex.prefs.auth.timestamp";
    private static final int EXECUTE_PENDING_INTERVAL = 10 * 1000; // 10 seconds in ms
    private static final String EXTRA_CAMPAIGN = "com.dorbevex.android.internal.object.campaigns";
    private static final String EXTRA_GDPR_DATA = "com.norlenor.gdpr.data.request";

    /**
     * Authentication is redone before handling a message once 14,400,000 ms have passed since the
     * stored success time.
     */
    private static final int TIMEOUT_AUTH_REQUEST = 4 * 60 * 60 * 1000; // 4 hours

    /**
     * Per-request caps on a log upload, applied together in prepareForSending.
     */
    private static final int MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST = 100;
    private static final int MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST = 65000;

    private final Context mContext;
    private final UrlManager mUrlManager;
    private final Database mDatabase;
    private final CampaignWorkerQueue mCampaignWorkerQueue;
    private final SharedPreferences prefs;
    private final TokenManager mTokenManager;
    private final RequestManager mRequestManager;
    private final InboxManager mInboxManager;
    private final AttributeManager mAttributeManager;
    private final HeapDumpManager mHeapDumpManager;
    private final OptInHeapDumpState mOptInHeapDumpState;
    private final GeofencingLocationRegister mGeofencingLocationRegister;

    private final Handler mHandler;

    /**
     * True while a retry EXECUTE_PENDING_ACTIONS message from enablePendingAlarm is queued, so
     * repeated failures add only one retry. All readers and writers run on the handler thread.
     */
    private boolean alarmSet;
    /**
     * Time of the last successful authentication, read from prefs with 0 when absent, so the first
     * handled message always triggers authentication.
     */
    private Long timeStampAuthentication;
    /**
     * Optional; while it is null, loadCampaigns stores received campaigns without logging their
     * receipt.
     */
    private LogManager mLogManager;

    public RequestWorkerQueue(Context context,
                              Database database,
                              CampaignWorkerQueue campaignWorkerQueue,
                              UrlManager urlManager,
                              TokenManager tokenManager,
                              RequestManager requestManager,
                              InboxManager inboxManager,
                              AttributeManager attributeManager,
                              OptInHeapDumpState optInHeapDumpState,
                              HeapDumpManager heapDumpManager,
                              GeofencingLocationRegister geofencingLocationRegister) {
        // Every message is handled in posting order on this one thread, so the steps below never
        // run at the same time as each other.
        HandlerThread handlerThread = new HandlerThread(getClass().getCanonicalName() + "Thread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper(), this);
        mContext = context;
        mDatabase = database;
        mCampaignWorkerQueue = campaignWorkerQueue;
        mUrlManager = urlManager;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        mTokenManager = tokenManager;
        mRequestManager = requestManager;
        mInboxManager = inboxManager;
        mAttributeManager = attributeManager;
        mOptInHeapDumpState = optInHeapDumpState;
        mHeapDumpManager = heapDumpManager;
        mGeofencingLocationRegister = geofencingLocationRegister;
        timeStampAuthentication = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(PREFS_TIMESTAMP_AUTH_REQUEST, 0L);

        // setting reference of RequestWorkerQueue to AttributeManager
        mAttributeManager.setRequestWorkerQueue(this);
    }

    public void setLogManager(LogManager logManager) {
        mLogManager = logManager;
    }

    public void init() {
        // The first run of pending actions happens 3000 ms after init. INIT_SDK has no branch in
        // the main dispatch and is handled after it in handleMessage.
        mHandler.sendEmptyMessageDelayed(Action.INIT_SDK.ordinal(), 3000L);
    }

    public void notifyPendingActionAdded(boolean shouldExecutePendingActionsNow) {
        final Message message = Message.obtain(mHandler, Action.PENDING_ADDED.ordinal());
        // Read back as a Boolean in handleMessage: true runs pending actions right away, false
        // only arms the retry alarm.
        message.obj = shouldExecutePendingActionsNow;
        mHandler.sendMessage(message);
    }

    public void executePendingActionsInBackground() {
        // Remove any previously added 'execute pending actions' order to avoid multiple calls (ie. the previous one will be useless)
        mHandler.removeMessages(Action.EXECUTE_PENDING_ACTIONS.ordinal());
        mHandler.sendEmptyMessage(Action.EXECUTE_PENDING_ACTIONS.ordinal());
    }

    public void loadCampaignsInBackground() {
        Message message = Message.obtain(mHandler, Action.LOAD_CAMPAIGNS.ordinal());
        mHandler.sendMessage(message);
    }

    public void loadCampaignInBackground(InAppTemplateCampaign campaign) {
        Message message = Message.obtain(mHandler, Action.LOAD_CAMPAIGN.ordinal());
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_CAMPAIGN, campaign);
        message.setData(b);
        mHandler.sendMessage(message);
    }

    public void requestGDPRDataInBackground(GDPR gdpr) {
        // Stored before it is queued, so a message dropped or failed leaves it for
        // pendingGDPRrequest to retry.
        mDatabase.insertGDPRrequest(gdpr);
        Message message = Message.obtain(mHandler, Action.REQUEST_GDPR_DATA.ordinal());
        Bundle b = new Bundle();
        b.putParcelable(EXTRA_GDPR_DATA, gdpr);
        message.setData(b);
        mHandler.sendMessage(message);
    }

    public void registerPushTokenInBackground(String token, PushType type) {
        Message message = Message.obtain(mHandler, Action.REGISTER_PUSH_TOKEN.ordinal());
        // The token is stored on the calling thread before the message is queued, so the handler
        // sends whatever token is current when the message runs.
        mTokenManager.setCurrentToken(token, type);
        mHandler.sendMessage(message);
    }

    public void authenticateAppInBackground() {
        Message message = Message.obtain(mHandler, Action.AUTHENTICATE_APP.ordinal());
        mHandler.sendMessage(message);
    }

    public void uploadHeapDumpIfNeededInBackground() {
        mHandler.sendEmptyMessage(Action.HEAP_DUMP.ordinal());
    }

    /**
     * Used to init {@link InAppTemplateManager} on the worker queue
     */
    public void initInAppTemplateManager() {
        mHandler.sendEmptyMessage(Action.INIT_INAPP_TEMPLATE_MANAGER.ordinal());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // When authentication is due and fails, or requests are disabled, the message is consumed
        // and dropped without arming the retry alarm. A retry alarm that comes due has fired even
        // when it is dropped, so a later failure can arm a new one.
        if (Action.EXECUTE_PENDING_ACTIONS.ordinal() == msg.what) {
            alarmSet = false;
        }
        if (!isAuthorizationRefreshed()) {
            return true;
        }

        if (!Configuration.shouldRequest()) {
            return true;
        }

        final int what = msg.what;
        final Bundle data = msg.getData();
        boolean success;

        if (Action.HEAP_DUMP.ordinal() == what) {
            // The dump is uploaded only when the user opted in; in both cases the message counts
            // as a success.
            if (mOptInHeapDumpState.getOptInHeapDump()) {
                mHeapDumpManager.uploadHeapDumpIfNeeded();
            }
            success = true;
        } else if (Action.PENDING_ADDED.ordinal() == what) {
            // Only notifyPendingActionAdded posts this code, and it always sets obj to a Boolean.
            final boolean immediately = (Boolean) msg.obj;
            pendingAdded(immediately);
            success = true;
        } else if (Action.EXECUTE_PENDING_ACTIONS.ordinal() == what) {
            executePendingActions();
            success = true;
        } else if (Action.LOAD_CAMPAIGNS.ordinal() == what) {
            success = loadCampaigns(true);
        } else if (Action.LOAD_CAMPAIGN.ordinal() == what) {
            if (data != null) {
                InAppTemplateCampaign campaign = data.getParcelable(EXTRA_CAMPAIGN);
                if (campaign != null) {
                    // Downloads the template of this one campaign. The campaign is redisplayed
                    // only when the download succeeded; a failure is logged and is not retried
                    // through the alarm.
                    final boolean isDownloaded = mRequestManager.downloadInAppTemplates(Arrays.asList(campaign), false);
                    if (isDownloaded) {
                        campaign.redisplayCampaign(mContext);
                    } else {
                        logger.d("Could not load in-app template for campaign " + campaign.getIdentifier());
                    }
                }
            }
            success = true;
        } else if (Action.REQUEST_GDPR_DATA.ordinal() == what) {
            if (data != null) {
                GDPR gdpr = data.getParcelable(EXTRA_GDPR_DATA);
                if (gdpr != null) {
                    // On success the stored copy is deleted. On failure it stays in the database
                    // and the alarm is armed, so pendingGDPRrequest resends it.
                    success = sendGDPRRequest(gdpr);
                } else {
                    success = true;
                }
            } else {
                success = true;
            }
        } else if ((Action.REGISTER_PUSH_TOKEN.ordinal() == what) && (data != null)) {
            // An unchanged token has nothing to send, which counts as done.
            success = sendTokenToServer();
        } else if (Action.AUTHENTICATE_APP.ordinal() == what) {
            success = authenticateApp();
        } else if (Action.INIT_INAPP_TEMPLATE_MANAGER.ordinal() == what) {
            InAppTemplateManager.init(mContext);
            success = true;
        } else {
            success = true;
        }

        if (!success) {
            enablePendingAlarm();
        }

        // INIT_SDK reaches this point through the final else above, with success set to true, so
        // pending actions run once the auth and request checks have passed.
        if (Action.INIT_SDK.ordinal() == what) {
            executePendingActions();
        }

        if (success) {
            // Records the time of every message that completed, including those that had nothing
            // to do.
            Configuration.saveLastTimeDelay(TimeUtils.getCurrentTimeMillis());
        }

        return true;
    }

    private void pendingAdded(boolean executePendingActionsNow) {
        // Without connectivity nothing is scheduled, and the added action waits for a later
        // trigger.
        if (isConnectivityAvailable()) {
            if (executePendingActionsNow) {
                // Drops any queued retry so it does not fire right after this run.
                cancelExecutePendingActionsAlarm();
                executePendingActions();
            } else {
                enablePendingAlarm();
            }
        }
    }

    private void executePendingActions() {
        logger.d("executePendingActions()");
        alarmSet = false;
        // The time is stamped before the connectivity check, so even a run that stops for lack of
        // network restarts the 10 s spacing used by enablePendingAlarm.
        prefs.edit().putLong(PREFS_LAST_PENDING_EXECUTION_TIME, TimeUtils.getCurrentTimeMillis()).apply();

        if (!isConnectivityAvailable()) {
            logger.d("Cannot execute pending actions, no connectivity");
            return;
        }

        // The non-short-circuit | runs all six steps on every pass, even after one fails. One
        // retry alarm is armed if any of them returned false.
        if (!loadPendingCampaigns() | !loadSessionIds() | !sendSomePendingLogs() | !uploadAttribute() | !pendingGDPRrequest() | !sendTokenToServerIfNeeded()) {
            enablePendingAlarm();
        }
    }

    private boolean sendTokenToServer() {
        // No request is made when the token is not new. Otherwise the send result decides whether
        // handleMessage arms the retry alarm.
        if (!mTokenManager.isTokenNew()) {
            return true;
        }
        return mTokenManager.sendTokenRequest();
    }

    private boolean sendTokenToServerIfNeeded() {
        // The periodic variant: sends only when the token manager reports that a request is due,
        // whatever isTokenNew says.
        if (mTokenManager.isTokenRequestNeeded()) {
            return mTokenManager.sendTokenRequest();
        }
        return true;
    }

    private boolean sendGDPRRequest(GDPR gdpr) {
        boolean isSent = mRequestManager.GDPRData(gdpr);
        if (isSent) {
            mDatabase.deleteGDPRrequest(gdpr);
        }
        return isSent;
    }

    private boolean pendingGDPRrequest() {
        List<GDPR> list = mDatabase.getGDPRrequest();
        // Every stored request is tried, even after one fails. The result is false if any of them
        // failed, and an empty list counts as done.
        if (list.size() > 0) {
            boolean isSent = true;
            for (GDPR gdpr : list) {
                if (!sendGDPRRequest(gdpr)) {
                    isSent = false;
                }
            }
            return isSent;
        }
        return true;
    }

    private boolean authenticateApp() {
        // The protocol is refreshed before the auth call. The timestamp is stored only on success,
        // so after a failure the old time stays and the next message tries again.
        mUrlManager.refreshSdkProtocol();
        boolean isAuthenticated = mRequestManager.callAuth();
        if (isAuthenticated) {
            setTimeStampAuthentication(TimeUtils.getCurrentTimeMillis());
        }
        return isAuthenticated;
    }

    private void savePreferences() {
        mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(PREFS_TIMESTAMP_AUTH_REQUEST, timeStampAuthentication).apply();
    }

    private void setTimeStampAuthentication(Long timeStampAuthentication) {
        this.timeStampAuthentication = timeStampAuthentication;
        savePreferences();
    }

    private boolean isAuthorizationRefreshed() {
        // Example: with the stored time at 1,000,000 and now at 15,400,000, the delay is
        // 14,400,000, which reaches the timeout and forces authentication.
        long timeDelay = TimeUtils.getCurrentTimeMillis() - timeStampAuthentication;
        boolean isAuthenticationTimeout = timeDelay >= TIMEOUT_AUTH_REQUEST;
        boolean isApiKeyChanged = Configuration.isApiKeyChanged();
        boolean needAuthorization = isAuthenticationTimeout || isApiKeyChanged;
        if (needAuthorization) {
            Configuration.setShouldAuthenticate(true);
            if (isApiKeyChanged) {
                Configuration.resetApiKeyChanged();
            }
            // The result decides whether handleMessage goes on; a failed refresh drops the current
            // message.
            return authenticateApp();
        }
        return true;
    }

    private boolean loadSessionIds() {
        boolean allLoaded = true;

        // Covers sessions still lacking a server id. Each id is saved as soon as it arrives, so a
        // later failure in the loop does not lose earlier ones.
        List<Session> sessions = mDatabase.getOptInSessionsWithoutSessionId();
        for (Session session : sessions) {
            boolean isLoaded = getNewSessionId(session);
            if (isLoaded) {
                mDatabase.saveSessionId(session);
            } else {
                allLoaded = false;
            }
        }

        return allLoaded;
    }

    private boolean getNewSessionId(Session session) {
        return mRequestManager.getSessionId(session);
    }

    private boolean loadPendingCampaigns() {
        boolean isPending = prefs.getBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false);
        // Fetches again only when a previous fetch left the flag set. It passes false, so this
        // path does not notify CampaignWorkerQueue.
        return !isPending || loadCampaigns(false);
    }

    private boolean loadCampaigns(boolean shouldNotifyCampaignsUpdated) {
        // While campaigns are disabled, the call counts as done and the pending flag is not
        // touched.
        if (!Configuration.isCampaignEnabled()) {
            return true;
        }

        prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, true).apply();
        List<Campaign> campaignList = mRequestManager.getCampaigns();
        // A null list means the request failed. An empty list counts as success, and the steps
        // below then delete every local campaign.
        if (campaignList == null) {
            return false;
        }

        prefs.edit().putBoolean(PREFS_LOAD_CAMPAIGNS_REQUESTED, false).apply();

        if (campaignList.isEmpty()) {
            logger.d("No remote campaigns ongoing.");
        }

        /**
         * 1/ Listing local campaigns
         * 2/ Excluding remote campaigns from local campaigns list
         * 3/ Removing local campaigns remaining in local list (Campaigns that are no longer found on the server)
         * 4/ Adding remote campaigns to local list
         */
        // Checking which local campaigns no longer exist
        Map<String, Campaign> localCampaigns = mDatabase.getAllCampaigns();

        // Exclude each remote campaign from the local list
        if (!localCampaigns.isEmpty()) {
            for (Campaign remoteCampaign : campaignList) {
                localCampaigns.remove(remoteCampaign.getIdentifier());
            }
        }

        // Delete campaigns remaining in local list (those that no longer exist on the server)
        for (Campaign campaign : localCampaigns.values()) {
            campaign.delete(mDatabase);
        }

        // add the new campaigns
        for (Campaign campaign : campaignList) {
            try {
                long returnValue = mDatabase.insertCampaign(campaign, mInboxManager);
                // A negative return and a constraint exception are both treated as an already
                // stored campaign, and neither logs a receipt.
                if (returnValue >= 0) {
                    if (mLogManager != null) {
                        mLogManager.logDidReceiveTheCampaign(campaign);
                    }
                } else {
                    logger.d("Campaign already exists in db : " + campaign.getIdentifier());
                }
            } catch (SQLiteConstraintException exception) {
                logger.d("Campaign already exists in db : " + campaign.getIdentifier());
            }
        }

        // Runs after the inserts because it reads the template campaigns back from the database.
        downloadInAppTemplates();

        if (shouldNotifyCampaignsUpdated) {
            logger.d("notify campaigns updated");
            mCampaignWorkerQueue.notifyCampaignsUpdated();
        }

        // Geofences are registered again after the local campaign set has changed.
        mGeofencingLocationRegister.register();

        notifyInAppRequestFinished();

        return true;
    }

    /**
     * This method is called after loadCampaigns.
     * Campaigns are now loaded in db. This method identifies inApp template campaigns not ready for display
     * and downloads their data for displaying it later.
     */
    private void downloadInAppTemplates() {
        // The manager is initialised before isReadyForDisplay is called on it. The download result
        // is not checked, so template failures never make loadCampaigns return false.
        InAppTemplateManager.init(mContext);
        List<InAppTemplateCampaign> campaignList = mDatabase.loadInAppTemplateCampaigns();
        logger.d("Loaded " + campaignList.size() + " InApp template campaigns");
        List<InAppTemplateCampaign> templatesToDownload = new ArrayList<>();
        for (InAppTemplateCampaign campaign : campaignList) {
            boolean isReadyForDisplay = InAppTemplateManager.isReadyForDisplay(campaign);
            if (!isReadyForDisplay) {
                templatesToDownload.add(campaign);
            }
        }
        mRequestManager.downloadInAppTemplates(templatesToDownload, true);
    }

    private boolean sendSomePendingLogs() {
        List<Session> sessionsToSend = new ArrayList<>();
        // Each session placed in sessionsToSend now carries only its chosen batch as its logs
        // list.
        boolean shouldBeFinished = prepareForSending(mDatabase.getOptInSessions(), sessionsToSend);

        boolean isSent = mRequestManager.sendLogsToServer(sessionsToSend);
        if (!isSent) {
            return false;
        }

        // Marks only the logs of this batch, and only after the server accepted them.
        for (Session session : sessionsToSend) {
            for (Log log : session.getNotSentLogs()) {
                mDatabase.markLogSent(log);
            }
        }

        deleteAllSentAndClosedSessions();

        // False when logs were left behind, so executePendingActions arms another run about 10 s
        // later.
        return shouldBeFinished;
    }

    private boolean uploadAttribute() {
        List<FAAttribute> attributes;
        attributes = mDatabase.getAttributes();

        if (attributes == null || attributes.size() == 0) {
            logger.d("No attributes to upload, skipping");
            return true;
        }

        boolean isUploaded;
        // Below 449 attributes, one upload and delete is enough. Otherwise whatever remains is
        // uploaded again and again until the table is empty, and the first failed upload returns
        // false.
        if (attributes.size() < 449) {
            isUploaded = mRequestManager.upload(attributes, mAttributeManager.getSor());
            if (isUploaded) {
                mDatabase.deleteAttributes(attributes);
            }
        } else {
            do {
                isUploaded = mRequestManager.upload(attributes, mAttributeManager.getSor());
                if (isUploaded) {
                    mDatabase.deleteAttributes(attributes);
                    attributes = mDatabase.getAttributes();
                } else {
                    return false;
                }
            } while (!attributes.isEmpty());
            // A final read of the table decides the result of the batched path.
            attributes = mDatabase.getAttributes();
            isUploaded = attributes.isEmpty();
        }
        return isUploaded;
    }

    /**
     * Fills outputSessionsToSend with at most 100 logs in total and about 65,000 bytes, and
     * returns false if any unsent log, or a session still waiting for its id, was left behind.
     */
    private boolean prepareForSending(List<Session> sessions, List<Session> outputSessionsToSend) {
        int remainingLogsCount = MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST;
        boolean hasInsertedLog = false;
        boolean shouldBeFinished = true;
        for (Session session : sessions) {
            // With a valid key, a session that has no id yet (stored after loadSessionIds, or its
            // request failed) keeps its logs for a later run, which loads the id first.
            if (session.getSessionId() == null && Configuration.isApiKeyOk()) {
                shouldBeFinished = false;
                continue;
            }
            // Byte size of the sessions already chosen, taken once per session. The per-log check
            // adds the current session's growing size to it.
            int currentByteSize = mRequestManager.getSessionsByteSize(outputSessionsToSend);

            // Adding 1 to queryLimit (with "+ 1") to check if there are other non sent logs remaining on this session as we can send only MAX_NB_OF_LOGS_TO_SEND_ON_EACH_REQUEST at a time
            List<Log> logsToSend = mDatabase.getNotSentLogsForSession(session.getLocalId(), remainingLogsCount + 1);
            if (logsToSend.size() > remainingLogsCount) {
                logsToSend.remove(logsToSend.size() - 1);
                shouldBeFinished = false;
            }

            List<Log> logsToSendForSession = new ArrayList<>();
            // The session's logs list is the one filled below, so getSessionByteSize(session)
            // grows with each log added.
            session.setLogs(logsToSendForSession);
            boolean isFull = false;
            for (Log log : logsToSend) {
                int sessionByteSize = mRequestManager.getSessionByteSize(session);
                // hasInsertedLog lets the first log through even when it alone passes the byte
                // cap. Example: after one session takes 100 logs, remaining is 0, the next
                // session's query fetches 1 log, this check hits, and the result becomes false.
                if ((remainingLogsCount <= 0 || currentByteSize + sessionByteSize > MAX_NB_OF_BYTES_TO_SEND_ON_EACH_REQUEST) && hasInsertedLog) {
                    isFull = true;
                    shouldBeFinished = false;
                    break;
                }

                logsToSendForSession.add(log);
                remainingLogsCount--;
                hasInsertedLog = true;
            }
            // Sessions that got no logs in this batch are left out of the request.
            if (!logsToSendForSession.isEmpty()) {
                outputSessionsToSend.add(session);
            }
            if (isFull) {
                break;
            }
        }
        logger.d("Found sessions to send : " + outputSessionsToSend);
        return shouldBeFinished;
    }

    private void deleteAllSentAndClosedSessions() {
        // Deleting all sent and closed sessions
        for (Session session : mDatabase.getOptInSessions()) {
            if (session.isClosed()) {
                List<Log> allLogsForTheSession = mDatabase.getLogsForSession(session.getLocalId());
                session.setLogs(allLogsForTheSession);
                // A session is deleted only when it is closed, has no unsent logs and has at least
                // one log. A closed session with no logs at all is kept.
                if (session.getNotSentLogs().size() == 0 && session.getLogs().size() > 0) {
                    mDatabase.deleteSessionAndLogs(session);
                    logger.d("Deleted session and logs : " + session);
                }
            }
        }
    }

    private boolean isConnectivityAvailable() {
        return NetworkUtils.isActiveNetworkAvailable(mContext);
    }

    private void enablePendingAlarm() {
        if (!alarmSet) {
            alarmSet = true;
            long lastExecutionTime = prefs.getLong(PREFS_LAST_PENDING_EXECUTION_TIME, 0);
            // Example: last run at 1,000,000 and now 1,004,000 gives 6,000 ms. Now at 1,012,000
            // gives -2,000, which setExecutePendingActionsAlarm raises to 0.
            int timeUntilNextExecution = (lastExecutionTime == 0) ? 0 : (int) ((lastExecutionTime + EXECUTE_PENDING_INTERVAL) - TimeUtils.getCurrentTimeMillis());
            setExecutePendingActionsAlarm(timeUntilNextExecution);
        }
    }

    private void setExecutePendingActionsAlarm(int delayInMs) {
        // Avoid negative values
        if (delayInMs < 0) {
            delayInMs = 0;
        }

        logger.d("Set an 'execute pending actions' alarm with a delay of " + delayInMs + "ms");

        // Posted to this class's own handler; handleMessage clears alarmSet when the message
        // arrives.
        mHandler.sendEmptyMessageDelayed(Action.EXECUTE_PENDING_ACTIONS.ordinal(), delayInMs);
    }

    public void cancelExecutePendingActionsAlarm() {
        logger.d("Cancel any 'execute pending actions' alarm");
        // Removes every queued EXECUTE_PENDING_ACTIONS message, including one posted by
        // executePendingActionsInBackground.
        mHandler.removeMessages(Action.EXECUTE_PENDING_ACTIONS.ordinal());
    }

    private void notifyInAppRequestFinished() {
        mContext.sendBroadcast(new Intent(CAMPAIGN_REQUEST_FINISHED_ACTION));
        logger.d("notifyInAppRequestFinished");
    }

    /**
     * The ordinals serve as Message.what codes for this handler, and handleMessage compares
     * against them directly.
     */
    enum Action {
        PENDING_ADDED,
        EXECUTE_PENDING_ACTIONS,
        LOAD_CAMPAIGNS,
        LOAD_CAMPAIGN,
        REGISTER_PUSH_TOKEN,
        HEAP_DUMP,
        INIT_SDK,
        REQUEST_GDPR_DATA,
        INIT_INAPP_TEMPLATE_MANAGER,
        AUTHENTICATE_APP
    }
}
