/*
 * Models an in-app campaign drawn from a template, holding the template's zip URL and a
 * DisplayOption whose type decides how the campaign is shown. Instances come from parse or the
 * public constructor and travel through a Parcel. redisplayCampaign reopens one only when
 * InAppTemplateManager reports it ready and the option type is POPUP or FULLSCREEN. The type
 * checks classify the option, with isFullScreen also comparing its size in dp with the device's.
 * createFollowMessage points the inbox message at the template's index URL and uses the option
 * type's name as layout.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.activities.InAppTemplateActivity;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.utils.Ln;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppTemplateCampaign extends Campaign {

	private static final Ln logger = new Ln(InAppTemplateCampaign.class);

    private static final String KEY_URL = "url";
    public static final Parcelable.Creator<InAppTemplateCampaign> CREATOR = new Parcelable.Creator<InAppTemplateCampaign>() {
        public InAppTemplateCampaign createFromParcel(Parcel in) {
            return new InAppTemplateCampaign(in);
        }

        public InAppTemplateCampaign[] newArray(int size) {
            return new InAppTemplateCampaign[size];
        }
    };


    private String zipURL;
    /**
     * Starts as a plain DisplayOption so the type checks have an object to read. parse and the
     * Parcel constructor replace it, while the public constructor keeps it.
     */
    private DisplayOption option = new DisplayOption();

    /**
     * Used only by parse, which sets the identifier, type, option and zip URL itself.
     */
    private InAppTemplateCampaign() {}

    public InAppTemplateCampaign(String identifier, CampaignType type, JSONObject content, String zipURL) {
        super();
        setIdentifier(identifier);
        setType(type);
        setContent(content);
        this.zipURL = zipURL;
    }

    /**
     * Reads the zip URL and then the option, matching the order writeToParcel uses after the
     * superclass fields.
     */
    private InAppTemplateCampaign(Parcel in) {
        super(in);
        zipURL = in.readString();
        option = in.readParcelable(DisplayOption.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static InAppTemplateCampaign parse(String campaignId, JSONObject campaignJSON) throws JSONException {
        InAppTemplateCampaign campaign = new InAppTemplateCampaign();
        campaign.setIdentifier(campaignId);
        campaign.setType(CampaignType.IN_APP_TEMPLATE);
        // The option is read from the whole campaign object. "url" is required, since getString
        // throws JSONException when it is absent.
        campaign.setOption(DisplayOption.parseOption(campaignJSON));
        campaign.zipURL = campaignJSON.getString(KEY_URL);
        return campaign;
    }

    /**
     * Keeps only campaigns typed IN_APP_TEMPLATE, in input order; a null list gives an empty list
     * rather than null. The cast assumes every campaign with that type is an instance of this
     * class, otherwise it throws ClassCastException.
     */
    public static List<InAppTemplateCampaign> filter(List<Campaign> campaigns) {
        List<InAppTemplateCampaign> templateCampaigns = new ArrayList<>();
        if (campaigns == null) {
            return templateCampaigns;
        }

        for (Campaign campaign : campaigns) {
            //this campaign is not a template campaign
            if (campaign.getCampaignType() != CampaignType.IN_APP_TEMPLATE) {
                continue;
            }
            templateCampaigns.add((InAppTemplateCampaign) campaign);
        }
        return templateCampaigns;

    }

    public String getZipURL() {
        return zipURL;
    }

    public DisplayOption getOption() {return option;}

    private void setOption(DisplayOption option) {this.option = option;}

    @Override
    public void redisplayCampaign(Context context) {
        // Nothing is launched unless the template is ready. Even then, only POPUP and FULLSCREEN
        // options open InAppTemplateActivity, so EMBEDDED and BANNER campaigns are not reopened
        // here.
        if (!InAppTemplateManager.isReadyForDisplay(this)) {
            logger.e("Unable to display In-App. The cached template might have been deleted.");
        }
        else if (this.isNormal()) {
            Intent campaignIntent = InAppTemplateActivity.createIntent(context, this);
            campaignIntent.putExtra("should_send_log", false);
            context.startActivity(campaignIntent);
        }
    }

    @Override
    public String toString() {
        return "InAppTemplateCampaign{" +
                "option=" + option +
                '}';
    }

    /**
     * Checks if this {@link InAppTemplateCampaign} can fill the whole screen.
     * <p>
     * This is defined as whether the width and the height of the option are at least
     * the width and the height of the screen, respectively. Without a height and width
     * set on the option, the campaign is considered full screen.
     *
     * @return {@code true} if this {@link InAppTemplateCampaign} occupies the whole screen
     * when displayed, {@code false} otherwise
     */
    public boolean isFullScreen() {
        // Starts true, so an option whose height or width is zero counts as full screen. Example:
        // a 400 by 800 dp option on a 360 by 640 dp screen gives 800 >= 640 and 400 >= 360, so
        // true; at 300 dp wide it gives false.
        boolean fullScreen = true;
        if (this.option.getType() == DisplayOption.Type.FULLSCREEN) {
            fullScreen = true;
        } else if (this.option != null && this.option.getHeightInDp() != 0 && this.option.getWidthInDp() != 0) {
            // Index 0 of the device dimensions is the width and index 1 is the height, both in dp.
            int screenDimensionInDp[] = Configuration.getDeviceDimensionInDp();
            int screenWidth = screenDimensionInDp[0];
            int screenHeight = screenDimensionInDp[1];
            fullScreen = this.option.getHeightInDp() >= screenHeight && this.option.getWidthInDp() >= screenWidth;
        }
        return fullScreen;
    }

    public boolean isEmbedded() {
        return this.option.getType() == DisplayOption.Type.EMBEDDED;
    }

    public boolean isBanner() {
        return this.option.getType() == DisplayOption.Type.BANNER;
    }

    public boolean isNormal() {
        return (this.option.getType() == DisplayOption.Type.POPUP ||
                this.option.getType() == DisplayOption.Type.FULLSCREEN);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(zipURL);
        out.writeParcelable(option, flags);
    }

    public String getContentURL () {
        // The URL is derived from the campaign identifier alone, not from the zip URL.
        return InAppTemplateManager.getIndexUrl(this.getIdentifier());
    }

    @Override
    public FollowMessage createFollowMessage() {
        FollowMessage content = super.createFollowMessage();
        content.setContentUrl(getContentURL());

        content.setType("template");
        // The layout is the enum constant's name, such as "POPUP" or "BANNER".
        content.setLayout(option.getType().name());
        content.setIsInApp(true);

        return content;
    }
}
