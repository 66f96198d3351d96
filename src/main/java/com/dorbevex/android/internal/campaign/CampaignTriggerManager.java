/*
 * Matches each log against the campaigns that can still show and returns the ones it newly
 * triggers. processLog first reloads the list from the database. For each campaign it checks the
 * unless event first, then adds to the count of every plain event configuration the log matches.
 * It then evaluates the triggers with the launch count and the geofencing areas containing the
 * location. Changed campaigns are written back, which matters because the next call reloads them.
 * The list is shared with getAllMonitoredGeofencingAreas, and every public method that reads or
 * replaces it is synchronized.
 */
package com.dorbevex.android.internal.campaign;

import android.location.Location;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.trigger.BooleanLogic;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerUnlessEvent;
import com.dorbevex.android.internal.storage.Database;

import java.util.ArrayList;
import java.util.List;

/**
 * Decides from the logged events which campaigns to show. Each log counts towards the events it
 * matches; a campaign triggers when its triggers, combined by its boolean logic (OR by default),
 * are reached with those counts, the app launch count and the areas the device is in. A campaign
 * without triggers triggers at once. Its unless events cancel it instead.
 */
public class CampaignTriggerManager {
    private final Database database;
    /**
     * Replaced, never mutated, by loadCampaigns; it starts empty, so no areas are reported before
     * the first load.
     */
    private List<Campaign> campaigns = new ArrayList<>();

    public CampaignTriggerManager(Database database) {
        this.database = database;
    }

    /**
     * Loads the campaigns that may still show.
     */
    public synchronized void loadCampaigns() {
        List<Campaign> loaded = new ArrayList<>();
        for (Campaign campaign : database.getCampaignsToEvaluate()) {
            // A viewed campaign is kept only when it is set to show every time.
            if (!campaign.isViewed() || campaign.isEveryTime()) {
                loaded.add(campaign);
            }
        }
        campaigns = loaded;
    }

    public synchronized List<CampaignGeofencingArea> getAllMonitoredGeofencingAreas() {
        List<CampaignGeofencingArea> areas = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            areas.addAll(campaign.getAllMonitoredGeofences());
        }
        return areas;
    }

    /**
     * The campaigns this log triggers.
     */
    public synchronized List<Campaign> processLog(Log log, Location location, LogManager logManager) {
        // Reloading first picks up what was written since the last call, including the counts
        // saved below.
        loadCampaigns();
        List<Campaign> triggered = new ArrayList<>();
        int launchCount = Configuration.getAppLaunchCount();
        for (Campaign campaign : campaigns) {
            // A campaign without a trigger conf has no unless event.
            CampaignTriggerUnlessEvent unlessEvent = campaign.getTriggerConf() == null ? null : campaign.getTriggerConf().getUnlessEvent();
            // A matching unless event cancels the campaign and skips its triggers, so this log
            // adds no counts to it.
            if (unlessEvent != null && unlessEvent.process(log, location)) {
                campaign.setCanceled(true);
                database.updateCampaign(campaign);
                logManager.logUnlessConditionsReached(campaign.getIdentifier());
                continue;
            }
            // A campaign with an unless event is written back even when nothing else about it
            // changed.
            boolean changed = unlessEvent != null;
            for (CampaignTrigger trigger : campaign.getTriggers()) {
                if (trigger.getEventConfs() == null) {
                    continue;
                }
                for (CampaignTriggerEventConf conf : trigger.getEventConfs()) {
                    CampaignTriggerEvent event = conf.getEvent();
                    // Launch-count and area confs are not counted here; isTriggered passes the
                    // launch count and the matching area ids to the triggers instead.
                    if (event != null && !conf.isAppLaunchCount() && conf.getLocationInAreaEvent() == null
                            && event.isTriggeredByLog(log, location)) {
                        conf.setCount(conf.getCount() + 1);
                        changed = true;
                    }
                }
            }
            // Once the triggered flag is set, this check is skipped, so the campaign is not
            // returned again while the flag holds.
            if (!campaign.isTriggered() && isTriggered(campaign, location, launchCount)) {
                campaign.setTriggered(true);
                triggered.add(campaign);
                // Logs the name of the log that fired the trigger, not the campaign's identifier.
                logManager.logTriggerReached(log.getName());
                changed = true;
            }
            if (changed) {
                database.updateCampaign(campaign);
            }
        }
        return triggered;
    }

    private static boolean isTriggered(Campaign campaign, Location location, int launchCount) {
        List<CampaignTrigger> triggers = campaign.getTriggers();
        // An empty trigger list makes the campaign trigger on the first log processed after it is
        // loaded.
        if (triggers.isEmpty()) {
            return true;
        }
        // The trigger results are folded together with the logic, starting from its neutral value.
        // When no logic is set, OR is used.
        BooleanLogic logic = campaign.getTriggerConf().getBooleanLogic() != null ? campaign.getTriggerConf().getBooleanLogic() : BooleanLogic.OR;
        // Area ids are computed once per campaign and shared by all of its triggers.
        List<String> areaIds = campaign.getMatchingGeofencingAreas(location);
        boolean result = logic.getNeutral();
        for (CampaignTrigger trigger : triggers) {
            result = logic.process(result, trigger.isTriggered(areaIds, launchCount));
        }
        return result;
    }
}
