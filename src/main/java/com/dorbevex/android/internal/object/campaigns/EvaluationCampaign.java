/*
 * Models a dialog campaign whose thirteen strings fall into three groups keyed by the prefixes
 * global_, neg_ and pos_. The pos group also carries a rate label and a rate URL. parse reads
 * every string through get, so missing keys never stop parsing. The Parcel constructor and
 * writeToParcel carry the strings in one fixed order, and redisplayCampaign reopens the campaign
 * in DialogActivity. createFollowMessage exposes the global title and contents as an inbox message
 * of type "evaluation" with a "popup" layout.
 */
package com.dorbevex.android.internal.object.campaigns;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

public class EvaluationCampaign extends Campaign {

	/**
	 * Used by get to report each key it cannot read.
	 */
	private static final Ln logger = new Ln(EvaluationCampaign.class);

    private static final String KEY_GLOBAL_TITLE = "global_title";
    private static final String KEY_GLOBAL_CONTENTS = "global_contents";
    private static final String KEY_GLOBAL_POS = "global_pos";
    private static final String KEY_GLOBAL_NEG = "global_neg";
    private static final String KEY_GLOBAL_DISMISS = "global_dismiss";
    private static final String KEY_NEG_TITLE = "neg_title";
    private static final String KEY_NEG_CONTENTS = "neg_contents";
    private static final String KEY_NEG_DISMISS = "neg_dismiss";
    private static final String KEY_POS_TITLE = "pos_title";
    private static final String KEY_POS_CONTENTS = "pos_contents";
    private static final String KEY_POS_RATE = "pos_rate";
    private static final String KEY_POS_DISMISS = "pos_dismiss";
    private static final String KEY_POS_RATE_URL = "pos_rate_url";

    /**
     * The global title and contents are what createFollowMessage falls back on for the inbox title
     * and body.
     */
    private String globalTitle;
    private String globalContents;
    private String globalPos;
    private String globalNeg;
    private String globalDismiss;

    private String negTitle;
    private String negContents;
    private String negDismiss;

    private String posTitle;
    private String posContents;
    private String posRate;
    private String posDismiss;
    private String posRateUrl;

    public EvaluationCampaign(){super();}

    /**
     * Reads the thirteen strings in exactly the order writeToParcel writes them, after the
     * superclass's fields. Both lists must stay in step, or every later field receives its
     * neighbour's value.
     */
    public EvaluationCampaign(Parcel in) {
        super(in);
        globalTitle = in.readString();
        globalContents = in.readString();
        globalPos = in.readString();
        globalNeg = in.readString();
        globalDismiss = in.readString();
        negTitle = in.readString();
        negContents = in.readString();
        negDismiss = in.readString();
        posTitle = in.readString();
        posContents = in.readString();
        posRate = in.readString();
        posDismiss = in.readString();
        posRateUrl = in.readString();
    }

    @Override
    public void redisplayCampaign(Context context) {
        Intent intent = DialogActivity.getParcelableIntent(context, this);
        // Marks the launch as a redisplay by setting "should_send_log" to false, as the other
        // dialog and in-app campaigns do.
        intent.putExtra("should_send_log", false);
        context.startActivity(intent);
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(globalTitle);
        out.writeString(globalContents);
        out.writeString(globalPos);
        out.writeString(globalNeg);
        out.writeString(globalDismiss);
        out.writeString(negTitle);
        out.writeString(negContents);
        out.writeString(negDismiss);
        out.writeString(posTitle);
        out.writeString(posContents);
        out.writeString(posRate);
        out.writeString(posDismiss);
        out.writeString(posRateUrl);
    }

