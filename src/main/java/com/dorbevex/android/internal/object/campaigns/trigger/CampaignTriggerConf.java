/*
 * Top-level trigger configuration of a campaign: parse builds it from JSON and delegates the
 * triggers, geofencing areas and unless-event to their own parsers, each optional and left null
 * when absent. The query methods scan the triggers in order and return on the first one containing
 * an in-area location event, a tag matching a log name, or an app-launch count.
 * getAllMonitoredGeofences filters the areas down to those flagged for monitoring. isEveryTime
 * combines the stored flag with the shape of the triggers, so a configuration made of a single
 * app-launch-count condition reports false.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.network.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTriggerConf {

    private static final String KEY_EVERY_TIME = "every_time";
    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    private static final String KEY_TRIGGERS = "triggers";
    private static final String KEY_GEOFENCING_AREAS = "geofencing_areas";
    private static final String KEY_UNLESS_EVENTS = "unless_events";

    private long databaseId;
    private boolean isEveryTime;
    private BooleanLogic booleanLogic;
    private List<CampaignTrigger> campaignTriggers;
    private List<CampaignGeofencingArea> geofencingAreas;
    private CampaignTriggerUnlessEvent unlessEvent;

    public static CampaignTriggerConf parse(JSONObject jsonObject) throws JSONException {

        CampaignTriggerConf campaignTriggerConf = new CampaignTriggerConf();

        // every_time is required: getBoolean throws when it is missing, which aborts the whole
        // parse.
        campaignTriggerConf.setEveryTime(jsonObject.getBoolean(KEY_EVERY_TIME));
        // Unknown or missing logic is stored as null.
        campaignTriggerConf.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));

        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_TRIGGERS)) {
            // Any trigger that fails to parse makes CampaignTrigger.parseList throw, aborting this
            // configuration as well.
            campaignTriggerConf.setCampaignTriggers(CampaignTrigger.parseList(jsonObject.getJSONArray(KEY_TRIGGERS)));
        }

        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_GEOFENCING_AREAS)) {
            campaignTriggerConf.setGeofencingAreas(CampaignGeofencingArea.parseList(jsonObject.getJSONArray(KEY_GEOFENCING_AREAS)));
        }

        if (JsonUtils.isValuePresentForKey(jsonObject, KEY_UNLESS_EVENTS)) {
            campaignTriggerConf.setUnlessEvent(CampaignTriggerUnlessEvent.parse(jsonObject.getJSONObject(KEY_UNLESS_EVENTS)));
        }

        return campaignTriggerConf;
    }

    /**
     * Builds a new list on each call and drops areas whose monitoring flag is false; when no areas
     * were parsed it returns an empty list, not null.
     */
    public List<CampaignGeofencingArea> getAllMonitoredGeofences() {
        List<CampaignGeofencingArea> geofencingAreas = new ArrayList<CampaignGeofencingArea>();

        if (this.geofencingAreas != null) {
            for (final CampaignGeofencingArea geofencingArea : this.geofencingAreas) {
                if (geofencingArea.shouldBeMonitored()) {
                    geofencingAreas.add(geofencingArea);
                }
            }
        }

        return geofencingAreas;
    }

    /**
     * Returns the first trigger's location event in list order, or null; requires campaignTriggers
     * to be set.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        CampaignTriggerEvent locationEvent = null;
        for (Iterator<CampaignTrigger> it = campaignTriggers.iterator(); it.hasNext() && locationEvent == null; ) {
            locationEvent = it.next().getLocationInAreaEvent();
        }
        return locationEvent;
    }


    public long getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(long databaseId) {
        this.databaseId = databaseId;
    }

    /**
     * Example: every_time true with one trigger whose only condition is an app-launch count gives
     * false; with a second condition added to that trigger it gives true.
     */
    public boolean isEveryTime() {
        return isEveryTime && !hasOnlyAppLaunchCount();
    }

    /**
     * Checks the trigger list for null, but the delegated call expects that trigger's event list
     * to be set.
     */
    private boolean hasOnlyAppLaunchCount() {
        return campaignTriggers != null && campaignTriggers.size() == 1 && campaignTriggers.get(0).hasOnlyAppLaunchCount();
    }

    public void setEveryTime(boolean everyTime) {
        isEveryTime = everyTime;
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public List<CampaignTrigger> getCampaignTriggers() {
        return campaignTriggers;
    }

    public void setCampaignTriggers(List<CampaignTrigger> campaignTriggers) {
        this.campaignTriggers = campaignTriggers;
    }

    public List<CampaignGeofencingArea> getGeofencingAreas() {
        return geofencingAreas;
    }

    public void setGeofencingAreas(List<CampaignGeofencingArea> geofencingAreas) {
        this.geofencingAreas = geofencingAreas;
    }

    public CampaignTriggerUnlessEvent getUnlessEvent() {
        return unlessEvent;
    }

    public void setUnlessEvent(CampaignTriggerUnlessEvent unlessEvent) {
        this.unlessEvent = unlessEvent;
    }

    /**
     * Returns on the first trigger with an in-area location event; like the two methods below, it
     * expects campaignTriggers to be non-null.
     */
    public boolean containsInAreaEvent(){
        for(CampaignTrigger trigger : campaignTriggers){
            if (trigger.getLocationInAreaEvent() != null){
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any trigger has an event named exactly like the log.
     */
    public boolean containsTag(Log log){
        for(CampaignTrigger trigger : campaignTriggers){
            if (trigger.containsTag(log)){
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any trigger holds an app-launch-count condition.
     */
    public boolean containsSessionEvent(){
        for(CampaignTrigger trigger : campaignTriggers){
            if (trigger.containsAppLaunchCount()){
                return true;
            }
        }
        return false;
    }
    
}
