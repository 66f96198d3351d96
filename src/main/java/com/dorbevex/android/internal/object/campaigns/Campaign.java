/*
 * Base of every campaign type. fromJSON reads the shared fields and hands "content" to the parse
 * method of the subclass matching "type"; parseList does this for a whole backend answer and
 * reports each campaign it cannot read. The trigger configuration is kept both as its source text
 * and as a parsed object whose events point back to their campaign. Display state and trigger
 * counts survive parcelling: writeToParcel and the Parcel constructor must read and write fields
 * in the same order, and trigger counts are saved and restored by position.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.network.RequestManager;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignGeofencingArea;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerConf;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.storage.Database;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * A campaign as the backend sends it: {"id", "name", "type" (a {@link CampaignType} name),
 * "delay" (seconds), "trigger_conf", "content"}; the content is read by the type's own parser.
 * It also carries its display state: triggered, viewed, canceled, and its trigger counts.
 */
public abstract class Campaign implements Parcelable {

    /**
     * The "type" strings that fromJSON accepts match these names, and only names are parcelled, so
     * the order of the constants does not matter.
     */
    public enum CampaignType {
        CLASSIC, EVALUATION, IN_APP_TEMPLATE, IN_APP_URL, LOCAL_NOTIFICATION
    }

    private String identifier;
    private CampaignType type;
    private String name;
    private int delay;
    /**
     * Never null: setContent replaces null with an empty object, so writeToParcel can always call
     * toString on it.
     */
    private JSONObject content = new JSONObject();
    /**
     * Kept as text so getSource and the parcel can reproduce the configuration exactly and
     * re-parse it later.
     */
    private String triggerConfSource;
    private CampaignTriggerConf triggerConf;
    private boolean triggered;
    private boolean viewed;
    private boolean canceled;

    protected Campaign() {
    }

