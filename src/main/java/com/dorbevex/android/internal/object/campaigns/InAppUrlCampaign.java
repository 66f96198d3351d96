/*
 * Models an in-app campaign that opens content at a URL, with a title, an auto-display flag, a map
 * of string parameters and a DisplayOption. parse fills these from JSON and falls back to a
 * default option when none is given. The Parcel constructor and writeToParcel carry the fields in
 * the same order. redisplayCampaign reopens InAppUrlActivity only when auto display is on, and
 * createFollowMessage builds an inbox message of type "url" with a "fullscreen" layout pointing at
 * the URL.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.dorbevex.android.internal.activities.InAppUrlActivity;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppUrlCampaign extends Campaign {

	private static final Ln logger = new Ln(InAppUrlCampaign.class);

    private static final String RICH_CAMPAIGN_DISPLAY_SUFFIX = ".RICH_CAMPAIGN_VIEW";

    private static final String KEY_INAPP_CONTENT_URL = "inapp_content_url";
    private static final String KEY_INAPP_CONTENT_TITLE = "inapp_content_title";
    private static final String KEY_INAPP_CONTENT_AUTO_DISPLAY = "inapp_content_auto_display";

    private String url;
    private String title;
    private boolean isAutoDisplay;
    private DisplayOption displayOption = new DisplayOption();
    private HashMap<String, String> customParameters = new HashMap<String, String>();


    /**
     * Replaces the field's plain default with createRichDefaultOption, so a parsed campaign keeps
     * that option when the JSON supplies none.
     */
    private InAppUrlCampaign() {this.displayOption = createRichDefaultOption();}

    /**
     * Field order must match writeToParcel: URL, title, the auto-display int, the parameter map,
     * then the option.
     */
    private InAppUrlCampaign(Parcel in) {
        super(in);
        url = in.readString();
        title = in.readString();
        isAutoDisplay = in.readInt() == 1;
        // The map was written with writeSerializable, so it comes back through Java serialization
        // and is cast back to a HashMap.
        customParameters = (HashMap<String, String>) in.readSerializable();
        displayOption = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    //region parsing

    public static InAppUrlCampaign parse(String campaignId, JSONObject json) throws JSONException {
        InAppUrlCampaign campaign = new InAppUrlCampaign();

        // A null or "{}" object skips all parsing. The result then has no identifier, type, URL or
        // title, auto display false, an empty parameter map and the default option.
        if (json != null && !json.toString().equals("{}")) {
            campaign.setIdentifier(campaignId);
            campaign.setType(CampaignType.IN_APP_URL);
            // URL and title are required; getString throws JSONException when either key is
            // absent.
            campaign.setUrl(json.getString(KEY_INAPP_CONTENT_URL));
            campaign.setTitle(json.getString(KEY_INAPP_CONTENT_TITLE));

            DisplayOption displayOption = DisplayOption.createOption(json);
            // createOption can return null, in which case the default option is used again.
            campaign.displayOption = (displayOption != null) ? displayOption : createRichDefaultOption();
            // Without a value for the auto-display key the campaign auto-displays. For example,
            // JSON lacking "inapp_content_auto_display" gives isAutoDisplay() true.
            if (JsonUtils.isValuePresentForKey(json, KEY_INAPP_CONTENT_AUTO_DISPLAY)) {
                campaign.setAutoDisplay(json.getBoolean(KEY_INAPP_CONTENT_AUTO_DISPLAY));
            } else {
                campaign.setAutoDisplay(true);
            }
            campaign.customParameters = parseInAppParams(json);
        }
        return campaign;
    }

    /**
     * Copies each entry of the "inapp_parameters" object as a string. An entry getString cannot
     * read is logged and skipped while the rest are still added. Without that key the result is an
     * empty map.
     */
    private static HashMap<String, String> parseInAppParams(JSONObject json) throws JSONException {
        HashMap<String, String> result = new HashMap<>();
        // parse in-app params
        if (JsonUtils.isValuePresentForKey(json, "inapp_parameters")) {
            JSONObject param_json = json.getJSONObject("inapp_parameters");
            if (param_json != null) {
                Iterator<?> iterator = param_json.keys();
                while (iterator.hasNext()) {
                    try {
                        String key = (String) iterator.next();
                        result.put(key, param_json.getString(key));
                    } catch (JSONException e) {
                        logger.e("Cannot parse campaign inapp parameters", e);
                    }
                }
            }
        }
        return result;
    }

    //endregion


    //region getters and Setters

    public String getUrl() {
        return url;
    }

    private void setUrl(String url) {
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    private void setTitle(String title) {
        this.title = title;
    }

    public boolean isAutoDisplay() {
        return isAutoDisplay;
    }

    private void setAutoDisplay(boolean isAutoDisplay) {
        this.isAutoDisplay = isAutoDisplay;
    }

    public HashMap<String, String> getCustomParameters() {
        return customParameters;
    }

    //endregion

    //region Instruction Layout


    @Override
    public FollowMessage createFollowMessage() {
        FollowMessage followMessage = super.createFollowMessage();
        // Only a null title is filled from the campaign; the content URL, type, layout and in-app
        // flag are always set.
        if (followMessage.getTitle() == null) {
            followMessage.setTitle(title);
        }
        followMessage.setContentUrl(url);
        followMessage.setType("url");
        followMessage.setLayout("fullscreen");
        followMessage.setIsInApp(true);
        return followMessage;
    }


    /**
     * Builds the option used when the JSON supplies none. Each setter is called without arguments,
     * so the values applied are DisplayOption's own.
     */
    private static DisplayOption createRichDefaultOption() {
        DisplayOption option = new DisplayOption();
        option.setSizeHorizontal();
        option.setSizeVertical();
        option.setCloseButtonAppearTime();
        option.setHasCloseButton();
        return option;
    }

    public DisplayOption getDisplayOption() {
        return displayOption;
    }

    //endregion

    //region Parcelable

    @Override
	public void redisplayCampaign(Context context) {
		// Campaigns with auto display off are not reopened; the call then does nothing.
		if(isAutoDisplay()) {
			Intent intent = InAppUrlActivity.getParcelableIntent(context, this);
            intent.putExtra("should_send_log", false);
            context.startActivity(intent);
		}
	}
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(url);
        out.writeString(title);
        out.writeInt(isAutoDisplay ? 1 : 0); // boolean stored as int
        // Written as a Serializable so the constructor can read it back with readSerializable.
        out.writeSerializable(customParameters);
        out.writeParcelable(displayOption, flags);
    }

    public static final Creator<InAppUrlCampaign> CREATOR = new Creator<InAppUrlCampaign>() {

        @Override
        public InAppUrlCampaign createFromParcel(Parcel in) {
            return new InAppUrlCampaign(in);
        }

        @Override
        public InAppUrlCampaign[] newArray(int size) {
            return new InAppUrlCampaign[size];
        }

    };
    //endregion
}
