/*
 * Base activity for campaign screens that connects to the SDK hub and marks the campaign queue as
 * busy while the screen lives. onCreate asks NorleNorInternal to initialise the component, sets
 * the queue's displaying flag and restores shouldSendLogs and mIsCreatedFromDatabase from saved
 * state or the intent. onDestroy clears the flag and asks the queue to show the next campaign. The
 * protected log methods forward to the LogManager only while shouldSendLogs is true, so a screen
 * opened with logging off sends none of them.
 */
package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.FAWebView;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.service.CampaignWorkerQueue;
import com.dorbevex.android.internal.storage.Database;

import java.util.Map;

/*package*/class FaBaseActivity extends Activity implements FaInternalComponent {

	private static String KEY_SHOULD_SEND_LOGS = "should_send_logs";
	private static String KEY_IS_CREATED_FROM_DB = "is_created_from_db";

	protected LogManager logManager;
	private CampaignWorkerQueue mCampaignWorkerQueue;
	protected Database database;

	protected boolean hubInitialized;
	protected boolean shouldSendLogs;
	/**
	 * Set by subclasses on first creation; this class only saves and restores it.
	 */
	protected boolean mIsCreatedFromDatabase;

	@Override
	public void init(Hub hub) {
		this.mCampaignWorkerQueue = hub.getCampaignWorkerQueue();
		this.database = hub.getDatabase();
		this.logManager = hub.getLogManager();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Runs before super.onCreate so that subclasses see hubInitialized and the hub references
		// from their own onCreate; when it fails, the queue flag is left untouched.
		hubInitialized = NorleNorInternal.componentInit(this);
		if (!hubInitialized) {
			Log.d(getClass().getName(), "NorleNor SDK not initialized...");
		} else {
			mCampaignWorkerQueue.isDisplayingCampaign.set(true);
		}
		if (savedInstanceState != null) {
			shouldSendLogs = savedInstanceState.getBoolean(KEY_SHOULD_SEND_LOGS);
			mIsCreatedFromDatabase = savedInstanceState.getBoolean(KEY_IS_CREATED_FROM_DB);
		} else {
			// The intent extra key "should_send_log" differs from the saved-state key; logging
			// defaults to on when the extra is absent.
			shouldSendLogs = getIntent().getBooleanExtra("should_send_log", true);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	public void finish() {
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (hubInitialized) {
			// The flag is cleared before shouldDisplayCampaign so the queue sees no campaign on
			// screen when it picks the next one.
			mCampaignWorkerQueue.isDisplayingCampaign.set(false);
			mCampaignWorkerQueue.shouldDisplayCampaign();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A page opened by FAWebView always ends the activity, whatever the result code.
		if (requestCode == FAWebView.REQUEST_CODE) {
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean(KEY_SHOULD_SEND_LOGS, shouldSendLogs);
		outState.putBoolean(KEY_IS_CREATED_FROM_DB, mIsCreatedFromDatabase);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Each wrapper below drops the call when shouldSendLogs is false, so callers need not check it
	 * themselves.
	 */
	protected void logEvaluationRatePressed(String campaignId) {
		if (shouldSendLogs) logManager.logEvaluationRatePressed(campaignId);
	}

	protected void logEvaluationBoosterPosPressed(String campaignId) {
		if (shouldSendLogs) logManager.logEvaluationBoosterPosPressed(campaignId);
	}

	protected void logEvaluationBoosterNegPressed(String campaignId) {
		if (shouldSendLogs) logManager.logEvaluationBoosterNegPressed(campaignId);
	}

	protected void logCampaignAction(Map<String, String> values) {
		if (shouldSendLogs) logManager.logCampaignAction(values);
	}

	protected void logInAppDisplayed(String campaignId) {
		if (shouldSendLogs) logManager.logInAppDisplayed(campaignId);
	}

	protected void logInAppDismissed(String campaignId) {
		if (shouldSendLogs) logManager.logInAppDismissed(campaignId);
	}

	protected void logInAppDismissed(String campaignId, String campaignButtonId) {
		if (shouldSendLogs) logManager.logInAppDismissed(campaignId, campaignButtonId);
	}

	protected void logCampaignError(String campaignId, String reason) {
		if (shouldSendLogs) logManager.logCampaignError(campaignId, reason);
	}

	protected void saveDisplayedCampaign(String campaignId) {
		if (shouldSendLogs) logManager.saveDisplayedCampaign(campaignId);
	}

	protected void removeDisplayedCampaign() {
		if (shouldSendLogs) logManager.removeDisplayedCampaign();
	}

}
