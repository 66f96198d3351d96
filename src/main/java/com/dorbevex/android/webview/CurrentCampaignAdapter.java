package com.dorbevex.android.webview;

import com.dorbevex.android.internal.object.campaigns.Campaign;

/**
 * The screen that shows a campaign's page, as the page's bridge sees it.
 */
public interface CurrentCampaignAdapter {
    Campaign.CampaignType getCampaignInAppType();

    String getCampaignIdentifier();

    /**
     * Closes the campaign; may be called off the main thread.
     */
    void onClose();
}
