/*
 * Holds one campaign trigger condition parsed from JSON and decides whether a given log entry
 * fires it. `parse` builds an event from an object whose type and name are required and whose
 * detail fields are optional; `parseList` does the same for an array and also sets the unless flag
 * on each event. `isTriggeredByLog` first handles enter-area and exit-area names by comparing the
 * log's detail text with `detailString`. Otherwise it needs the same name and type plus one of
 * several detail-matching modes, and then vetoes the match when the owning campaign's is-in-area
 * event names an area that the current location is not in. That veto only applies after
 * `setCampaign` has been called.
 */
package com.dorbevex.android.internal.object.campaigns.trigger;

import android.location.Location;
import android.text.TextUtils;

import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.object.campaigns.Campaign;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Event to trigger campaigns.
 */
public class CampaignTriggerEvent
{
    /**
     * The enter-area and exit-area names are compared case-insensitively in `isTriggeredByLog`,
     * while the is-in-area name is compared exactly in `isLocationInAreaEvent`.
     */
    public static final String EVENT_NAME_ENTER_AREA = "EnterArea";
    public static final String EVENT_NAME_EXIT_AREA = "ExitArea";
    private static final String EVENT_NAME_IS_IN_AREA = "IsInArea";

    /* JSON Keys */
    private static final String KEY_TYPE = "type";
    private static final String KEY_NAME = "name";
    private static final String KEY_DETAIL_STRING = "detail_string";
    private static final String KEY_DETAIL_KEY = "detail_key";
    private static final String KEY_DETAIL_VALUES = "detail_values";

    /**
     * Database id.
     */
    private long databaseId;

    /**
     * Log type.
     */
    private Log.Type type;

    /**
     * Event name.
     */
    private String name;

    /**
     * Detail string.
     */
    private String detailString;

    /**
     * Detail details key.
     */
    private String detailKey;

    /**
     * Detail details values.
     */
    private JSONArray detailValues;

    /**
     * Event hash
     */
    private String hash;

    /**
     * Is this event an unless event (used to disable a campaign)?
     */
    private boolean isUnlessEvent;

    /**
     * Has the unless event been triggered?
     */
    private boolean isUnlessEventTriggered;

    /**
     * The campaign that use this event.
     */
    private Campaign campaign;

    /**
     * Parse triggerEvent list from json.
     *
     * @param jsonArray     json array
     * @param isUnlessEvent is unless events?
     *
     * @return A list of {@link CampaignTriggerEvent}.
     *
     * @throws JSONException if JSON is malformed
     */
    public static List<CampaignTriggerEvent> parseList(JSONArray jsonArray, boolean isUnlessEvent) throws JSONException
    {
        final List<CampaignTriggerEvent> triggerEventList = new ArrayList<>();
        CampaignTriggerEvent event;
        // An empty array yields an empty list; `getJSONObject` throws if any element is not an
        // object, so one bad element fails the whole list.
        for (int i = 0; i < jsonArray.length(); i++)
        {
            event = parse(jsonArray.getJSONObject(i));
            // `parse` leaves the unless flag false, so the list parser must set it on every event.
            event.setUnlessEvent(isUnlessEvent);
            triggerEventList.add(event);
        }
        return triggerEventList;
    }

    /**
     * Build a {@link CampaignTriggerEvent} object from a json one.
     *
     * @param jsonObject json object
     *
     * @return a new {@link CampaignTriggerEvent}
     *
     * @throws JSONException if JSON is malformed
     */
    public static CampaignTriggerEvent parse(JSONObject jsonObject) throws JSONException
    {
        final CampaignTriggerEvent event = new CampaignTriggerEvent();
        // `getInt` and `getString` throw when type or name is missing; `optString` gives an empty
        // string and `optJSONArray` gives null when a detail key is absent, and the `has...`
        // checks below treat both as absent.
        event.setType(Log.Type.fromOrdinal(jsonObject.getInt(KEY_TYPE)));
        event.setName(jsonObject.getString(KEY_NAME));
        event.setDetailString(jsonObject.optString(KEY_DETAIL_STRING));
        event.setDetailKey(jsonObject.optString(KEY_DETAIL_KEY));
        event.setDetailValues(jsonObject.optJSONArray(KEY_DETAIL_VALUES));

        return event;
    }

    /**
     * Returns true if the log is triggering this trigger event.
     *
     * @param log      log
     * @param location current location
     *
     * @return true if the log is triggering this trigger event
     */
    public boolean isTriggeredByLog(Log log, Location location)
    {
        // special case for entering / exiting area geofencing
        if (name.equalsIgnoreCase(EVENT_NAME_ENTER_AREA) && log.isUserEnteredArea())
        {
            // Returns at once without checking type or the location veto, comparing the log's
            // detail text ignoring case, so "Office" matches "office"; a log that is not an
            // enter-area log falls through to the general checks.
            return log.getDetails().toString().equalsIgnoreCase(detailString);
        }
        else if (name.equalsIgnoreCase(EVENT_NAME_EXIT_AREA) && log.isUserExitedArea())
        {
            return log.getDetails().toString().equalsIgnoreCase(detailString);
        }

        // Detail modes depend on which fields are set: key only checks key presence, values only
        // compares the whole detail text with each value, key plus values checks the value under
        // that key, and `detailString` is checked on its own. Example: key "plan", values
        // ["gold","silver"], log details {"plan":"gold"} matches through `hasSameDetailKeyValue`.
        final boolean isEventTriggeringLog = (hasSameName(log)
                && hasSameType(log)
                && (hasNoDetail()
                || hasSameDetailKey(log)
                || hasSameDetailValue(log)
                || hasSameDetailKeyValue(log)
                || hasSameDetailString(log)));
        // The location veto runs only after a match, so it can only turn a true result false.
        return isEventTriggeringLog && !isDisabledByLocationInAreaEvent(location);
    }

