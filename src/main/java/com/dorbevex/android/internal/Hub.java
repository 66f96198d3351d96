/*
 * Builds the SDK's components once, in its constructor, and hands them out through getters. The
 * constructor first fills the static Configuration and the three opt-in states. It then builds
 * storage, the foreground monitor, the inbox and campaign parts, request handling, logging and
 * push. Two links are closed afterwards by setters: RequestManager and CampaignWorkerQueue get the
 * LogManager, and the foreground monitor gets the PushManager. startSDK then does the work that
 * needs the whole graph, and foreground changes update the session.
 */
package com.dorbevex.android.internal;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.norlenor.NorleNor;
import com.norlenor.internal.OptInAnalyticsState;
import com.norlenor.internal.OptInHeapDumpState;
import com.norlenor.internal.OptInNotificationsState;
import com.dorbevex.android.internal.attribute.AttributeManager;
import com.dorbevex.android.internal.badge.BadgeManager;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.crash.HeapDumpManager;
import com.dorbevex.android.internal.fcm.TokenManager;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.push.PushManager;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.InstallationChecker;
import com.dorbevex.android.internal.utils.Ln;

/**
 * Owns the SDK's single instance of each part and wires them, in the order their constructors
 * require: the settings and opt-ins first, then storage, campaigns, requests, logs and push.
 */
public class Hub implements ForegroundStateMonitor.ForegroundStateListener {
    private static final Ln logger = new Ln(Hub.class);

    private final Context context;
    private final NorleNor.Configuration configuration;
    private final OptInNotificationsState optInNotificationsState;
    private final OptInAnalyticsState optInAnalyticsState;
    private final OptInHeapDumpState optInHeapDumpState;
    private final UrlManager urlManager;
    private final Database database;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final InboxManager inboxManager;
    private final CampaignTriggerManager campaignTriggerManager;
    private final GeofencingLocationRegister geofencingLocationRegister;
    private final CampaignWorkerQueue campaignWorkerQueue;
    private final RequestManager requestManager;
    private final TokenManager tokenManager;
    private final AttributeManager attributeManager;
    private final HeapDumpManager heapDumpManager;
    private final BadgeManager badgeManager;
    private final RequestWorkerQueue requestWorkerQueue;
    private final LogManager logManager;
    private final PushManager pushManager;

    public Hub(Context context, NorleNor.Configuration configuration) {
        this.context = context;
        this.configuration = configuration;

        // The static Configuration is filled first. Later steps store the notifications opt-in
        // into it and pass Configuration.INSTANCE to the campaign queue.
        Configuration.init(context, Configuration.getSettings(context));
        Configuration.setDorbeVexId(configuration.getApiKey());
        // Each opt-in state starts from its configured default. Only the notifications state is
        // also stored in Configuration.
        optInNotificationsState = new OptInNotificationsState(context, configuration.getOptInNotificationsDefault());
        optInAnalyticsState = new OptInAnalyticsState(context, configuration.getOptInAnalyticsDefault());
        optInHeapDumpState = new OptInHeapDumpState(context, configuration.getOptInHeapDumpDefault());
        Configuration.setOptInNotificationsState(optInNotificationsState);

        urlManager = new UrlManager(context, configuration.getEnvironmentProtocol(), configuration.getEnvironment(),
                configuration.getEnvironmentDomain(), configuration.hasEnvironmentSubdomain());
        database = new Database(context);
        // This Hub is registered as the monitor's listener and receives foregroundStateChanged.
        foregroundStateMonitor = ForegroundStateMonitor.choose(context, this);
        inboxManager = new InboxManager(database, configuration.getArchivePushMessages(), configuration.getArchiveInAppMessages());
        campaignTriggerManager = new CampaignTriggerManager(database);
        geofencingLocationRegister = new GeofencingLocationRegister(context, campaignTriggerManager, database);
        campaignWorkerQueue = new CampaignWorkerQueue(context, foregroundStateMonitor, inboxManager, new CancellableHandler(),
                database, geofencingLocationRegister);
        campaignWorkerQueue.setConfiguration(Configuration.INSTANCE);

        // RequestManager receives this Hub and gets LogManager only later. LogManager needs the
        // request queue, and the request queue in turn needs RequestManager.
        requestManager = new RequestManager(this);
        tokenManager = new TokenManager(context, requestManager);
        attributeManager = new AttributeManager(database);
        heapDumpManager = new HeapDumpManager(context, requestManager);
        badgeManager = new BadgeManager(context);
        // The request queue takes the storage, campaign, token, inbox, attribute, heap-dump and
        // geofencing parts, so it must be built after all of them.
        requestWorkerQueue = new RequestWorkerQueue(context, database, campaignWorkerQueue, urlManager, tokenManager,
                requestManager, inboxManager, attributeManager, optInHeapDumpState, heapDumpManager, geofencingLocationRegister);

        logManager = new LogManager(context, database, optInAnalyticsState, configuration.getMaxBackgroundTimeWithinSession(),
                new FaLocationManager(context), campaignTriggerManager, campaignWorkerQueue, geofencingLocationRegister,
                requestWorkerQueue, configuration.isLastKnownLocationEnabled());
        // Closes the cycle. LogManager needed the request queue, which needed RequestManager and
        // the campaign queue, so both can get LogManager only now.
        requestManager.setLogManager(logManager);
        campaignWorkerQueue.setLogManager(logManager);

        pushManager = new PushManager(context, logManager, inboxManager, database, badgeManager, configuration, requestWorkerQueue);
        // PushManager needs LogManager, so it is built last and then handed to the monitor built
        // earlier.
        foregroundStateMonitor.setPushManager(pushManager);
    }

