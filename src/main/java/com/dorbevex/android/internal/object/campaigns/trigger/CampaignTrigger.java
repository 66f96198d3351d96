/*
 * Evaluates one campaign trigger: a list of event conditions combined with a BooleanLogic, both
 * read from JSON by parse. isTriggered folds each condition's result into the logic's neutral
 * value, while the other methods scan the same list for a location-in-area event, an event
 * matching a log name, or an app-launch-count condition. The database id is set only by callers.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.network.JsonUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CampaignTrigger {

    private static final String KEY_BOOLEAN_LOGIC = "boolean_logic";
    private static final String KEY_EVENTS_CONF = "events_conf";

    private long databaseId;
    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEventConf> eventConfs;

    public static List<CampaignTrigger> parseList(JSONArray jsonArray) throws JSONException {
        List<CampaignTrigger> list = new ArrayList<CampaignTrigger>();

        for(int i=0 ; i < jsonArray.length() ; ++i) {
            list.add(CampaignTrigger.parse(jsonArray.getJSONObject(i)));
        }

        return list;
    }

    public static CampaignTrigger parse(JSONObject jsonObject) throws JSONException {

        CampaignTrigger campaignTrigger = new CampaignTrigger();
        // A missing key makes optString return an empty string, which matches no representation,
        // so fromString yields null and isTriggered falls back to OR.
        campaignTrigger.setBooleanLogic(BooleanLogic.fromString(jsonObject.optString(KEY_BOOLEAN_LOGIC)));

        if(JsonUtils.isValuePresentForKey(jsonObject,KEY_EVENTS_CONF)) {
            // When events_conf is absent, eventConfs stays null, which isTriggered treats as
            // having no conditions.
            campaignTrigger.setEventConfs(CampaignTriggerEventConf.parseList(jsonObject.getJSONArray(KEY_EVENTS_CONF)));
        }

        return campaignTrigger;
    }

    /**
     * Every condition is evaluated, even once the outcome is fixed, because its result is computed
     * before process is called. Example with AND and results true, false: true&&true is true, then
     * true&&false is false. With no conditions the neutral value is returned: false for the OR
     * default, true for AND or THEN.
     */
    public boolean isTriggered(List<String> tags, int launchCount) {

        // BooleanLogic can be null (default booleanLogic is or).
        final BooleanLogic logic = booleanLogic != null ? booleanLogic : BooleanLogic.OR;

        boolean result = logic.getNeutral();
        if (eventConfs == null) {
            return result;
        }

        for(CampaignTriggerEventConf eventConf : eventConfs) {
            result = logic.process(result, eventConf.computeIsTriggerReached(tags, launchCount));
        }

        return result;
    }

    /**
     * True only when the list holds exactly one condition and that condition counts app launches;
     * like the scanning methods below, this expects eventConfs to have been set.
     */
    public boolean hasOnlyAppLaunchCount() {
        return eventConfs.size() == 1 && eventConfs.get(0).isAppLaunchCount();
    }

    /**
     * Returns the first non-null location event in list order; the loop condition stops as soon as
     * one is found, and null means none exists.
     */
    public CampaignTriggerEvent getLocationInAreaEvent() {
        CampaignTriggerEvent locationEvent = null;
        for (Iterator<CampaignTriggerEventConf> it = eventConfs.iterator(); it.hasNext() && locationEvent == null; ) {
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

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    public void setBooleanLogic(BooleanLogic booleanLogic) {
        this.booleanLogic = booleanLogic;
    }

    public List<CampaignTriggerEventConf> getEventConfs() {
        return eventConfs;
    }

    public void setEventConfs(List<CampaignTriggerEventConf> eventConfs) {
        this.eventConfs = eventConfs;
    }

    /**
     * Compares event names to the log name exactly and case-sensitively, skipping conditions that
     * have no event.
     */
    public boolean containsTag(Log log){
        for(CampaignTriggerEventConf eventConf : eventConfs){
            if (eventConf.getEvent() != null && eventConf.getEvent().getName().equals(log.getName())){
                return true;
            }
        }
        return false;
    }

    public boolean containsAppLaunchCount() {
        for(CampaignTriggerEventConf eventConf : eventConfs){
            if (eventConf.isAppLaunchCount()){
                return true;
            }
        }
        return false;
    }
}
