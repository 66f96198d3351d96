/*
 * Shows the web page of a URL in-app campaign full screen in an InAppLayout. The campaign is found
 * by identifier in the database or passed as a parcelled object, read from saved state after
 * recreation and from the intent otherwise, and saved back in the same form. There is no timeout,
 * animation or close-button check: onClose and any back press the layout does not consume finish
 * at once. onResume records the campaign as displayed, and onDestroy uses two flags to decide
 * whether to log a dismissal and clear that record.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.DisplaySettingsUtils;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class InAppUrlActivity extends FaBaseActivity implements CurrentCampaignAdapter {

    private InAppUrlCampaign mInAppUrlCampaign;
    private InAppLayout screenView;
    private String mCampaignId = null;
    /**
     * Set only by an unconsumed back press and cleared on each resume, so onClose exits never log
     * a dismissal.
     */
    private boolean shouldSendInAppDismissedLog;
    /**
     * True from onSaveInstanceState until the next resume or FAWebView result; while true,
     * onDestroy skips both logging and clearing.
     */
    private boolean mDestroyedWithSaveInstanceState;

    public static Intent getIntent(Context context, InAppUrlCampaign campaign) {
        Intent intent = new Intent(context, InAppUrlActivity.class);
        fillIntentExtras(intent, campaign);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    /**
     * Only the identifier is written, so the started activity loads the campaign from the database
     * and saves only the identifier on recreation.
     */
    public static void fillIntentExtras(Intent intent, InAppUrlCampaign campaign) {
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaign.getIdentifier());
    }

    /**
     * Carries the whole campaign instead of an identifier; onCreate then reads it from this extra
     * and saves it as a parcel.
     */
    public static Intent getParcelableIntent(Context context, InAppUrlCampaign campaign) {
        Intent intent = new Intent(context, InAppUrlActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", campaign);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Window features must be requested before setContentView, which comes later in this
        // method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (hubInitialized) {

            if (bundle != null)
                mCampaignId = bundle.getString("com.dorbevex.internal.CAMPAIGN_ID");
            else
                mCampaignId = getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");

            // An identifier takes precedence over a parcelled object when both keys are present.
            if (mCampaignId != null) {
                mIsCreatedFromDatabase = true;
                mInAppUrlCampaign = (InAppUrlCampaign) database.getCampaign(mCampaignId);
            } else {
                mIsCreatedFromDatabase = false;
                if(bundle != null) {
                    mInAppUrlCampaign = bundle.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT");
                } else {
                    mInAppUrlCampaign = getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
                }
            }

            if (mInAppUrlCampaign != null) {
                mCampaignId = mInAppUrlCampaign.getIdentifier();
                // The true argument always shows this campaign full screen, whatever its display
                // option says.
                screenView = new InAppLayout(this, true, mInAppUrlCampaign.getDisplayOption(), this, shouldSendLogs);
                setContentView(screenView);

                // Only a first creation logs the display and loads the URL; after recreation the
                // page state returns through restoreState.
                if (bundle == null) {
                    logInAppDisplayed(mCampaignId);
                    screenView.loadUrl(mInAppUrlCampaign.getUrl());
                }
            } else {
                // mCampaignId may be null here when neither key was supplied.
                logCampaignError(mCampaignId, "Unable to create InAppUrlActivity");
                finish();
            }
        } else {
            finish();
        }
    }

    protected void onResume() {
        super.onResume();

        if (logManager != null) {
            saveDisplayedCampaign(mCampaignId);
        }

        this.shouldSendInAppDismissedLog = false;

        DisplaySettingsUtils.immersiveDisplaying(this, false);

        mDestroyedWithSaveInstanceState = false;
    }

    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_URL;
    }

    @Override
    public String getCampaignIdentifier() {
        return mCampaignId;
    }

    public void onClose() {
        finish();
    }

    public void onBackPressed() {
        // A true result means the layout handled the press itself, so the activity stays open.
        if(!this.screenView.goBackEventually()) {
            shouldSendInAppDismissedLog = true;
            finish();
        }
    }

    protected void onSaveInstanceState(Bundle bundle) {
        if(mIsCreatedFromDatabase) {
            bundle.putString("com.dorbevex.internal.CAMPAIGN_ID", mCampaignId);
        } else {
            bundle.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", mInAppUrlCampaign);
        }
        this.screenView.saveState(bundle);
        // Set before super so that onDestroy of this instance treats the destruction as a
        // recreation.
        mDestroyedWithSaveInstanceState = true;
        super.onSaveInstanceState(bundle);
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        // Runs after onCreate has built screenView, which only happens when the campaign was
        // found.
        this.screenView.restoreState(bundle);
    }

    public void onDestroy() {
        if(this.hubInitialized) {
            // Dismissal is logged only for a back-press exit that did not follow a state save; any
            // exit without a state save ends the display.
            if(!mDestroyedWithSaveInstanceState) {
                if (this.shouldSendInAppDismissedLog && this.logManager != null) {
                    logInAppDismissed(mCampaignId);
                }
                removeDisplayedCampaign();
            }
        }
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for a page opened by FAWebView shows the activity outlived the state save.
        if(requestCode == FAWebView.REQUEST_CODE) {
            mDestroyedWithSaveInstanceState = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
