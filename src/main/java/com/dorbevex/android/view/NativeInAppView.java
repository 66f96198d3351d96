/*
 * Builds the dialog of a classic campaign: its title and text, then one button per campaign button
 * in list order, with the dismiss button last. Custom buttons hand their own CampaignButton to
 * DialogActivity, and dismiss calls onCloseButtonTapped.
 */
package com.dorbevex.android.view;

import android.view.View;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;

/**
 * A classic campaign: its title, text, one button per campaign button and the dismiss button.
 */
public class NativeInAppView extends DialogContentView {

    public NativeInAppView(final DialogActivity activity, ClassicCampaign campaign) {
        super(activity, campaign.getTitle(), campaign.getText());
        // A null list, like an empty one, leaves only the dismiss button.
        if (campaign.getCampaignButtons() != null) {
            // Each listener captures its own final loop variable, so a tap reports the button it
            // belongs to.
            for (final CampaignButton campaignButton : campaign.getCampaignButtons()) {
                addButton(campaignButton.getText(), new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onNativeAlertCustomButtonTapped(campaignButton);
                    }
                });
            }
        }
        addButton(campaign.getDismissButtonText(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onCloseButtonTapped();
            }
        });
    }
}
