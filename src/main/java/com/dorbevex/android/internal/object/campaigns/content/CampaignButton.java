package com.dorbevex.android.internal.object.campaigns.content;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.norlenor.NorleNor;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.FollowActionInfo;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A button which will display in the bottom of the popup displayed and give an action to execute when clicking on it
 * or just dismiss the popup otherwise.
 *
 */
public class CampaignButton implements Parcelable
{

    /**
     * identifier, text and action are required by parse. url, section and parameters are optional,
     * and parameters is never null unless a Parcel supplied null.
     */
    private String identifier;
    /**
     * Displayed text in the button
     */
    private String text;
    private String url;
    private String section;
    private HashMap<String, String> parameters = new HashMap<String, String>();
    private NorleNor.Configuration norleNorConfiguration;



    /**
     * Negative or positive defines if the action should remove the campaign or not.
     * URL should open the URL in a new activity.
     * RATE_APP should open the application page in the Play Store.
     * PARAMETERS should do nothing and transfer parameters
     */
    private Action action;

    /**
     * parse only ever assigns URL, PARAMETERS or POSITIVE. NEGATIVE and RATE_APP are never
     * produced from JSON here.
     */
    public static enum Action {
        NEGATIVE, POSITIVE, URL, RATE_APP, PARAMETERS
    }

    private static final Ln logger = new Ln(CampaignButton.class);

    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_TEXT = "text";
    private static final String KEY_ACTION = "action";
    private static final String KEY_URL = "url";
    private static final String KEY_SECTION = "section";
    private static final String KEY_PARAMETERS = "parameters";

    protected CampaignButton()
    {
        super();
    }

    /**
     * The read order must match the write order in writeToParcel exactly. Parcel fields have no
     * names, so reordering either side shifts every value.
     */
    protected CampaignButton(Parcel in)
    {
        super();
        identifier = in.readString();
        text = in.readString();
        url = in.readString();
        section = in.readString();
        parameters = (HashMap<String, String>) in.readSerializable();
        // Action.valueOf throws if the string read back is null or is not an enum constant name.
        action = Action.valueOf(in.readString());
    }

    /**
     * Parses a list of JSONObject representing button objects and return a list of button with parsed values from the JSONObject list.
     * Buttons that can't be parsed are skipped.
     */
    public static List<CampaignButton> parseList(JSONArray jsonArray)
    {
        List<CampaignButton> campaignButtonList = new ArrayList<CampaignButton>();

        for (int i = 0; i < jsonArray.length(); ++i)
        {
            // A button whose JSON is malformed is logged and dropped, so the list can be shorter
            // than the array. An empty array gives an empty list.
            try
            {
                campaignButtonList.add(CampaignButton.parse(jsonArray.getJSONObject(i)));
            } catch (JSONException e)
            {
                logger.e("Couldn't parse the button.");
            }
        }

        return campaignButtonList;
    }

    /**
     * Parse a JSON object of a button to a new button object.
     */
    public static CampaignButton parse(JSONObject jsonObject) throws JSONException
    {
        CampaignButton campaignButton = new CampaignButton();

        // getString throws JSONException when a required key is absent, which makes parseList skip
        // this button.
        campaignButton.identifier = jsonObject.getString(KEY_IDENTIFIER);
        campaignButton.text = jsonObject.getString(KEY_TEXT);
        campaignButton.setAction(jsonObject.getString(KEY_ACTION));

        if(jsonObject.has(KEY_URL)) {
            campaignButton.url = jsonObject.getString(KEY_URL);
        }

        // section is read as an int and kept as its decimal string, e.g. 3 becomes "3". A value
        // that cannot be read as an int throws.
        if(JsonUtils.isValuePresentForKey(jsonObject,KEY_SECTION)) {
            campaignButton.section = String.valueOf(jsonObject.getInt(KEY_SECTION));
        }

        if(JsonUtils.isValuePresentForKey(jsonObject,KEY_PARAMETERS)) {
            JSONObject parametersObject = jsonObject.getJSONObject(KEY_PARAMETERS);

            final Iterator<String> keys = parametersObject.keys();

            while (keys.hasNext()){
                final String key = keys.next();

                // Only keys for which JsonUtils.isValuePresentForKey holds are kept. Every kept
                // value is stored as a string.
                if(JsonUtils.isValuePresentForKey(parametersObject,key)) {
                    campaignButton.parameters.put(key,parametersObject.getString(key));
                }
            }

        }

        return campaignButton;
    }

