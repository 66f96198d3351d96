/*
 * Models a dialog campaign with a title, body text, dismiss label and list of buttons. parse
 * builds one from JSON, and the Parcel constructor and writeToParcel carry it between components.
 * redisplayCampaign hands it to DialogActivity through an intent, and createFollowMessage turns it
 * into an inbox message of type "native" with a "popup" layout.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ClassicCampaign extends Campaign {

    private static final String KEY_MESSAGE_TITLE = "message_title";
    private static final String KEY_MESSAGE_CONTENTS = "message_contents";
    private static final String KEY_DISMISS_BTN = "dismiss_btn";
    private static final String KEY_BUTTONS = "buttons";

    private String title;
    private String text;
    private String dismissButtonText;
    private List<CampaignButton> campaignButtons;


    public ClassicCampaign() {super();}

    /**
     * Reads the fields in the same order writeToParcel writes them, after the superclass's fields.
     * Changing one order without the other shifts every later value.
     */
    public ClassicCampaign(Parcel in) {
        super(in);
        title = in.readString();
        text = in.readString();
        dismissButtonText= in.readString();
        // readList appends into an existing list, so a new list is created first. CampaignButton's
        // class loader is passed so the elements can be rebuilt from the parcel.
        campaignButtons=new ArrayList<CampaignButton>();
        in.readList(campaignButtons, CampaignButton.class.getClassLoader());
    }

    @Override
    public void redisplayCampaign(Context context) {
        Intent intent = DialogActivity.getParcelableIntent(context, this);
        // A false "should_send_log" extra is what each activity-launching redisplay in these
        // campaign types sets.
        intent.putExtra("should_send_log", false);
        context.startActivity(intent);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(title);
        out.writeString(text);
        out.writeString(dismissButtonText);
        out.writeList(campaignButtons);
    }

    @Override
    public FollowMessage createFollowMessage() {
        FollowMessage content = super.createFollowMessage();

        // A title or body already set on the base message is kept; the campaign's own strings only
        // fill the ones that are null.
        if (content.getTitle() == null) {
            content.setTitle(title);
        }
        if (content.getBody() == null) {
            content.setBody(text);
        }
        content.setType("native");
        content.setLayout("popup");
        content.setIsInApp(true);

        return content;
    }

    /**
     * All four keys are required: getString and getJSONArray throw JSONException when a key is
     * absent, so the caller never gets a partly filled campaign.
     */
    public static ClassicCampaign parse(String campaignId, JSONObject campaignJSON) throws JSONException {
        ClassicCampaign campaign = new ClassicCampaign();
        campaign.setType(CampaignType.CLASSIC);
        campaign.setIdentifier(campaignId);
        campaign.setTitle(campaignJSON.getString(KEY_MESSAGE_TITLE));
        campaign.setText(campaignJSON.getString(KEY_MESSAGE_CONTENTS));
        campaign.setDismissButtonText(campaignJSON.getString(KEY_DISMISS_BTN));
        campaign.setCampaignButtons(CampaignButton.parseList(campaignJSON.getJSONArray(KEY_BUTTONS)));
        return campaign;
    }

    public String getTitle() {return title;}

    private void setTitle(String title) {this.title = title;}

    public String getText() {return text;}

    private void setText(String text) {this.text = text;}

    public String getDismissButtonText() {return dismissButtonText;}

    private void setDismissButtonText(String dismissButtonText) {this.dismissButtonText = dismissButtonText;}

    public List<CampaignButton> getCampaignButtons() {return campaignButtons;}

    private void setCampaignButtons(List<CampaignButton> campaignButtons) {this.campaignButtons = campaignButtons;}

    /**
     * A fixed identifier, the same for every instance.
     */
    public String getCloseButtonIdentifier() {
        return "inapp.close";
    }

    /**
     * Parcel rebuilds instances through this field; Android requires Parcelable classes to expose
     * it as a public static CREATOR.
     */
    public static final Parcelable.Creator<ClassicCampaign> CREATOR = new Parcelable.Creator<ClassicCampaign>() {
        @Override
        public ClassicCampaign createFromParcel(Parcel in) {
            return new ClassicCampaign(in);
        }

        @Override
        public ClassicCampaign[] newArray(int size) {
            return new ClassicCampaign[size];
        }
    };
}