    /**
     * Unlike ClassicCampaign.parse, this declares no JSONException. Every key goes through get, so
     * a missing key becomes an empty string and the campaign is still built. For example, JSON
     * holding only "global_title" yields that title, twelve empty strings, and twelve logged
     * errors.
     */
    public static EvaluationCampaign parse(String campaignId, JSONObject campaignJSON){
        EvaluationCampaign campaign = new EvaluationCampaign();
        campaign.setType(CampaignType.EVALUATION);
        campaign.setIdentifier(campaignId);
        campaign.setGlobalTitle(get(campaignJSON,KEY_GLOBAL_TITLE));
        campaign.setGlobalContents(get(campaignJSON,KEY_GLOBAL_CONTENTS));
        campaign.setGlobalPos(get(campaignJSON,KEY_GLOBAL_POS));
        campaign.setGlobalNeg(get(campaignJSON,KEY_GLOBAL_NEG));
        campaign.setGlobalDismiss(get(campaignJSON,KEY_GLOBAL_DISMISS));
        campaign.setNegTitle(get(campaignJSON,KEY_NEG_TITLE));
        campaign.setNegContents(get(campaignJSON,KEY_NEG_CONTENTS));
        campaign.setNegDismiss(get(campaignJSON,KEY_NEG_DISMISS));
        campaign.setPosTitle(get(campaignJSON,KEY_POS_TITLE));
        campaign.setPosContents(get(campaignJSON,KEY_POS_CONTENTS));
        campaign.setPosRate(get(campaignJSON,KEY_POS_RATE));
        campaign.setPosDismiss(get(campaignJSON,KEY_POS_DISMISS));
        campaign.setPosRateUrl(get(campaignJSON,KEY_POS_RATE_URL));
        return campaign;
    }

    /**
     * Retrieves the value of the specified key, or an empty {@link String} if the key does not exist.
     * @param key the key of the value to retrieve
     * @return the value of the key, or an empty {@link String} if the key was not found
     */
    private static String get(JSONObject json,String key) {
        try {
            // getString throws JSONException when the key is absent; the catch turns that into a
            // logged error instead of a failed parse.
            return json.getString(key);
        } catch (JSONException e) {
            logger.e("Cannot parse key : " + key, e);
        }
        // Reached only after the catch, so the empty string is the value for any key that could
        // not be read.
        return "";
    }

    public String getGlobalTitle() {return globalTitle;}

    private void setGlobalTitle(String globalTitle) {this.globalTitle = globalTitle;}

    public String getGlobalContents() {return globalContents;}

    private void setGlobalContents(String globalContents) {this.globalContents = globalContents;}

    public String getGlobalPos() {return globalPos;}

    private void setGlobalPos(String globalPos) { this.globalPos = globalPos;}

    public String getGlobalNeg() {return globalNeg;}

    private void setGlobalNeg(String globalNeg) {this.globalNeg = globalNeg;}

    public String getGlobalDismiss() {return globalDismiss;}

    private void setGlobalDismiss(String globalDismiss) {this.globalDismiss = globalDismiss;}

    public String getNegTitle() {return negTitle;}

    private void setNegTitle(String negTitle) {this.negTitle = negTitle;}

    public String getNegContents() {return negContents;}

    private void setNegContents(String negContents) {this.negContents = negContents;}

    public String getNegDismiss() {return negDismiss;}

    private void setNegDismiss(String negDismiss) {this.negDismiss = negDismiss;}

    public String getPosTitle() {return posTitle;}

    private void setPosTitle(String posTitle) {this.posTitle = posTitle;}

    public String getPosContents() {return posContents;}

    private void setPosContents(String posContents) {this.posContents = posContents;}

    public String getPosRate() {return posRate;}

    private void setPosRate(String posRate) {this.posRate = posRate;}

    public String getPosDismiss() {return posDismiss;}

    private void setPosDismiss(String posDismiss) {this.posDismiss = posDismiss;}

    public String getPosRateUrl() {return posRateUrl;}

    private void setPosRateUrl(String posRateUrl) {this.posRateUrl = posRateUrl;}

    @Override
    public FollowMessage createFollowMessage() {
        FollowMessage message = super.createFollowMessage();

        // Values already present on the base message win; the global strings only fill a null
        // title or body.
        if (message.getTitle() == null) {
            message.setTitle(globalTitle);
        }
        if (message.getBody() == null) {
            message.setBody(globalContents);
        }
        // Type, layout and the in-app flag are always overwritten, whatever the base message held.
        message.setType("evaluation");
        message.setLayout("popup");
        message.setIsInApp(true);

        return message;
    }

    /**
     * Lets Parcel rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<EvaluationCampaign> CREATOR = new Parcelable.Creator<EvaluationCampaign>() {
        @Override
        public EvaluationCampaign createFromParcel(Parcel in) {
            return new EvaluationCampaign(in);
        }

        @Override
        public EvaluationCampaign[] newArray(int size) {
            return new EvaluationCampaign[size];
        }
    };
}
