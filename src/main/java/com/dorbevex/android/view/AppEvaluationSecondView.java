/*
 * Builds the second screen of the rating dialog once the first has been answered. dialogView picks
 * which campaign texts and buttons appear. Each button only forwards its tap to DialogActivity,
 * which decides what happens next. POSITIVE gets a rate and a dismiss button in that order; every
 * other value gets the negative texts and a single dismiss button.
 */
package com.dorbevex.android.view;

import android.view.View;

import com.dorbevex.android.internal.activities.DialogActivity;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;

/**
 * The answer screen of an app rating campaign: after a positive answer it offers to rate the app,
 * after a negative one it only closes.
 */
public class AppEvaluationSecondView extends DialogContentView {

    public AppEvaluationSecondView(final DialogActivity activity, final EvaluationCampaign campaign, DialogActivity.DialogView dialogView) {
        // Title and contents are chosen inline because the superclass call must be the
        // constructor's first statement.
        super(activity,
                dialogView == DialogActivity.DialogView.POSITIVE ? campaign.getPosTitle() : campaign.getNegTitle(),
                dialogView == DialogActivity.DialogView.POSITIVE ? campaign.getPosContents() : campaign.getNegContents());
        if (dialogView == DialogActivity.DialogView.POSITIVE) {
            // The rate tap passes the campaign along; the two dismiss taps pass nothing.
            addButton(campaign.getPosRate(), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onEvaluationRateButtonTapped(campaign);
                }
            });
            addButton(campaign.getPosDismiss(), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onEvaluationDialogPositiveClosed();
                }
            });
        } else {
            // Reached for any dialogView other than POSITIVE, not only a negative answer.
            addButton(campaign.getNegDismiss(), new OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.onEvaluationDialogNegativeClosed();
                }
            });
        }
    }
}
