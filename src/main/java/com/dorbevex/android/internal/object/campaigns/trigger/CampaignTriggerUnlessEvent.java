package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;

import com.dorbevex.android.internal.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Events that cancel a campaign: {"boolean_logic": "and" | "or", "events": [event, ...]}. Each
 * event is reached once a log matches it; the campaign is cancelled when the events, combined by
 * the logic (OR by default), are reached.
 */
public class CampaignTriggerUnlessEvent {
    private BooleanLogic booleanLogic;
    private List<CampaignTriggerEvent> events = new ArrayList<>();

    public static CampaignTriggerUnlessEvent parse(JSONObject jsonObject) throws JSONException {
        CampaignTriggerUnlessEvent unlessEvent = new CampaignTriggerUnlessEvent();
        unlessEvent.booleanLogic = BooleanLogic.fromString(jsonObject.optString("boolean_logic"));
        if (jsonObject.optJSONArray("events") != null) {
            unlessEvent.events = CampaignTriggerEvent.parseList(jsonObject.getJSONArray("events"), true);
        }
        return unlessEvent;
    }

    public List<CampaignTriggerEvent> getEvents() {
        return events;
    }

    /**
     * Marks the events this log reaches; true once the campaign is to be cancelled.
     */
    public boolean process(Log log, Location location) {
        BooleanLogic logic = booleanLogic != null ? booleanLogic : BooleanLogic.OR;
        boolean reached = logic.getNeutral();
        for (CampaignTriggerEvent event : events) {
            if (!event.isUnlessEventTriggered() && event.isTriggeredByLog(log, location)) {
                event.setUnlessEventTriggered(true);
            }
            reached = logic.process(reached, event.isUnlessEventTriggered());
        }
        return !events.isEmpty() && reached;
    }
}