    /**
     * Creates jsonObject for the object
     *
     * @return the String representing the jsonObject.
     */
    public String jsonRepresentation() throws JSONException
    {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put(KEY_IDENTIFIER, identifier);
        jsonObject.put(KEY_TEXT, text);
        jsonObject.put(KEY_ACTION, action);

        if(url != null) {
            jsonObject.put(KEY_URL, url);
        }

        if(section != null) {
            jsonObject.put(KEY_SECTION, section);
        }

        // parameters are written as an array holding one object, even when the map is empty. parse
        // reads a bare object under the same key.
        final JSONArray jsonArray = new JSONArray();
        final JSONObject parametersObject = new JSONObject();

        for (String key : parameters.keySet()) {
            parametersObject.put(key, parameters.get(key));
        }

        jsonArray.put(parametersObject);

        jsonObject.put(KEY_PARAMETERS, jsonArray);

        return jsonObject.toString();
    }

    /**
     * check if the button is of positive category
     *
     * @return true is this is a positive button. False otherwise.
     */
    public boolean isPositive()
    {
        return action == Action.POSITIVE;
    }

    /**
     * check if the button is of negative category
     *
     * @return true is this is a negative button. False otherwise.
     */
    public boolean isNegative()
    {
        return action == Action.NEGATIVE;
    }

    /**
     * @return the url
     */
    public String getUrl()
    {
        return url;
    }

    public String getSection() {
        return section;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getText() {
        return text;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Action getAction()
    {
        return action;
    }

    /**
     * The match is case-insensitive. Anything other than "url" or "parameters", including an
     * unknown value, becomes POSITIVE.
     */
    private void setAction(String actionString) {
        if("url".equalsIgnoreCase(actionString)) {
            action = Action.URL;
        } else if("parameters".equalsIgnoreCase(actionString)) {
            action = Action.PARAMETERS;
        } else {
            action = Action.POSITIVE;
        }
    }


    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(identifier);
        dest.writeString(text);
        dest.writeString(url);
        dest.writeString(section);
        dest.writeSerializable(parameters);
        // When action is null nothing is written for it, so the Parcel constructor would read past
        // the written data.
        if (this.action != null)
            dest.writeString(this.action.toString());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<CampaignButton> CREATOR = new Parcelable.Creator<CampaignButton>() {
        public CampaignButton createFromParcel(Parcel in) {
            return new CampaignButton(in);
        }

        public CampaignButton[] newArray(int size) {
            return new CampaignButton[size];
        }
    };

    /**
     * action must be non-null, since a switch on a null enum throws NullPointerException. Only
     * RATE_APP and URL act; every other action returns false.
     */
    public boolean doAction(final Context context) {
        boolean success = false;
        switch (action) {
            case RATE_APP:
                return FAWebView.openAppPageInPlayStore(context);
            case URL:
                return FAWebView.openUrlInNewActivity(context, this.url);
        }
        return success;
    }

    /**
     * The action info pairs the campaign identifier with this button's identifier, and carries the
     * button's url and parameters.
     */
    public NorleNor.ActionInfo createActionInfo(Campaign campaign) {
        FollowActionInfo actionInfo = new FollowActionInfo(campaign.getIdentifier(),this.identifier);
        actionInfo.setOpeningUrl(url);
        actionInfo.setParameters(parameters);
        actionInfo.setCampaignName(campaign.getName());
        return actionInfo;
    }
}
