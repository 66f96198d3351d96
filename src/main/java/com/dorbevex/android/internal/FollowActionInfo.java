/*
 * Mutable holder for `NorleNor.ActionInfo`: the identifier and message id are fixed at
 * construction, while the campaign name, opening URL and parameters are set afterwards, and each
 * getter returns what is stored.
 */
package com.dorbevex.android.internal;

import com.norlenor.NorleNor;

import java.util.HashMap;
import java.util.Map;

public class FollowActionInfo implements NorleNor.ActionInfo {

    final String mIdentifier;
    final String mMessageId;
    String mCampaignName;
    String mOpeningUrl;
    /**
     * Starts as an empty HashMap so it is never null unless a caller sets it so. `setParameters`
     * stores the given reference and `getParameters` returns the live map, so changes made through
     * either are shared.
     */
    Map<String, String> mParameters;

    public FollowActionInfo(String messageId, String identifier) {
        mMessageId = messageId;
        mIdentifier = identifier;
        mParameters = new HashMap<>();
    }

    @Override
    public String getIdentifier() {
        return mIdentifier;
    }

    @Override
    public String getMessageId() {
        return mMessageId;
    }

    @Override
    public String getCampaignName() {
        return mCampaignName;
    }

    public void setCampaignName(String campaignName) {
        mCampaignName = campaignName;
    }

    @Override
    public String getOpeningUrl() {
        return mOpeningUrl;
    }

    public void setOpeningUrl(String openingUrl) {
        mOpeningUrl = openingUrl;
    }

    @Override
    public Map<String, String> getParameters() {
        return mParameters;
    }

    public void setParameters(Map<String, String> parameters) {
        mParameters = parameters;
    }

    /**
     * Prints all five fields on one line; unset ones appear as "null".
     */
    @Override
    public String toString() {
        return "ActionInfo {"
            + " identifier : " + mIdentifier
            + ", messageId : " + mMessageId
            + ", campaignName : " + mCampaignName
            + ", openingUrl : " + mOpeningUrl
            + ", parameters : " + mParameters
            + " }";
    }
}
