package com.dorbevex.android.internal.object.campaigns.trigger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Campaign frequency trigger.
 */
public class CampaignTriggerEventConf
{
    /* JSON Keys */
    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_THRESHOLD = "threshold";
    private static final String KEY_OPERATOR = "operator";
    private static final String KEY_EVENT = "event";

    /**
     * Event source identifier for the app launch counter.
     */
    private static final String IDENTIFIER_APP_LAUNCH_COUNT = "app_launch_count";

    /**
     * Location event identifier.
     */
    private static final String IDENTIFIER_LOCATION_EVENT = "location_event";

    /**
     * Database id.
     */
    private long databaseId;

    /**
     * Source identifier (event hash or app_launch_count).
     */
    private String identifier;

    /**
     * Threshold.
     */
    private int threshold;

    /**
     * Operator.
     */
    private Operator operator;

    /**
     * Associated trigger event.
     */
    private CampaignTriggerEvent event;

    /**
     * Event count in the config.
     */
    private int count;

    /**
     * Has this trigger conf triggered the display of the campaign.
     */
    private boolean triggerReached;

    /**
     * Parse a list of {@link CampaignTriggerEventConf} from json.
     *
     * @param jsonArray json array
     *
     * @return a list of {@link CampaignTriggerEventConf}
     *
     * @throws JSONException if JSON is malformed
     */
    public static List<CampaignTriggerEventConf> parseList(JSONArray jsonArray) throws JSONException
    {
        // A malformed element throws and discards the whole list.
        final List<CampaignTriggerEventConf> triggerEventConf = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            triggerEventConf.add(parse(jsonArray.getJSONObject(i)));
        }
        return triggerEventConf;
    }

    /**
     * Parse a {@link CampaignTriggerEventConf} from json.
     *
     * @param jsonObject json object
     *
     * @return a new {@link CampaignTriggerEventConf}
     *
     * @throws JSONException if JSON is malformed
     */
    public static CampaignTriggerEventConf parse(JSONObject jsonObject) throws JSONException
    {
        final CampaignTriggerEventConf triggerEventConf = new CampaignTriggerEventConf();
        // The identifier defaults to an empty string and the threshold to 1 when absent. The event
        // is optional, and a new conf always starts as not reached.
        triggerEventConf.setIdentifier(jsonObject.optString(KEY_IDENTIFIER));
        triggerEventConf.setThreshold(jsonObject.optInt(KEY_THRESHOLD, 1));
        triggerEventConf.setOperator(Operator.fromString(jsonObject.optString(KEY_OPERATOR)));
        JSONObject eventJson = jsonObject.optJSONObject(KEY_EVENT);
        if (eventJson != null)
        {
            triggerEventConf.setEvent(CampaignTriggerEvent.parse(eventJson));
        }
        triggerEventConf.setTriggerReached(false);

        return triggerEventConf;
    }

    /**
     * Update the "triggerReached" property.
     *
     * @param areaIds     the matching geofencing area ids.
     * @param launchCount the current app launch count.
     * @return whether the trigger is reached by this computation
     */
    public boolean computeIsTriggerReached(List<String> areaIds, int launchCount)
    {
        boolean isReached = false;
        // We have to check the app launch counter separately because the app launch is not a regular log event
        if (isAppLaunchCount())
        {
            // App launches match only an exact count, whatever the operator. Threshold 3 fires on
            // the third launch and no other.
            if (threshold == launchCount)
            {
                isReached = true;
            }
        }
        // Specific exception for the location trigger, we have to depend on the geofencing event areas
        else if (IDENTIFIER_LOCATION_EVENT.equals(identifier) && event != null && event.isLocationInAreaEvent())
        {
            // Reached only while the current geofencing areas include the event's area id; areaIds
            // must be non-null on this path.
            isReached = areaIds.contains(event.getDetailString());
        }
        else
        {
            // LESSER_THAN and GREATER_THAN include the threshold, and any other operator means
            // equality. With threshold 3 and count 3, LESSER_THAN, GREATER_THAN and the default
            // fire, while the strict ones do not.
            switch (operator)
            {
                case LESSER_THAN:
                    if (count <= threshold) isReached = true;
                    break;
                case STRICT_LESSER_THAN:
                    if (count < threshold) isReached = true;
                    break;
                case GREATER_THAN:
                    if (count >= threshold) isReached = true;
                    break;
                case STRICT_GREATER_THAN:
                    if (count > threshold) isReached = true;
                    break;
                default:
                    if (count == threshold) isReached = true;
                    break;
            }
        }
        // update the triggerReached only if we reached the trigger
        triggerReached = isReached ? true : triggerReached;
        return isReached;
    }

    public boolean isAppLaunchCount()
    {
        return IDENTIFIER_APP_LAUNCH_COUNT.equals(identifier);
    }

    public CampaignTriggerEvent getLocationInAreaEvent()
    {
        // Same condition as the location branch of computeIsTriggerReached; any other conf yields
        // null.
        boolean isLocationEvent = IDENTIFIER_LOCATION_EVENT.equals(identifier)
                && event != null && event.isLocationInAreaEvent();
        return isLocationEvent ? event : null;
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

    public String getIdentifier()
    {
        return identifier;
    }

    public int getThreshold()
    {
        return threshold;
    }

    public Operator getOperator()
    {
        return operator;
    }

    public CampaignTriggerEvent getEvent()
    {
        return event;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isTriggerReached()
    {
        return triggerReached;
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

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    public void setThreshold(int threshold)
    {
        this.threshold = threshold;
    }

    public void setOperator(Operator operator)
    {
        this.operator = operator;
    }

    public void setEvent(CampaignTriggerEvent event)
    {
        this.event = event;
    }

    public void setCount(int count)
    {
        this.count = count;
    }

    public void setTriggerReached(boolean triggerReached)
    {
        this.triggerReached = triggerReached;
    }
}
