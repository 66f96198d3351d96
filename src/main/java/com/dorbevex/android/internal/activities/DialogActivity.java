/*
 * Shows one native campaign, classic or evaluation, as an AlertDialog hosted by this activity.
 * onCreate finds the campaign either by id in the database or as a parcelled object, from the
 * saved state first and the intent otherwise. onResume records the campaign as displayed,
 * onPostResume builds the dialog once, and onDestroy logs the dismissal unless a button handler or
 * onSaveInstanceState has cleared shouldSendInAppDismissedLog. The views inside the dialog call
 * the public on...Tapped and on...Closed methods, which report the action to the NorleNor
 * configuration and usually finish the activity.
 */
package com.dorbevex.android.internal.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.R;
import com.dorbevex.android.internal.FollowActionInfo;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;
import com.dorbevex.android.internal.object.campaigns.content.CampaignButton;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.view.AppEvaluationSecondView;
import com.dorbevex.android.view.AppEvaluationView;
import com.dorbevex.android.view.NativeInAppView;

import java.lang.reflect.Field;

/**
 * Internal activity, used to display native campaigns in a dialog.
 */

public class DialogActivity extends FaBaseActivity implements FaInternalComponent {

	private static final Ln logger = new Ln(DialogActivity.class);
	private static final String EXTRA_DIALOG_VIEW_STATE = "EXTRA_DIALOG_VIEW_STATE";

	/**
	 * Which evaluation screen is showing: the question, or the answer screen after a positive or
	 * negative choice; it is saved so a recreated activity reopens the same screen.
	 */
	public enum DialogView {
		DEFAULT, POSITIVE, NEGATIVE
	}

	public AlertDialog dialog;
	private NorleNor.Configuration norleNorConfiguration;

	private Campaign campaign;

	private String mCampaignId;

	private boolean mCreatedFromSaveInstanceState = false;
	/**
	 * Armed on every resume and cleared when the dismissal is logged elsewhere or state is saved,
	 * so onDestroy logs one dismissal per real close.
	 */
	private boolean shouldSendInAppDismissedLog;

	private DialogView mDialogViewState = DialogView.DEFAULT;