    public boolean isLocationInAreaEvent()
    {
        return EVENT_NAME_IS_IN_AREA.equals(name);
    }

    private boolean hasSameType(Log log)
    {
        return type == log.getLogType();
    }

    private boolean hasNoDetail()
    {
        // An empty JSON array of values still counts as present, so such an event is not "no
        // detail" and its value checks find nothing to match.
        return !hasDetailString() && !hasDetailKey() && !hasDetailValues();
    }

    private boolean hasDetailKey()
    {
        return !TextUtils.isEmpty(detailKey);
    }

    private boolean hasDetailValues()
    {
        return detailValues != null;
    }

    private boolean hasDetailString()
    {
        return !TextUtils.isEmpty(detailString);
    }

    private boolean hasSameName(Log log)
    {
        // Exact, case-sensitive comparison, unlike the area names tested earlier.
        return name.equals(log.getName());
    }

    private boolean hasSameDetailKey(Log log)
    {
        // Check key presence
        if (hasDetailKey() && !hasDetailValues())
        {
            // Key-only mode looks only for an exact key among the log's detail keys; the value
            // under it is ignored.
            final Iterator<String> logDetailKeyIterator = log.getDetails().getDetails().keys();
            while (logDetailKeyIterator.hasNext())
            {
                if (logDetailKeyIterator.next().equals(detailKey)) return true;
            }
        }
        return false;
    }

    private boolean hasSameDetailValue(Log log)
    {
        // Check at least one value presence
        if (!hasDetailKey() && hasDetailValues())
        {
            for (int i = 0; i < detailValues.length(); i++)
            {
                // Compares the log's whole detail text, not one field, with each listed value.
                if (log.getDetails().toString().equals(detailValues.optString(i))) return true;
            }
        }
        return false;
    }

    private boolean hasSameDetailKeyValue(Log log)
    {
        // Check key & value presence
        if (hasDetailKey() && hasDetailValues())
        {
            final JSONObject logDetailJson = log.getDetails().getDetails();
            final Iterator<String> logDetailKeyIterator = logDetailJson.keys();
            while (logDetailKeyIterator.hasNext())
            {
                final String logDetailKey = logDetailKeyIterator.next();
                if (detailKey.equals(logDetailKey))
                {
                    // `optString` turns numbers into text on both sides, so log details
                    // {"level":5} match values [5] because "5" equals "5".
                    final String logDetailValue = logDetailJson.optString(logDetailKey);
                    for (int i = 0; i < detailValues.length(); i++)
                    {
                        if (logDetailValue.equals(detailValues.optString(i))) return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean hasSameDetailString(Log log)
    {
        if (hasDetailString())
        {
            // Exact match, whereas the enter-area and exit-area paths ignore case.
            return log.getDetails().toString().equals(detailString);
        }
        return false;
    }

    private boolean isDisabledByLocationInAreaEvent(Location location)
    {
        // Disabled because we are not in the area of the location in area event
        if (campaign != null)
        {
            final CampaignTriggerEvent locationInAreaEvent = campaign.getLocationInAreaEvent();
            if (locationInAreaEvent != null)
            {
                // Returns true when the is-in-area event's area id is absent from the areas
                // matching the location; with no campaign or no such event the trigger is never
                // vetoed.
                return !campaign.getMatchingGeofencingAreas(location).contains(locationInAreaEvent.getDetailString());
            }
        }
        return false;
    }

    /* ***********************************************************************************************
     *
     *                                           GETTERS
     *
     ************************************************************************************************/
    public long getDatabaseId()
    {
        return databaseId;
    }

    public Log.Type getType()
    {
        return type;
    }

    public String getName()
    {
        return name;
    }

    public String getDetailString()
    {
        return detailString;
    }

    public String getDetailKey()
    {
        return detailKey;
    }

    public JSONArray getDetailValues()
    {
        return detailValues;
    }

    /* ***********************************************************************************************
     *
     *                                           SETTERS
     *
     ************************************************************************************************/
    public void setDatabaseId(long databaseId)
    {
        this.databaseId = databaseId;
    }

    public void setType(Log.Type type)
    {
        this.type = type;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setDetailString(String detailString)
    {
        this.detailString = detailString;
    }

    public void setDetailKey(String detailKey)
    {
        this.detailKey = detailKey;
    }

    public void setDetailValues(JSONArray detailValues)
    {
        this.detailValues = detailValues;
    }

    public void setHash(String hash)
    {
        this.hash = hash;
    }

    public boolean isUnlessEvent()
    {
        return isUnlessEvent;
    }

    public void setUnlessEvent(boolean unlessEvent)
    {
        // Set by `parseList` from its argument.
        isUnlessEvent = unlessEvent;
    }

    public boolean isUnlessEventTriggered()
    {
        return isUnlessEventTriggered;
    }

    public void setUnlessEventTriggered(boolean unlessEventTriggered)
    {
        isUnlessEventTriggered = unlessEventTriggered;
    }

    public Campaign getCampaign()
    {
        return campaign;
    }

    public void setCampaign(Campaign campaign)
    {
        // Linking a campaign turns on the location veto in `isTriggeredByLog`.
        this.campaign = campaign;
    }
}
