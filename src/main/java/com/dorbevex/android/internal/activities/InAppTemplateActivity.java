/*
 * Shows one template in-app campaign in an InAppLayout and manages its lifetime. onCreate gets the
 * campaign either by identifier from the database or as a parcelled object, reading the key from
 * saved state after recreation and from the launching intent otherwise, and onSaveInstanceState
 * writes back whichever form was used. onResume records the campaign as displayed and starts an
 * auto-close timeout, which onPause cancels. Timeout, close and back all leave through the
 * layout's exit effect: onAnimationEnd calls finish, or finish is called directly when no effect
 * runs. onDestroy checks two flags to decide whether to log a dismissal and clear the displayed
 * record.
 */
package com.dorbevex.android.internal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.option.DisplayOption;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.DisplaySettingsUtils;
import com.dorbevex.android.view.InAppLayout;
import com.dorbevex.android.webview.CurrentCampaignAdapter;

public class InAppTemplateActivity  extends FaBaseActivity implements CurrentCampaignAdapter, AnimationListener {

    private InAppTemplateCampaign mInAppTemplateCampaign;
    private InAppLayout mInAppLayout;
    /**
     * Set in onPause and cleared at the end of onResume; the timeout runnable checks it so a
     * callback that is still queued does not close a paused screen.
     */
    private boolean mIsPaused;
    private DisplayOption mDisplayOption = null;
    private String mCampaignId = null;
    /**
     * True from onSaveInstanceState until the next onResume or FAWebView result; while it is true,
     * onDestroy treats the destruction as a recreation and neither logs nor clears the displayed
     * campaign.
     */
    private boolean mDestroyedWithSaveInstanceState;
    /**
     * Set only by onBackPressed and cleared on every resume, so timeout and onClose exits never
     * log a dismissal.
     */
    private boolean shouldSendInAppDismissedLog;
    /**
     * Bound to the main looper so the timeout runs on the UI thread; onPause removes all its
     * pending callbacks, so an earlier resume's timeout cannot fire later.
     */
    private final Handler mTimeoutHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (hubInitialized) {
            // A non-null saved state means the activity is being recreated, so the keys come from
            // it; a first launch reads the extras written by createIntent.
            if (savedInstanceState != null)
                mCampaignId = savedInstanceState.getString("com.dorbevex.internal.CAMPAIGN_ID");
            else
                mCampaignId = getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");

            // An identifier takes precedence: the campaign is reloaded from the database, and the
            // flag makes onSaveInstanceState store only the identifier.
            if (mCampaignId != null) {
                mIsCreatedFromDatabase = true;
                mInAppTemplateCampaign = (InAppTemplateCampaign) database.getCampaign(mCampaignId);
            } else {

                mIsCreatedFromDatabase = false;
                if(savedInstanceState != null) {
                    mInAppTemplateCampaign = savedInstanceState.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT");
                } else {
                    mInAppTemplateCampaign = getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
                }
            }


            if (mInAppTemplateCampaign != null) {
                mCampaignId = mInAppTemplateCampaign.getIdentifier();
                mDisplayOption = mInAppTemplateCampaign.getOption();

                mInAppLayout = new InAppLayout(this, mInAppTemplateCampaign.isFullScreen(), mDisplayOption, this, shouldSendLogs);
                setContentView(mInAppLayout);

                // Logging the display, loading content and the entry effect happen only on first
                // creation; after recreation the layout state comes back through
                // onRestoreInstanceState.
                if (savedInstanceState == null) {
                    logInAppDisplayed(mCampaignId);
                    mInAppLayout.loadUrl(mInAppTemplateCampaign.getContentURL());
                    mInAppLayout.applyEntryEffect(this);
                }
            } else {
                // mCampaignId may still be null here when neither key was present.
                logCampaignError(mCampaignId, "Unable to create InAppTemplateActivity");
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    public Campaign.CampaignType getCampaignInAppType() {
        return Campaign.CampaignType.IN_APP_TEMPLATE;
    }

    @Override
    public String getCampaignIdentifier() {
        return mCampaignId;
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (logManager != null) {
            saveDisplayedCampaign(mCampaignId);
        }

        this.shouldSendInAppDismissedLog = false;
        this.mDestroyedWithSaveInstanceState = false;

        // Close automatically after the configured timeout unless the activity was paused meanwhile;
        // a pause cancels the wait and each resume starts it again.
        if (mDisplayOption != null && mDisplayOption.getTimeout() > 0) {
            // postDelayed takes milliseconds, so a timeout of 5000 closes the screen about five
            // seconds after resume unless a pause comes first.
            mTimeoutHandler.postDelayed(new Runnable() {
                public void run() {
                    if (!mIsPaused) {
                        onClose();
                    }
                }
            }, mDisplayOption.getTimeout());
        }

        mIsPaused = false;

        DisplaySettingsUtils.immersiveDisplaying(this, false);

    }

    protected void onPause() {
        super.onPause();
        mIsPaused = true;
        mTimeoutHandler.removeCallbacksAndMessages(null);
    }

    public void onClose() {

        // With a close button configured, closing waits until that button is visible; without one
        // it proceeds at once.
        if(!mDisplayOption.hasCloseButton() || mInAppLayout.isCloseButtonVisible()) {

            // Posting to the main looper runs the exit on the UI thread whichever thread called
            // onClose.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    // A false result means no exit effect started, so finish directly; otherwise
                    // onAnimationEnd finishes when the animation ends.
                    if(!mInAppLayout.applyExitEffect(InAppTemplateActivity.this, (AnimationListener) InAppTemplateActivity.this)) {
                        finish();
                    }
                }
            });
        }

    }

    public void onAnimationEnd(Animation anim) {
        finish();
    }

    public void onAnimationRepeat(Animation anim) {
    }

    public void onAnimationStart(Animation anim) {
    }

    public void onBackPressed() {
        // A true goBackEventually result consumes the press inside the layout; otherwise the same
        // close-button rule as onClose decides whether to leave.
        if(!mInAppLayout.goBackEventually() && (mInAppLayout.isCloseButtonVisible() || !mDisplayOption.hasCloseButton())) {
            this.shouldSendInAppDismissedLog = true;
            if(!mInAppLayout.applyExitEffect(this, (AnimationListener) this)) {
                finish();
            }
        }
    }

    public static void launchInAppTemplateCampaignActivity(Context context, InAppTemplateCampaign template) {
        context.startActivity(createIntent(context, template));
    }

    public static void launchInAppTemplateCampaignActivity(Context context, String campaignID) {
        context.startActivity(createIntent(context, campaignID));
    }

    /**
     * Only the identifier travels, so onCreate reloads the campaign from the database.
     */
    public static Intent createIntent(Context context, String campaignID) {
        Intent intent = new Intent(context, InAppTemplateActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaignID);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    /**
     * The whole campaign is parcelled, and onSaveInstanceState later saves it in this same form.
     */
    public static Intent createIntent(Context context, InAppTemplateCampaign template) {
        Intent intent = new Intent(context, InAppTemplateActivity.class);
        intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", template);
        return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
    }

    protected void onSaveInstanceState(Bundle outState) {

        if (mIsCreatedFromDatabase)
            outState.putString("com.dorbevex.internal.CAMPAIGN_ID", mCampaignId);
        else
            outState.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", mInAppTemplateCampaign);

        mInAppLayout.saveState(outState);
        // Set before super so that onDestroy of this instance sees the save.
        mDestroyedWithSaveInstanceState = true;
        super.onSaveInstanceState(outState);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mInAppLayout.restoreState(savedInstanceState);
    }

    public void onDestroy() {
        // Dismissal is logged only for a back-press exit that did not follow a state save; any
        // exit without a state save ends the display.
        if (this.hubInitialized && !mDestroyedWithSaveInstanceState) {
            if (this.shouldSendInAppDismissedLog && this.logManager != null) {
                logInAppDismissed(mCampaignId);
            }
            removeDisplayedCampaign();
        }
        super.onDestroy();
    }

    public void finish() {
        super.finish();
        // Zero resources turn off the window transition, leaving only the layout's own exit effect
        // visible.
        overridePendingTransition(0, 0);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for a page opened by FAWebView shows the activity outlived the state save, so
        // dismissal can be logged again.
        if(requestCode == FAWebView.REQUEST_CODE) {
            this.mDestroyedWithSaveInstanceState = false;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

}