    public void startSDK() {
        // Runs after construction, so each step works on fully wired parts. The token lookup comes
        // last and is given the request queue.
        createNotificationChannel();
        InAppTemplateManager.init(context);
        logManager.restorePreviousSession();
        foregroundStateMonitor.start();
        requestWorkerQueue.init();
        requestWorkerQueue.initInAppTemplateManager();
        tokenManager.retrieveCurrentToken(requestWorkerQueue);
    }

    private void createNotificationChannel() {
        // Notification channels exist from Android 8.0 (API 26), so older versions get none.
        // Creating a channel with an id that already exists updates its name rather than adding a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(PushManager.CHANNEL_ID,
                    configuration.getNotificationChannelName(context), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @Override
    public void foregroundStateChanged(boolean isForeground) {
        // The session learns of every change, but only a move to the foreground checks for a
        // campaign to show.
        logManager.setSessionForeground(isForeground);
        if (isForeground) {
            campaignWorkerQueue.shouldDisplayCampaign();
        }
    }

    public void setPauseCampaignDisplay(boolean paused) {
        // Unpausing asks the campaign queue at once whether to display a campaign, rather than
        // waiting for the next foreground change.
        Configuration.INSTANCE.setPauseCampaignDisplay(paused);
        if (!paused) {
            campaignWorkerQueue.shouldDisplayCampaign();
        }
    }

    public void setCountryCode(String countryCode) {
        Configuration.INSTANCE.setCountryCode(context, countryCode);
    }

    /**
     * After each authentication, in debug builds or when the validator is switched on.
     */
    public void printSDKValidatorMessageInConsoleLog() {
        // Logs the installation check report at info level.
        if (Configuration.isApplicationInDebug() || Configuration.shouldShowValidator()) {
            logger.i(InstallationChecker.getReport(context));
        }
    }

    public Activity getCurrentActivity() {
        return foregroundStateMonitor.getCurrentActivity();
    }

    public Context getContext() {
        return context;
    }

    public NorleNor.Configuration getNorleNorConfiguration() {
        return configuration;
    }

    public UrlManager getUrlManager() {
        return urlManager;
    }

    public OptInNotificationsState getOptInNotificationsState() {
        return optInNotificationsState;
    }

    public OptInAnalyticsState getOptInAnalyticsState() {
        return optInAnalyticsState;
    }

    public OptInHeapDumpState getOptInHeapDumpState() {
        return optInHeapDumpState;
    }

    public Database getDatabase() {
        return database;
    }

    public ForegroundStateMonitor getForegroundStateMonitor() {
        return foregroundStateMonitor;
    }

    public InboxManager getInboxManager() {
        return inboxManager;
    }

    public GeofencingLocationRegister getGeofencingLocationRegister() {
        return geofencingLocationRegister;
    }

    public CampaignWorkerQueue getCampaignWorkerQueue() {
        return campaignWorkerQueue;
    }

    public RequestWorkerQueue getRequestWorkerQueue() {
        return requestWorkerQueue;
    }

    public AttributeManager getAttributeManager() {
        return attributeManager;
    }

    public HeapDumpManager getHeapDumpManager() {
        return heapDumpManager;
    }

    public BadgeManager getBadgeManager() {
        return badgeManager;
    }

    public LogManager getLogManager() {
        return logManager;
    }

    public PushManager getPushManager() {
        return pushManager;
    }
}
