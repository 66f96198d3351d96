/*
 * Wraps a local notification campaign as the raw JSON text it was parsed from. parse stores the
 * whole object as a string and the Parcel pair carries that string. createFollowMessage parses it
 * into PushData on each call to build an inbox message of type "native" with a "notif" layout,
 * while redisplayCampaign does nothing for this type.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.object.PushData;

import org.json.JSONObject;

public class LocalNotificationCampaign extends Campaign {

    private String pushJsonData;

    public LocalNotificationCampaign() {super();}

    public LocalNotificationCampaign(Parcel in) { super(in); pushJsonData = in.readString();}

    @Override
    public void redisplayCampaign(Context context) {

    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(pushJsonData);
    }

    public static Campaign parse(String campaignId, JSONObject campaignJSON) {
        LocalNotificationCampaign campaign= new LocalNotificationCampaign();
        campaign.setType(CampaignType.LOCAL_NOTIFICATION);
        campaign.setIdentifier(campaignId);
        // Kept as text so the whole payload crosses a Parcel as a single string.
        campaign.setPushJsonData(campaignJSON.toString());
        return campaign;
    }

    public String getPushJsonData() { return pushJsonData; }

    private void setPushJsonData(String pushJsonData) { this.pushJsonData=pushJsonData;}

    @Override
    public FollowMessage createFollowMessage() {
        // When PushData.parse returns null no message is built and null is returned, so callers
        // must handle a null result.
        FollowMessage localNotifContent = null;
        PushData pushData = PushData.parse(pushJsonData);
        if (pushData != null) {
            localNotifContent = pushData.createFollowMessage();
            localNotifContent.setType("native");
            localNotifContent.setLayout("notif");
        }
        return localNotifContent;
    }

    public static final Parcelable.Creator<LocalNotificationCampaign> CREATOR = new Parcelable.Creator<LocalNotificationCampaign>() {
        @Override
        public LocalNotificationCampaign createFromParcel(Parcel in) {
            return new LocalNotificationCampaign(in);
        }

        @Override
        public LocalNotificationCampaign[] newArray(int size) {
            return new LocalNotificationCampaign[size];
        }
    };
}