	/**
	 * Id-based intent; the campaign is later read from the database, and only the id goes into
	 * saved state.
	 */
	public static Intent getIntent(Context context, String campaignId) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra("com.dorbevex.internal.CAMPAIGN_ID", campaignId);
		return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
	}

	/**
	 * Object-based intent for campaigns not read from the database; the whole Parcelable campaign
	 * goes into saved state instead of an id.
	 */
	public static Intent getParcelableIntent(Context context, Campaign campaign) {
		Intent intent = new Intent(context, DialogActivity.class);
		intent.putExtra("com.dorbevex.internal.CAMPAIGN_OBJECT", campaign);
		return CampaignWorkerQueue.setFlagForStartingActivity(context, intent);
	}

	@Override
	public void init(Hub hub) {
		super.init(hub);
		this.norleNorConfiguration = hub.getNorleNorConfiguration();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The base onCreate sets hubInitialized and the database reference, so it must run before
		// the campaign lookup below.
		super.onCreate(savedInstanceState);
		try {
			// If the reflective theme lookup fails, the error is logged and the activity keeps its
			// manifest theme.
			setTheme(getHoloDialogTheme());
		} catch (Exception e) {
			logger.e("cannot set app theme", e);
		}

		if (hubInitialized) {
			if (savedInstanceState != null) {
				mCreatedFromSaveInstanceState = true;
				// A missing key falls back to DEFAULT; valueOf throws IllegalArgumentException on
				// a name that is not a constant.
				mDialogViewState = DialogView.valueOf(savedInstanceState.getString(EXTRA_DIALOG_VIEW_STATE, DialogView.DEFAULT.name()));
				mCampaignId = savedInstanceState.getString("com.dorbevex.internal.CAMPAIGN_ID");
			} else {
				mCampaignId = getIntent().getStringExtra("com.dorbevex.internal.CAMPAIGN_ID");
			}

			// An id, from state or intent, always wins over a parcelled object, and
			// mIsCreatedFromDatabase tells onSaveInstanceState which of the two to store.
			if (mCampaignId != null) {
				mIsCreatedFromDatabase = true;
				campaign = database.getCampaign(mCampaignId);
			} else {
				mIsCreatedFromDatabase = false;
				if (savedInstanceState != null) {
					campaign = savedInstanceState.getParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT");
				} else {
					campaign = getIntent().getParcelableExtra("com.dorbevex.internal.CAMPAIGN_OBJECT");
				}
			}

			// A missing database row or extra ends the activity after logging the error, so
			// onPostResume and onDestroy find no campaign.
			if (campaign == null) {
				logCampaignError(mCampaignId, "Unable to create DialogActivity");
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (this.campaign != null && logManager != null) {
			saveDisplayedCampaign(campaign.getIdentifier());
		}
		shouldSendInAppDismissedLog = true;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		// The null check keeps later resumes from stacking a second dialog on the one already
		// shown.
		if (dialog == null && campaign != null) {
			displayCampaignDialog(campaign, mDialogViewState);
		}
	}

	@Override
	public void onDestroy() {
		// This runs before super.onDestroy, which clears the queue's displaying flag and asks for
		// the next campaign.
		if (hubInitialized && campaign != null && shouldSendInAppDismissedLog && logManager != null) {
			logInAppDismissed(campaign.getIdentifier());
			removeDisplayedCampaign();
		}
		super.onDestroy();
	}

	private void displayCampaignDialog(Campaign campaign, DialogView dialogView) {
		logger.d("Dialog Activity #displayCampaignDialog   " + campaign.getCampaignType().name());

		// Campaign types other than these two finish the activity and return before the displayed
		// log.
		if (campaign instanceof ClassicCampaign) {
			displayClassicCampaignDialog((ClassicCampaign) campaign);
		} else if (campaign instanceof EvaluationCampaign) {
			switch (dialogView) {
				case DEFAULT:
					displayEvaluationCampaignDialog((EvaluationCampaign) campaign);
					break;
				case POSITIVE:
				case NEGATIVE:
					displayEvaluationAnswerDialog((EvaluationCampaign) campaign, dialogView);
					break;
			}
		} else {
			logger.e("Not a native campaign, will not be displayed");
			finish();
			return;
		}

		// After recreation the display was already logged by the first instance, so it is not
		// logged twice.
		if (!mCreatedFromSaveInstanceState) {
			logInAppDisplayed(campaign.getIdentifier());
		}
	}

	private void displayClassicCampaignDialog(ClassicCampaign campaign) {
		AlertDialog.Builder builder = getDialogBuilder();

		NativeInAppView view = new NativeInAppView(this, campaign);
		builder.setView(view);
		mapBackButtonToDismiss(builder);
		dialog = builder.create();
		dialog.show();
	}

	private void displayEvaluationCampaignDialog(EvaluationCampaign campaign) {
		AlertDialog.Builder builder = getDialogBuilder();

		AppEvaluationView view = new AppEvaluationView(this, campaign);
		builder.setView(view);
		mapBackButtonToDismiss(builder);
		dialog = builder.create();
		dialog.show();
	}

	private void displayEvaluationAnswerDialog(EvaluationCampaign evaluationCampaign, DialogView dialogView) {
		AlertDialog.Builder builder = getDialogBuilder();

		AppEvaluationSecondView view = new AppEvaluationSecondView(this, evaluationCampaign, dialogView);
		builder.setView(view);
		mapBackButtonToDismiss(builder);
		dialog = builder.create();
		dialog.show();
		// Recording the view here lets onSaveInstanceState keep the answer screen across
		// recreation.
		this.mDialogViewState = dialogView;
	}

	private void mapBackButtonToDismiss(AlertDialog.Builder builder) {
		// Non-cancelable so back does not just hide the dialog and leave an empty activity; the
		// key listener instead dismisses and finishes, and returning false leaves the event
		// unconsumed.
		builder.setCancelable(false);
		builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
					dialog.dismiss();
					finish();
				}
				return false;
			}
		});
	}

	@Override
	public void finish() {
		// The dialog is dismissed before the activity ends so its window does not outlive the
		// activity.
		if (dialog != null) {
			dialog.dismiss();
		}
		super.finish();
	}

	private AlertDialog.Builder getDialogBuilder() {
		return new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AppDialogStyle));
	}

	private int getHoloDialogTheme() throws NoSuchFieldException, IllegalAccessException {
		// Reads the static int field of android.R.style by reflection; lookup failures propagate
		// to the catch in onCreate.
		Field holoLightPanel = android.R.style.class.getDeclaredField("Theme_Holo_Light_Panel");
		return (Integer) holoLightPanel.get(null);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Stores either the id or the campaign object, matching how onCreate will look it up on
		// recreation.
		if (mIsCreatedFromDatabase) {
			outState.putString("com.dorbevex.internal.CAMPAIGN_ID", mCampaignId);
		} else {
			outState.putParcelable("com.dorbevex.internal.CAMPAIGN_OBJECT", campaign);
		}
		outState.putString(EXTRA_DIALOG_VIEW_STATE, mDialogViewState.name());
		// A save means the activity may be recreated rather than closed, so the next onDestroy
		// must not log a dismissal; onResume re-arms it if the user returns.
		shouldSendInAppDismissedLog = false;
		super.onSaveInstanceState(outState);
	}

	public void onNativeAlertCustomButtonTapped(CampaignButton campaignButton) {
		boolean replaceCurrent = campaignButton.doAction(this);
		// The dismissal is logged here with the button ID, and the display ends. The flag is then
		// cleared so onDestroy does not log it again.
		logInAppDismissed(campaign.getIdentifier(), campaignButton.getIdentifier());
		removeDisplayedCampaign();
		norleNorConfiguration.onInAppNativeAction(campaignButton.createActionInfo(campaign));
		shouldSendInAppDismissedLog = false;

		// doAction returning true keeps this activity open, and the flag cleared above stops a
		// second dismissal log when it later ends.
		if (!replaceCurrent) {
			finish();
		}
	}

	public void onCloseButtonTapped() {
		// The dismissal itself is logged later by onDestroy, since the flag is still set.
		norleNorConfiguration.onInAppNativeAction(createActionInfo("inapp.close"));
		finish();
	}

	public void onEvaluationNegativeButtonTapped(EvaluationCampaign campaign) {
		// The question dialog is dismissed before the answer dialog replaces it in the dialog
		// field.
		dialog.dismiss();
		logEvaluationBoosterNegPressed(campaign.getIdentifier());
		displayEvaluationAnswerDialog(campaign, DialogView.NEGATIVE);
	}

	public void onEvaluationPositiveButtonTapped(EvaluationCampaign campaign) {
		dialog.dismiss();
		logEvaluationBoosterPosPressed(campaign.getIdentifier());
		displayEvaluationAnswerDialog(campaign, DialogView.POSITIVE);
	}

	public void onEvaluationRateButtonTapped(EvaluationCampaign campaign) {

		// When the store page opens, the activity stays alive until the result arrives; only a
		// failed redirect finishes it here.
		boolean redirectSuccess = FAWebView.openAppPageInPlayStore(this);

		logEvaluationRatePressed(campaign.getIdentifier());
		norleNorConfiguration.onInAppNativeAction(createActionInfo("inapp.rate"));

		if (!redirectSuccess) {
			logger.e("Couldn't open the App page on the Store");
			finish();
		}
	}

	public void onEvaluationDialogClosed() {
		norleNorConfiguration.onInAppNativeAction(createActionInfo("inapp.close"));

		finish();
	}

	public void onEvaluationDialogPositiveClosed() {
		norleNorConfiguration.onInAppNativeAction(createActionInfo("inapp.positive"));
		finish();
	}

	public void onEvaluationDialogNegativeClosed() {
		norleNorConfiguration.onInAppNativeAction(createActionInfo("inapp.negative"));
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == FAWebView.REQUEST_CODE && campaign instanceof EvaluationCampaign) {
			// the base class finishes on this result, so the dismissal gets logged
			shouldSendInAppDismissedLog = true;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private NorleNor.ActionInfo createActionInfo(String name) {
		// The variable is declared as ActionInfo, so the cast is needed to reach setCampaignName.
		NorleNor.ActionInfo actionInfo = new FollowActionInfo(campaign.getIdentifier(), name);
		((FollowActionInfo) actionInfo).setCampaignName(campaign.getName());

		return actionInfo;
	}
}