    /**
     * Reads in exactly the order writeToParcel writes. The trigger configuration is set before
     * restoreState because restoring counts needs the parsed triggers.
     */
    protected Campaign(Parcel in) {
        identifier = in.readString();
        String typeName = in.readString();
        // A null type is parcelled as a null string and restored as null.
        type = typeName == null ? null : CampaignType.valueOf(typeName);
        name = in.readString();
        delay = in.readInt();
        try {
            content = new JSONObject(in.readString());
            setTriggerConf(in.readString());
            String state = in.readString();
            // Java evaluates arguments left to right, so the three ints are read as triggered,
            // viewed, canceled, matching the write order.
            restoreState(new JSONObject(state), in.readInt() == 1, in.readInt() == 1, in.readInt() == 1);
        } catch (JSONException e) {
            // Broken JSON in a parcel ends unparcelling with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(identifier);
        out.writeString(type == null ? null : type.name());
        out.writeString(name);
        out.writeInt(delay);
        out.writeString(content.toString());
        out.writeString(triggerConfSource);
        // Saves the current trigger counts and unless flags so the Parcel constructor can restore
        // them.
        out.writeString(getTriggerState().toString());
        out.writeInt(triggered ? 1 : 0);
        out.writeInt(viewed ? 1 : 0);
        out.writeInt(canceled ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The campaigns of the backend's answer {"campaigns": [...]}. A campaign that cannot be read is
     * left out and reported as a campaign error.
     */
    public static List<Campaign> parseList(JSONObject result, RequestManager requestManager) throws JSONException {
        // A missing "campaigns" array throws out of the whole call; an element that is not an
        // object throws too, since it is read outside the try.
        List<Campaign> campaigns = new ArrayList<>();
        JSONArray array = result.getJSONArray("campaigns");
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            try {
                // A single unreadable campaign is logged and skipped, so the others are still
                // returned.
                Campaign campaign = fromJSON(json);
                if (campaign != null) {
                    campaigns.add(campaign);
                } else {
                    // The error carries the campaign's id, or null if it has none.
                    requestManager.logCampaignError(json.optString("id", null), "Unknown campaign type " + json.optString("type"));
                }
            } catch (JSONException e) {
                requestManager.logCampaignError(json.optString("id", null), "Malformed campaign: " + e.getMessage());
            }
        }
        return campaigns;
    }

    /**
     * Null for an unknown type.
     */
    public static Campaign fromJSON(JSONObject json) throws JSONException {
        // "id", "content" and "type" are required; getString and getJSONObject throw JSONException
        // when any is missing.
        String identifier = json.getString("id");
        JSONObject content = json.getJSONObject("content");
        Campaign campaign;
        // Matched case-sensitively, so "classic" counts as an unknown type.
        switch (json.getString("type")) {
            case "CLASSIC":
                campaign = ClassicCampaign.parse(identifier, content);
                break;
            case "EVALUATION":
                campaign = EvaluationCampaign.parse(identifier, content);
                break;
            case "IN_APP_TEMPLATE":
                campaign = InAppTemplateCampaign.parse(identifier, content);
                break;
            case "IN_APP_URL":
                campaign = InAppUrlCampaign.parse(identifier, content);
                break;
            case "LOCAL_NOTIFICATION":
                campaign = LocalNotificationCampaign.parse(identifier, content);
                break;
            default:
                // An unknown type returns before any shared field is read.
                return null;
        }
        // The name defaults to the id and the delay to 0 seconds when missing.
        campaign.name = json.optString("name", identifier);
        campaign.delay = json.optInt("delay");
        campaign.setContent(content);
        JSONObject conf = json.optJSONObject("trigger_conf");
        // A missing or non-object "trigger_conf" leaves the campaign with no triggers.
        campaign.setTriggerConf(conf == null ? null : conf.toString());
        return campaign;
    }

    /**
     * The campaign as the backend sent it.
     */
    public JSONObject getSource() {
        // Rebuilds the backend's shape from stored fields; the trigger configuration is parsed
        // again from its source text, or written as JSON null when absent.
        try {
            return new JSONObject()
                    .put("id", identifier)
                    .put("name", name)
                    .put("type", type.name())
                    .put("delay", delay)
                    .put("content", content)
                    .put("trigger_conf", triggerConfSource == null ? JSONObject.NULL : new JSONObject(triggerConfSource));
        } catch (JSONException e) {
            // Only malformed stored JSON reaches this point, since every value came from JSON that
            // was parsed before.
            throw new IllegalStateException(e);
        }
    }

    private void setTriggerConf(String source) throws JSONException {
        // The source is stored even when it is null, which clears the configuration.
        triggerConfSource = source;
        triggerConf = source == null ? null : CampaignTriggerConf.parse(new JSONObject(source));
        // Every unless event and every trigger event is linked back to this campaign after each
        // parse, because parsing creates new event objects.
        for (CampaignTriggerEvent event : getTriggerEvents()) {
            event.setCampaign(this);
        }
    }

    /**
     * {"counts": [[count of each event conf] of each trigger], "unless": [reached of each unless event]}.
     */
    public JSONObject getTriggerState() {
        // Example: two triggers with counts 3, 0 and 1, and one unless event not yet reached, give
        // {"counts":[[3,0],[1]],"unless":[false]}.
        JSONArray counts = new JSONArray();
        for (CampaignTrigger trigger : getTriggers()) {
            JSONArray triggerCounts = new JSONArray();
            for (CampaignTriggerEventConf conf : eventConfs(trigger)) {
                triggerCounts.put(conf.getCount());
            }
            counts.put(triggerCounts);
        }
        JSONArray unless = new JSONArray();
        for (CampaignTriggerEvent event : getUnlessEvents()) {
            unless.put(event.isUnlessEventTriggered());
        }
        try {
            return new JSONObject().put("counts", counts).put("unless", unless);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Saved values are matched to triggers and event confs by position, up to the shorter of the
     * saved and current lists. For a saved [[3,0,7]] and one trigger with two confs, the counts
     * become 3 and 0 and the 7 is dropped; entries missing from the state keep their current
     * values.
     */
    public void restoreState(JSONObject state, boolean triggered, boolean viewed, boolean canceled) {
        this.triggered = triggered;
        this.viewed = viewed;
        this.canceled = canceled;
        JSONArray counts = state.optJSONArray("counts");
        List<CampaignTrigger> triggers = getTriggers();
        for (int i = 0; counts != null && i < counts.length() && i < triggers.size(); i++) {
            JSONArray triggerCounts = counts.optJSONArray(i);
            List<CampaignTriggerEventConf> confs = eventConfs(triggers.get(i));
            for (int j = 0; triggerCounts != null && j < triggerCounts.length() && j < confs.size(); j++) {
                // optInt gives 0 for a value that is not a number.
                confs.get(j).setCount(triggerCounts.optInt(j));
            }
        }
        JSONArray unless = state.optJSONArray("unless");
        List<CampaignTriggerEvent> unlessEvents = getUnlessEvents();
        for (int i = 0; unless != null && i < unless.length() && i < unlessEvents.size(); i++) {
            // optBoolean gives false for a missing or non-boolean entry.
            unlessEvents.get(i).setUnlessEventTriggered(unless.optBoolean(i));
        }
    }

    /**
     * Returns an empty list rather than null, so callers can loop without null checks.
     */
    public List<CampaignTrigger> getTriggers() {
        return triggerConf == null || triggerConf.getCampaignTriggers() == null
                ? Collections.<CampaignTrigger>emptyList() : triggerConf.getCampaignTriggers();
    }

    private static List<CampaignTriggerEventConf> eventConfs(CampaignTrigger trigger) {
        return trigger.getEventConfs() == null ? Collections.<CampaignTriggerEventConf>emptyList() : trigger.getEventConfs();
    }

    /**
     * Unless events come from the configuration's single unless event holder.
     */
    private List<CampaignTriggerEvent> getUnlessEvents() {
        return triggerConf == null || triggerConf.getUnlessEvent() == null
                ? Collections.<CampaignTriggerEvent>emptyList() : triggerConf.getUnlessEvent().getEvents();
    }

    private List<CampaignTriggerEvent> getTriggerEvents() {
        // Unless events come first, then each trigger's event confs in order; confs without an
        // event are skipped.
        List<CampaignTriggerEvent> events = new ArrayList<>(getUnlessEvents());
        for (CampaignTrigger trigger : getTriggers()) {
            for (CampaignTriggerEventConf conf : eventConfs(trigger)) {
                if (conf.getEvent() != null) {
                    events.add(conf.getEvent());
                }
            }
        }
        return events;
    }

    /**
     * The message is dated now, unread, and carries the campaign content as raw data.
     */
    public FollowMessage createFollowMessage() {
        FollowMessage message = new FollowMessage();
        message.setIdentifier(identifier);
        message.setDate(new Date());
        message.setRawData(content);
        message.setIsRead(false);
        return message;
    }

    public abstract void redisplayCampaign(Context context);

    /**
     * Removes the stored row and any template files on disk; the file step does nothing before
     * InAppTemplateManager.init.
     */
    public void delete(Database database) {
        database.deleteCampaign(identifier);
        InAppTemplateManager.delete(identifier);
    }

    public CampaignTriggerConf getTriggerConf() {
        return triggerConf;
    }

    public CampaignTriggerEvent getLocationInAreaEvent() {
        // A non-empty trigger list implies a configuration exists; with no triggers this returns
        // null even if the configuration names a location event.
        return getTriggers().isEmpty() ? null : triggerConf.getLocationInAreaEvent();
    }

    /**
     * The ids of the campaign's areas the location lies in.
     */
    public List<String> getMatchingGeofencingAreas(Location location) {
        // An empty list is returned when there is no location or no configured areas.
        List<String> areaIds = new ArrayList<>();
        if (location == null || triggerConf == null || triggerConf.getGeofencingAreas() == null) {
            return areaIds;
        }
        for (CampaignGeofencingArea area : triggerConf.getGeofencingAreas()) {
            // Location.distanceTo gives metres; the test uses <=, so a point exactly on the edge
            // counts as inside.
            if (area.getLocation().distanceTo(location) <= area.getRadius()) {
                areaIds.add(area.getAreaId());
            }
        }
        return areaIds;
    }

    public List<CampaignGeofencingArea> getAllMonitoredGeofences() {
        // A new empty list when there is no configuration.
        return triggerConf == null ? new ArrayList<CampaignGeofencingArea>() : triggerConf.getAllMonitoredGeofences();
    }

    public String getIdentifier() {
        return identifier;
    }

    protected void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public CampaignType getCampaignType() {
        return type;
    }

    protected void setType(CampaignType type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getDelay() {
        return delay;
    }

    public JSONObject getContent() {
        return content;
    }

    public void setContent(JSONObject content) {
        this.content = content == null ? new JSONObject() : content;
    }

    public boolean isEveryTime() {
        // False when there is no trigger configuration.
        return triggerConf != null && triggerConf.isEveryTime();
    }

    public boolean isTriggered() {
        return triggered;
    }

    public void setTriggered(boolean triggered) {
        this.triggered = triggered;
    }

    public boolean isViewed() {
        return viewed;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }
}
