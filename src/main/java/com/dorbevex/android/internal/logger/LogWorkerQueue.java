/*
 * Runs log and session work on one background HandlerThread, started in the constructor, so jobs
 * run in the order they are posted. For each log, the job reads the last known location and lets
 * the trigger manager update counts and pick triggered campaigns. It queues those campaigns for
 * display, then tells the request queue there is work to send. Closing sessions stamps each open
 * session with the time of the call, writes its end log and any dismissal log, and then notifies
 * the request queue with true.
 */
package com.dorbevex.android.internal.logger;

import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;

import com.norlenor.internal.OptInAnalyticsState;
import com.dorbevex.android.internal.campaign.CampaignTriggerManager;
import com.dorbevex.android.internal.location.FaLocationManager;
import com.dorbevex.android.internal.location.GeofencingLocationRegister;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.storage.Database;

import java.util.Date;
import java.util.List;

/**
 * The logger's own thread: stores sessions, closes them, and runs each stored log through the
 * campaign triggers before the request queue sends it.
 */
public class LogWorkerQueue {
    private final FaLocationManager faLocationManager;
    private final Database database;
    private final CampaignTriggerManager campaignTriggerManager;
    private final CampaignWorkerQueue campaignWorkerQueue;
    private final LogManager logManager;
    private final RequestWorkerQueue requestWorkerQueue;
    private final Handler handler;

    public LogWorkerQueue(FaLocationManager faLocationManager, Database database, CampaignTriggerManager campaignTriggerManager,
                          CampaignWorkerQueue campaignWorkerQueue, OptInAnalyticsState optInAnalyticsState,
                          GeofencingLocationRegister geofencingLocationRegister, LogManager logManager,
                          RequestWorkerQueue requestWorkerQueue) {
        this.faLocationManager = faLocationManager;
        this.database = database;
        this.campaignTriggerManager = campaignTriggerManager;
        this.campaignWorkerQueue = campaignWorkerQueue;
        this.logManager = logManager;
        this.requestWorkerQueue = requestWorkerQueue;
        // Each instance gets its own thread named after the class; getLooper waits until the
        // started thread has prepared its Looper.
        HandlerThread thread = new HandlerThread(getClass().getCanonicalName() + "Thread");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    public void processLogInBackground(final Log log) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the worker thread, so a synchronous location lookup blocks only this
                // queue.
                Location location = faLocationManager.getLastKnownLocationSynchronously();
                // processLog is synchronized, so it cannot overlap a reload or an area query made
                // from another thread.
                List<Campaign> triggered = campaignTriggerManager.processLog(log, location, logManager);
                campaignWorkerQueue.addCampaignsToDisplayQueue(triggered);
                // The request queue is notified even when no campaign was triggered.
                requestWorkerQueue.notifyPendingActionAdded(false);
            }
        });
    }

    public void addSessionInBackground(final Session session) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                database.insertSession(session);
            }
        });
    }

    /**
     * Ends the open sessions with an end log, and with the dismissal of the campaign left on screen
     * in that session.
     */
    public void closeSessionsInBackground() {
        // Captured before posting, so the end date is the time of the call even when the queue is
        // busy with earlier jobs.
        final Date date = new Date();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Read once before the loop and compared with each session's local id.
                String displayedCampaignId = logManager.getLastDisplayedCampaignId();
                long displayedCampaignSessionId = logManager.getLastDisplayedCampaignSessionId();
                for (Session session : database.getOpenSessions()) {
                    session.setEndDate(date);
                    database.closeSession(session);
                    database.save(logManager.createEndSessionLog(session, date));
                    // Only the session in which the campaign was displayed gets a dismissal log.
                    if (displayedCampaignId != null && displayedCampaignSessionId == session.getLocalId()) {
                        database.save(logManager.createInAppDismissedLog(session, displayedCampaignId, date));
                    }
                }
                // Passes true, unlike the per-log path and attribute changes, which pass false.
                requestWorkerQueue.notifyPendingActionAdded(true);
            }
        });
    }

    /**
     * Lets other components run work in order with the log and session jobs already queued.
     */
    public void postRunnableOnQueue(Runnable runnable) {
        handler.post(runnable);
    }
}
