package com.dorbevex.android.webview;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.utils.Ln;

import java.util.HashMap;
import java.util.Map;

/**
 * A wrapper to log events originating from WebViews displaying an interactive campaign (poll,
 * quiz, rating...) managed by NorleNor
 */
public class CurrentCampaignWebViewLogger implements FaInternalComponent {

    private static final Ln logger = new Ln(CurrentCampaignWebViewLogger.class);

    private CurrentCampaignAdapter mCurrentCampaignAdapter;
    /**
     * Stays null until init(Hub) runs. The methods below treat null as "SDK not initialized".
     */
    private LogManager mLogManager;
    /**
     * Fixed at construction. Only logAction and handleInAppReviewAction read it; getData and
     * setData work whatever its value.
     */
    private boolean mShouldSendLogs;

    public CurrentCampaignWebViewLogger(CurrentCampaignAdapter currentCampaignAdapter, boolean shouldSendLogs) {
        mShouldSendLogs = shouldSendLogs;
        mCurrentCampaignAdapter = currentCampaignAdapter;
        // This call comes after both fields are assigned, so if init(Hub) runs during it, the
        // object is already fully built.
        NorleNorInternal.componentInit(this);
    }

    /**
     * Get the WebView's currently displayed campaign type
     * @return a {@link Campaign.CampaignType}
     */
    public Campaign.CampaignType getCampaignType() {
        return mCurrentCampaignAdapter.getCampaignInAppType();
    }

    /**
     * Log an action for the current campaign in NorleNor server
     * @param action action to log
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void logAction(String action) {
        // When logs are disabled the method returns silently, without writing an error, unlike the
        // checks below.
        if (!mShouldSendLogs) {
            return;
        }

        if (mLogManager == null) { // SDK must be initialized to send logs
            logger.e("Can't log action \"" + action + "\" : SDK is not initialized");
            return;
        }

        // The id is read on every call, so it follows whichever campaign the adapter holds at that
        // moment.
        String campaignId = mCurrentCampaignAdapter.getCampaignIdentifier();
        if (campaignId == null) {
            logger.e("Can't log action \"" + action + "\" : campaign identifier is null");
            return;
        }

        // An empty string is rejected as well as null. This check runs only after the SDK and
        // campaign checks, so those errors take precedence.
        if (TextUtils.isEmpty(action)) {
            logger.e("Can't log a null or empty action");
            return;
        }

        // For campaign "c1" and action "vote" this sends {"campaign_id": "c1", "action": "vote"}.
        Map<String, String> params = new HashMap<String, String>();
        params.put("campaign_id", campaignId);
        params.put("action", action);

        mLogManager.logCampaignAction(params);
    }

    /**
     * Get data previously set by calling setData()
     * @param key String
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public String getData(String key) {
        if (mLogManager == null) { // SDK must be initialized to get data
            logger.e("Can't get data with key \"" + key + "\" : SDK is not initialized");
            return null;
        }

        String campaignId = mCurrentCampaignAdapter.getCampaignIdentifier();
        if (campaignId == null) {
            logger.e("Can't get data with key \"" + key + "\" : campaign identifier is null");
            return null;
        }

        if (TextUtils.isEmpty(key)) {
            logger.e("Can't get data with a null or empty key");
            return null;
        }

        // Data is keyed by campaign id, so the same key under two campaigns holds separate values.
        return Configuration.getCampaignData(campaignId, key);
    }

    /**
     * Save data for the current campaign.
     * @param key String
     * @param data String
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void setData(String key, String data) {
        if (mLogManager == null) { // SDK must be initialized to set data
            logger.e("Can't set data with key \"" + key + "\" and value \"" + data + "\" : SDK is not initialized");
            return;
        }

        String campaignId = mCurrentCampaignAdapter.getCampaignIdentifier();
        if (campaignId == null) {
            logger.e("Can't set data with key \"" + key + "\" and value \"" + data + "\" : campaign identifier is null");
            return;
        }

        if (TextUtils.isEmpty(key)) {
            logger.e("Can't set data with a null or empty key");
            return;
        }

        // Only the key is checked. A null or empty data string is stored as given.
        Configuration.setCampaignData(campaignId, key, data);
    }

    /**
     * Close the current campaign
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void close() {
        mCurrentCampaignAdapter.onClose();
    }

    /**
     * Logs the given action for the current campaign, closes it and requests an in-app review.
     *
     * @param action action to log
     */
    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void handleInAppReviewAction(String action) {
        // Unlike logAction, this writes no error and skips the empty-action check. A missing id,
        // missing log manager or disabled logs only skip the log, and close and the review request
        // still run.
        String campaignId = mCurrentCampaignAdapter.getCampaignIdentifier();
        if (campaignId != null && mLogManager != null && mShouldSendLogs) {
            Map<String, String> params = new HashMap<>();
            params.put("campaign_id", campaignId);
            params.put("action", action);

            mLogManager.logCampaignAction(params);
        }
        // The action is logged before the campaign closes, and the campaign closes before the
        // review is requested.
        close();
        NorleNor.requestInAppReview();
    }

    @SuppressWarnings("UnusedDeclaration")
    @JavascriptInterface
    public void handleInAppReviewAction() {
        handleInAppReviewAction("RequestInAppReview");
    }

    @Override
    public void init(Hub hub) {
        // From here on, logAction, getData and setData stop returning early for lack of an
        // initialized SDK.
        mLogManager = hub.getLogManager();
    }

}
