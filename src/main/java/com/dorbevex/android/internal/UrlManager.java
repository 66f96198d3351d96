/*
 * Builds the endpoint URLs the SDK calls from a protocol, environment and domain cached from a
 * settings file, plus a redirection token kept in a second preferences file. Each URL joins the
 * protocol, an optional host label, the environment suffix from getEnvironment, the domain from
 * getDomain and a fixed path. With hasEnvironmentSubdomain set, the host starts with a fixed label
 * or the redirection token and the domain gets a leading dot. Cached values change only through
 * refreshSdkProtocol, and the token only through the constructor and setRedirectionToken.
 */
package com.dorbevex.android.internal;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.URL;

public class UrlManager {

	private final Context mContext;
	private final String mDefaultEnvironmentProtocol;
	private final String mDefaultEnvironment;
	private final String mDefaultEnvironmentDomain;
	private final boolean mHasEnvironmentSubdomain;
	/**
	 * Cached copies of the settings read by refreshSdkProtocol; the URL getters read these fields,
	 * not the settings file, plus the token restored by loadPreferences or set by
	 * setRedirectionToken.
	 */
	private String mEnvironment, mDomain, mRedirectionToken, mProtocol;

	/**
	 * Keys for protocol, environment and domain are read from the settings file returned by
	 * getSettings, while the token key lives in the file named by PREFERENCES_NAME.
	 */
	static final String KEY_PROTOCOL          = "com.dorbevex.prefs.key_protocol";
	static final String KEY_ENVIRONMENT       = "com.dorbevex.prefs.key_environment";
	static final String KEY_DOMAIN            = "com.dorbevex.prefs.key_domain";
	static final String KEY_REDIRECTION_TOKEN = "com.dorbevex.prefs.key_redirection_token";
	static final String PREFERENCES_NAME      = "url_manager.preferences";


	/**
	 * Reads protocol, environment and domain from the "dorbevex_preferences" file, falling back
	 * to the given defaults. It then restores the redirection token, which is kept in a separate
	 * preferences file.
	 */
	public UrlManager(Context context, String defaultEnvironmentProtocol, String defaultEnvironment,
			String defaultEnvironmentDomain, boolean hasEnvironmentSubdomain) {
		mContext = context;
		mDefaultEnvironmentProtocol = defaultEnvironmentProtocol;
		mDefaultEnvironment = defaultEnvironment;
		mDefaultEnvironmentDomain = defaultEnvironmentDomain;
		mHasEnvironmentSubdomain = hasEnvironmentSubdomain;
		refreshSdkProtocol();
		loadPreferences();
	}

	/**
	 * The token is persisted only when non-null, so passing null changes the URLs of this instance
	 * but leaves the stored value for the next instance.
	 */
	public void setRedirectionToken(String token) {
		mRedirectionToken = token;
		savePreferences();
	}

	synchronized public URL getUploadAttributeUrl() {
		String domain = getDomain();
		return createURL(mProtocol +(mHasEnvironmentSubdomain ? "://sor-" + mRedirectionToken : "://") + getEnvironment() + domain + "/api/attribute_values");
	}

	/**
	 * Must be called again after the settings change for later URLs to use them; the constructor
	 * runs it before the token is loaded.
	 */
	public void refreshSdkProtocol() {
		mProtocol = getConfigurationProtocol();
		mEnvironment = getConfigurationEnvironment();
		mDomain = getConfigurationEnvironmentDomain();
	}

	synchronized public URL getAuthUrl() {
		return createURL(mProtocol + (mHasEnvironmentSubdomain ? "://auth" : "://") + getEnvironment() + getDomain() + "/api/deployment");
	}

	synchronized public URL getSessionIdUrl() {
		return getUrlLog("/api/sessionId");
	}

	synchronized public URL getSendLogsUrl() {
		return getUrlLog("/api/logs");
	}

	synchronized public URL getCampaignsUrl() {
		return getUrlLog("/api/campaigns");
	}

	synchronized public URL getHeapDumpUrl() {
		return getUrlLog("/api/heapdump");
	}

	public URL getGDPRDataCollectUrl() {
		return getUrlLog("/api/gdpr/collect");
	}
	public URL getGDPRDeleteDataUrl() {
		return getUrlLog("/api/gdpr/erasure");
	}

	synchronized public URL getNotificationsUrl() {
		return getUrlLog("/api/notification");
	}

	private URL getUrlLog(String path) {
		return createURL(mProtocol + "://" + (mHasEnvironmentSubdomain ? mRedirectionToken : "") + getEnvironment() + getDomain() + path);
	}

	/**
	 * Returns null instead of throwing when the string is not a valid URL, so any getter in this
	 * class can return null.
	 */
	private URL createURL(String url) {
		try {
			return new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private String getEnvironment() {
		// An empty environment adds nothing; otherwise it is appended with a hyphen, so "dev"
		// becomes "-dev" right after the host label.
		return mEnvironment.isEmpty() ? mEnvironment : "-" + mEnvironment;
	}

	private String getDomain() {
		// The dot separates the domain from a host label, so it is added only when such a label is
		// present.
		return (mHasEnvironmentSubdomain ? "." : "") + mDomain;
	}

	public URL getDeviceRegistrationURL() {
		String environment = getEnvironment();
		String domain = getDomain();
		return createURL(mProtocol + (mHasEnvironmentSubdomain ? "://api" : "://") + environment + domain + "/api/user_test_devices/register_device_id");
	}

	private void savePreferences() {
		// Skipping null keeps the stored token; apply queues the write asynchronously, so the
		// constructor of a new instance may read it only once the write has landed.
		if (mRedirectionToken != null) {
			mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
					.putString(KEY_REDIRECTION_TOKEN, mRedirectionToken)
					.apply();
		}
	}

	private void loadPreferences() {
		mRedirectionToken = mContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
				.getString(KEY_REDIRECTION_TOKEN, null);
	}


	public String getConfigurationProtocol() {
		return getSettings().getString(KEY_PROTOCOL, mDefaultEnvironmentProtocol);
	}

	public String getConfigurationEnvironment() {
		return getSettings().getString(KEY_ENVIRONMENT, mDefaultEnvironment);
	}

	public String getConfigurationEnvironmentDomain() {
		return getSettings().getString(KEY_DOMAIN, mDefaultEnvironmentDomain);
	}

	SharedPreferences getSettings() {
		return mContext.getSharedPreferences("dorbevex_preferences", Context.MODE_PRIVATE);
	}
}
