/*
 * Queues campaign ids and shows campaigns one at a time, doing the display work on a private
 * handler thread. Ids enter through the add methods, and shouldDisplayCampaign takes the head of
 * the queue when the app state allows it. It then posts a DISPLAY_CAMPAIGN message, and
 * handleMessage runs displayCampaign on the worker thread. That call loads the campaign, saves its
 * follow message to the inbox, and schedules the display after the campaign's delay, through the
 * cancellable handler or, for local notifications, an AlarmManager broadcast. Each delayed task
 * re-reads the campaign before launching an activity and then updates its viewed or triggered
 * state. The display queue is guarded by its own monitor, and pendingIntents remembers local
 * notifications whose alarm is already set.
 */
package com.dorbevex.android.internal.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.campaign.CancellableHandler;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.lifecycle.foreground.ForegroundStateMonitor;
import com.dorbevex.android.internal.listener.FaSdkReceiver;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.object.campaigns.LocalNotificationCampaign;
import com.dorbevex.android.internal.storage.Database;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.TimeUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public class CampaignWorkerQueue implements Handler.Callback {
    private static final Ln logger = new Ln(CampaignWorkerQueue.class);
    /**
     * This class only reads the flag: while it is true, shouldDisplayCampaign holds back every
     * campaign that is not a local notification.
     */
    public final AtomicBoolean isDisplayingCampaign = new AtomicBoolean();
    public static final String EXTRA_CAMPAIGN_OBJECT = "com.dorbevex.internal.CAMPAIGN_OBJECT";
    public static final String EXTRA_CAMPAIGN_ID = "com.dorbevex.internal.CAMPAIGN_ID";
    public static final String EXTRA_IS_LOCAL_NOTIFICATION = "com.dorbevex.internal.IS_LOCAL_NOTIFICATION";
    /**
     * Copied into a Configuration only by setConfiguration. The pause check in
     * shouldDisplayCampaign reads Configuration.isCampaignPaused() instead.
     */
    public static boolean campaignPaused = false;
    /**
     * FIFO of campaign ids. The add methods skip an id that is already queued, so each id appears
     * at most once.
     */
    private final Queue<String> mDisplayQueue = new LinkedList<>();
    private final Handler mHandler;
    /**
     * Keyed by campaign id. An entry means a local-notification alarm is scheduled, so
     * retrieveCampaign skips that campaign and cancelCampaignDisplay can cancel its alarm.
     */
    private final Map<String, PendingIntent> pendingIntents = new HashMap<>();
    private final CancellableHandler campaignHandler;
    private final Database database;
    private final Context context;
    private final ForegroundStateMonitor foregroundStateMonitor;
    private final InboxManager mInboxManager;
    private LogManager mLogManager;
    private GeofencingLocationRegister mGeofencingLocationRegister;


    public CampaignWorkerQueue(
            Context context, ForegroundStateMonitor foregroundStateMonitor,
            InboxManager inboxManager,
            CancellableHandler campaignHandler,
            Database database, GeofencingLocationRegister setGeofencingLocationRegister) {
        this.mGeofencingLocationRegister = setGeofencingLocationRegister;
        this.foregroundStateMonitor = foregroundStateMonitor;
        this.mInboxManager = inboxManager;
        this.campaignHandler = campaignHandler;
        this.database = database;
        this.context = context;

        // Started here, so the handler can take messages as soon as the constructor returns.
        HandlerThread mHandlerThread = new HandlerThread(getClass().getCanonicalName() + "Thread");
        mHandlerThread.start();
        // Messages run one after another on that thread, so displayCampaign never runs twice at
        // once.
        mHandler = new Handler(mHandlerThread.getLooper(), this);
    }

    public void setConfiguration(Configuration configuration) {
        configuration.setPauseCampaignDisplay(campaignPaused);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Message codes are the ordinals of Action. Both the senders and this check live in this
        // class, so they stay consistent if the enum is reordered.
        int action = msg.what;
        Bundle bundle = msg.getData();

        logger.d("handleMessage:\n" + msg);

        if (Action.DISPLAY_CAMPAIGN.ordinal() == action) {
            if (bundle != null) {
                String identifier = bundle.getString(EXTRA_CAMPAIGN_ID);
                displayCampaign(identifier);
            }
        } else if (Action.CAMPAIGNS_UPDATED.ordinal() == action) {
            shouldDisplayCampaign();
        }
        // Returning true tells the Handler that the message was consumed.
        return true;

    }

    /**
     * Can be called from any thread. Local notifications skip the foreground, pause and
     * already-displaying checks, because they are delivered by an alarm rather than drawn on
     * screen.
     */
    public void shouldDisplayCampaign() {
        String campaignId;

        synchronized (mDisplayQueue) {
            String topCampaignId = mDisplayQueue.peek();
            logger.d("shouldDisplayCampaign() : campaignId = " + topCampaignId);


            // With an empty queue, or an id that is no longer in the database, the type stays
            // non-local, so the in-app checks apply.
            boolean isLocalNotification = false;
            if (topCampaignId != null) {
                Campaign topCampaign = database.getCampaign(topCampaignId);
                if (topCampaign != null) {
                    isLocalNotification = topCampaign.getCampaignType().equals(Campaign.CampaignType.LOCAL_NOTIFICATION);
                }
            }

            if (!isLocalNotification) {
                if (!foregroundStateMonitor.isForeground()) {
                    logger.d("shouldDisplayCampaign() : an in-app campaign could not be displayed while app is in background");
                    return;
                }
                if (Configuration.isCampaignPaused()) {
                    logger.d("shouldDisplayCampaign() : campaigns are paused");
                    return;
                }
                if (isDisplayingCampaign.get()) {
                    logger.d("shouldDisplayCampaign() : a campaign is already displayed");
                    return;
                }
            }

            // The peek and this poll sit under the same lock, so the id that was checked is the
            // one removed. On an empty queue poll returns null. That null still goes to
            // displayCampaign, which then takes the first current campaign from the database.
            campaignId = mDisplayQueue.poll();
        }

        // The message is posted outside the lock so that enqueuing threads are not held up by the
        // handler.
        displayCampaignInBackground(campaignId);
    }

    /**
     * Adds each new id once, then makes a single display attempt for the whole batch. A null or
     * empty list returns before any display attempt.
     */
    public void addCampaignsToDisplayQueue(List<Campaign> campaignList) {
        if (campaignList == null || campaignList.isEmpty()) {
            return;
        }

        synchronized (mDisplayQueue) {
            for (Campaign c : campaignList) {
                String campaignId = c.getIdentifier();
                if (!mDisplayQueue.contains(campaignId)) {
                    logger.d("Adding campaign " + c.getIdentifier() + " to display queue");
                    mDisplayQueue.add(campaignId);
                }
            }
        }

        shouldDisplayCampaign();
    }

    /**
     * Appends the id at the tail without a display attempt, so it waits for the next
     * shouldDisplayCampaign call. A template that is not ready is requeued this way.
     */
    void addCampaignToDisplayQueue(Campaign campaign) {
        synchronized (mDisplayQueue) {
            String campaignId = campaign.getIdentifier();
            if (!mDisplayQueue.contains(campaignId)) {
                logger.d("Adding campaign " + campaign.getIdentifier() + " to display queue");
                mDisplayQueue.add(campaignId);
            }
        }
    }

    private void displayCampaignInBackground(String campaignId) {
        // The message is obtained with mHandler as its target, so sendMessage delivers it to
        // handleMessage on the worker thread.
        Message msg = Message.obtain(mHandler, Action.DISPLAY_CAMPAIGN.ordinal());
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_CAMPAIGN_ID, campaignId);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    /**
     * Sent through the handler so that the display check runs on the worker thread, not on the
     * caller's thread.
     */
    void notifyCampaignsUpdated() {
        mHandler.sendEmptyMessage(Action.CAMPAIGNS_UPDATED.ordinal());
    }

    /**
     * A null id means the first current campaign from the database; the found campaign's own id is
     * used from then on.
     */
    private void displayCampaign(final String requestedId) {
        Campaign campaign = retrieveCampaign(requestedId);

        if (campaign != null) {
            final String campaignId = campaign.getIdentifier();
            logger.d("displayCampaign(" + requestedId + ") : found campaign with identifier " + campaignId);


            // An every-time campaign first drops any display still pending for it, then is marked
            // viewed before it is scheduled again. Any other campaign has its geofences
            // unregistered instead.
            if (campaign.isEveryTime()) {
                cancelCampaignDisplay(campaign);
                database.markCampaignAsViewed(campaign);
            } else {
                mGeofencingLocationRegister.unregisterGeofences(campaign);

            }


            final FollowMessage followMessage = campaign.createFollowMessage();
            Campaign.CampaignType campaignType = campaign.getCampaignType();
            switch (campaignType) {
                case IN_APP_TEMPLATE:
                    // When the template is not ready, the campaign goes back to the tail of the
                    // queue. Nothing is saved to the inbox and nothing is scheduled.
                    if (InAppTemplateManager.isReadyForDisplay(campaign)) {
                        InAppTemplateCampaign inAppTemplateCampaign = (InAppTemplateCampaign) campaign;

                        // Every ready template becomes the current campaign. Only templates for
                        // which isNormal() is true are also saved to the inbox and scheduled.
                        Configuration.setCurrentCampaign(inAppTemplateCampaign);
                        if (inAppTemplateCampaign.isNormal()) {
                            mInboxManager.save(followMessage);
                            processInAppCampaign(inAppTemplateCampaign, inAppTemplateCampaign.getDelay());
                        }
                    } else {
                        logger.d("displayCampaign() : InApp template not ready");
                        addCampaignToDisplayQueue(campaign);
                    }
                    break;
                case IN_APP_URL:
                    mInboxManager.save(followMessage);
                    processRichCampaign((InAppUrlCampaign) campaign, campaign.getDelay());
                    break;
                case EVALUATION:
                case CLASSIC:
                    mInboxManager.save(followMessage);

                    // When the delay ends, the campaign is re-read so that a cancellation or
                    // update made meanwhile is respected, and a campaign another display has
                    // already shown is not shown again. Every-time campaigns are reset to
                    // untriggered, and others are marked viewed.
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            campaignHandler.removeReference(campaignId);

                            Campaign campaign = retrieveCampaign(campaignId);
                            if (campaign != null) {
                                if (isStillToShow(campaign)) {
                                    launchDialogActivity(campaign.getIdentifier());
                                }

                                if (campaign.isEveryTime()) {
                                    campaign.setTriggered(false);
                                    database.updateCampaign(campaign);
                                } else {
                                    database.markCampaignAsViewed(campaign);
                                }
                            }
                        }
                    };
                    // The delay is in seconds, so 3 becomes 3000 ms. Tagging the task with
                    // campaignId lets cancelDelayed and removeReference find it.
                    campaignHandler.postCancellableDelayed(task, campaign.getDelay() * 1000L, campaignId);
                    break;
                case LOCAL_NOTIFICATION:
                    int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                            (PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE)
                            : PendingIntent.FLAG_CANCEL_CURRENT;
                    // Without push authorization, no alarm is set and no entry is recorded. The
                    // queue still moves on to the next campaign below.
                    if (Configuration.getPushAuthorization()) {
                        LocalNotificationCampaign localNotificationCampaign = (LocalNotificationCampaign) campaign;
                        Intent i = FaSdkReceiver.getBroadcastIntent(context, "com.dorbevex.android.notification.locale");
                        i.putExtra("message", localNotificationCampaign.getPushJsonData());
                        // Using the id's hash as the request code gives each campaign its own
                        // PendingIntent. FLAG_CANCEL_CURRENT replaces an earlier one that has the
                        // same code.
                        PendingIntent pi = PendingIntent.getBroadcast(context, campaignId.hashCode(), i, flags);
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        if (am != null) {
                            // The alarm fires at now plus the delay: a delay of 10 gives now +
                            // 10,000 ms.
                            am.set(
                                    AlarmManager.RTC_WAKEUP,
                                    TimeUtils.getCurrentTimeMillis() + campaign.getDelay() * 1000L,
                                    pi
                            );
                        }
                        // The entry is recorded even when no AlarmManager was available.
                        pendingIntents.put(campaignId, pi);
                    } else {
                        logger.d("displayCampaign() : push is not allowed");
                    }
                    // A local notification does not occupy the screen, so the next queued campaign
                    // is tried at once.
                    shouldDisplayCampaign();
                    break;
                default:
                    break;
            }
        } else {
            logger.d("displayCampaign(" + requestedId + ") : no campaign found");
        }
    }

    private void processRichCampaign(final InAppUrlCampaign inAppUrlCampaign, long delay) {
        // Runs after the delay. It re-reads the campaign so that a cancellation or change made in
        // the meantime is respected.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Drops the handler's reference for this id first, because the task is now
                // running.
                campaignHandler.removeReference(inAppUrlCampaign.getIdentifier());
                Campaign campaign = retrieveCampaign(inAppUrlCampaign.getIdentifier());
                if (campaign != null) {
                    // The re-read copy must still be an IN_APP_URL campaign with auto display,
                    // checked on the fresh state. The activity itself is built from the captured
                    // campaign object.
                    if (isStillToShow(campaign)
                            && campaign.getCampaignType() == Campaign.CampaignType.IN_APP_URL
                            && ((InAppUrlCampaign) campaign).isAutoDisplay()) {
                        logger.d("Launching InAppUrlActivity for campaign " + inAppUrlCampaign);
                        launchInAppUrlActivity(inAppUrlCampaign);
                    }

                    // The state update runs whether or not the campaign was shown. Every-time
                    // campaigns become untriggered again, and the others are marked viewed.
                    if (campaign.isEveryTime()) {
                        campaign.setTriggered(false);
                        database.updateCampaign(campaign);
                    } else {
                        database.markCampaignAsViewed(campaign);
                    }
                }
            }
        };

        campaignHandler.postCancellableDelayed(task, delay * 1000L, inAppUrlCampaign.getIdentifier());
    }

    private void processInAppCampaign(final InAppTemplateCampaign inAppTemplateCampaign, final long delay) {
        // Runs the same steps as the URL task, but without the type and auto-display checks before
        // launching the template activity.
        Runnable task = new Runnable() {
            @Override
            public void run() {
                campaignHandler.removeReference(inAppTemplateCampaign.getIdentifier());
                Campaign campaign = retrieveCampaign(inAppTemplateCampaign.getIdentifier());
                if (campaign != null) {
                    if (isStillToShow(campaign)) {
                        logger.d("Launching InAppTemplateActivity for campaign " + inAppTemplateCampaign);
                        launchInAppTemplateActivity(inAppTemplateCampaign);
                    }

                    if (campaign.isEveryTime()) {
                        campaign.setTriggered(false);
                        database.updateCampaign(campaign);
                    } else {
                        database.markCampaignAsViewed(campaign);
                    }
                }
            }
        };

        campaignHandler.postCancellableDelayed(task, delay * 1000L, inAppTemplateCampaign.getIdentifier());
    }

    /**
     * With a null id, only the first of the current campaigns is used and the rest are ignored; a
     * local notification whose alarm is set waits for it and is not picked again, nor is one while
     * push is not authorized. It returns null when there are none.
     */
    private Campaign retrieveCampaign(String campaignId) {
        Campaign result;
        if (campaignId == null) { // We only want to fetch current campaigns
            // The iterator removes skipped campaigns from the list in place, so the list returned
            // here must support remove.
            List<Campaign> currentCampaigns = database.getCurrentCampaigns(false);
            for (Iterator<Campaign> it = currentCampaigns.iterator(); it.hasNext(); ) {
                Campaign current = it.next();
                // Skips campaigns that already have a scheduled alarm, and skips local
                // notifications while push is not authorized.
                if (pendingIntents.containsKey(current.getIdentifier())
                        || (current.getCampaignType() == Campaign.CampaignType.LOCAL_NOTIFICATION
                        && !Configuration.getPushAuthorization())) {
                    it.remove();
                }
            }
            if (currentCampaigns.isEmpty()) {
                logger.d("No campaigns");
                result = null;
            } else {
                if (currentCampaigns.size() > 1) {
                    logger.d("More than one campaign ! Will only treat the first one");
                }
                result = currentCampaigns.get(0);
            }
        } else {
            // An explicit id goes straight to the database, without the alarm or push filters
            // applied above.
            result = database.getCampaign(campaignId);
        }
        return result;
    }

    /**
     * A delayed display shows a campaign only if it is not canceled and no other display has shown
     * it: every-time campaigns are marked viewed before their display, the others by it.
     */
    private static boolean isStillToShow(Campaign campaign) {
        // For example, an every-time campaign that is not canceled and already viewed gives true,
        // while a one-time campaign that is already viewed gives false.
        return !campaign.isCanceled() && (campaign.isEveryTime() || !campaign.isViewed());
    }

    /**
     * Each type listed in the switch returns from inside it. Only a type that is not listed
     * reaches the shouldDisplayCampaign call at the end.
     */
    private void cancelCampaignDisplay(Campaign campaign) {
        switch (campaign.getCampaignType()) {
            case IN_APP_TEMPLATE:
                InAppTemplateCampaign inAppTemplateCampaign = (InAppTemplateCampaign) campaign;
                // Banner and embedded templates keep any display they have pending. Only other
                // templates have their delayed task canceled.
                if (inAppTemplateCampaign.isBanner() || inAppTemplateCampaign.isEmbedded()) {
                    return;
                }
                campaignHandler.cancelDelayed(campaign.getIdentifier());
                return;
            case LOCAL_NOTIFICATION:
                PendingIntent pi = pendingIntents.get(campaign.getIdentifier());
                // The alarm is canceled only while push is authorized and an entry exists. The
                // entry is removed only once an AlarmManager was obtained.
                if (Configuration.getPushAuthorization()) {
                    if (pi != null) {
                        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        if (am != null) {
                            am.cancel(pi);
                            pendingIntents.remove(campaign.getIdentifier());
                        }
                    }
                }
                return;
            case CLASSIC:
            case EVALUATION:
            case IN_APP_URL:
                campaignHandler.cancelDelayed(campaign.getIdentifier());
                return;

        }

        shouldDisplayCampaign();
    }

    private void launchDialogActivity(String campaignId) {
        Intent intent = DialogActivity.getIntent(context, campaignId);
        // The intent comes from DialogActivity.getIntent, which is passed the application context.
        context.startActivity(intent);
    }

    private void launchInAppTemplateActivity(InAppTemplateCampaign campaign) {
        InAppTemplateActivity.launchInAppTemplateCampaignActivity(context, campaign.getIdentifier());
    }

    private void launchInAppUrlActivity(InAppUrlCampaign inAppUrlCampaign) {
        Intent intent = InAppUrlActivity.getIntent(context, inAppUrlCampaign);
        context.startActivity(intent);
    }

    /**
     * Starting an activity from an Application context requires FLAG_ACTIVITY_NEW_TASK. setFlags
     * replaces any flags the intent already has rather than adding to them.
     */
    public static Intent setFlagForStartingActivity(Context context, Intent intent) {
        if (context instanceof Application) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return intent;
    }

    public void setLogManager(LogManager logManager) {
        this.mLogManager = logManager;
    }

    /**
     * The ordinals of these constants are used as Message.what codes, which handleMessage compares
     * against.
     */
    enum Action {
        DISPLAY_CAMPAIGN, CAMPAIGNS_UPDATED
    }
}
