/*
 * Builds the first rating screen: the campaign's global title and text, then three full-width
 * buttons in order: positive, negative, dismiss. Each button hands the tap to DialogActivity. The
 * positive and negative taps pass the campaign along, and dismiss calls the close callback without
 * it.
 */
package com.dorbevex.android.view;

import android.view.View;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;

/**
 * The first screen of an app rating campaign: does the user like the app?
 */
public class AppEvaluationView extends DialogContentView {

    public AppEvaluationView(final DialogActivity activity, final EvaluationCampaign campaign) {
        super(activity, campaign.getGlobalTitle(), campaign.getGlobalContents());
        addButton(campaign.getGlobalPos(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onEvaluationPositiveButtonTapped(campaign);
            }
        });
        addButton(campaign.getGlobalNeg(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onEvaluationNegativeButtonTapped(campaign);
            }
        });
        addButton(campaign.getGlobalDismiss(), new OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.onEvaluationDialogClosed();
            }
        });
    }
}
