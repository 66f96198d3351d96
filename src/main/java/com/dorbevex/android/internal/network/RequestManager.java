/*
 * Carries out each backend call. It builds a request object from the API mode and a URL from
 * UrlManager, sends it through HttpRequester, casts the result to the expected response type, and
 * reads the "success" flag and payload from the JSON. callAuth sets the API-key status and
 * redirection token, and most other methods return early when Configuration.isApiKeyOk() is false,
 * so callAuth must succeed before they reach the network. What those early exits return differs:
 * true for sessions, attributes, logs and tokens, and false or null elsewhere. Heap-dump methods
 * throw on a missing response, while the rest log and return false or null.
 */
package com.dorbevex.android.internal.network;

import android.text.TextUtils;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.Configuration;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.UrlManager;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.logger.LogManager;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.push.PushType;
import com.dorbevex.android.internal.utils.Ln;
import com.dorbevex.android.internal.utils.UnzipUtility;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestManager {

    private static final Ln logger = new Ln(RequestManager.class);
    /**
     * The URL manager, API mode and hub are read once at construction; the URL manager's
     * redirection token can later be changed by callAuth.
     */
    private final UrlManager urlManager;
    private final HttpRequester httpRequester;
    /**
     * Stays null until setLogManager is called; campaign error reporting and the template-download
     * notice depend on it.
     */
    private LogManager mLogManager;

    private final NorleNor.ApiMode apiMode;
    private final Hub hub;

    public RequestManager(Hub hub) {
        this(null, hub);
    }

    /**
     * A null requester is replaced by one built from the hub's context, which lets a caller supply
     * its own requester.
     */
    public RequestManager(HttpRequester httpRequester, Hub hub) {
        this.urlManager = hub.getUrlManager();
        if (httpRequester == null) {
            this.httpRequester = new HttpRequester(hub.getContext());
        } else {
            this.httpRequester = httpRequester;
        }
        this.apiMode = hub.getNorleNorConfiguration().getApiMode();
        this.hub = hub;
    }

    /**
     * Sentinel values the server may send in "service_domain" instead of a real redirection token.
     */
    private static String INVALID = "invalid";
    private static String DISALLOWED = "disallowed";

    /**
     * Returns true without any network call when authentication is not required. A server reply of
     * success true must carry both "countryCode" and "service_domain" in "result", or the
     * JSONException marks the key INVALID and returns false. "disallowed" and "invalid" set the
     * matching status. Any other non-empty value becomes the redirection token and marks the key
     * OK. An empty value leaves the status unchanged, and so does a server reply of success false.
     */
    public boolean callAuth() {
        if (!Configuration.shouldAuthenticate()) {
            return true;
        }

        HTTPAuthorization httpAuths = new HTTPAuthorization(apiMode, urlManager.getAuthUrl());
        boolean success = true;
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(httpAuths);
        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            if (jsonResponse != null) {
                try {
                    success = jsonResponse.getBoolean("success");
                    if (success) {
                        JSONObject resultJSONObject = jsonResponse.getJSONObject("result");
                        String countryCode = resultJSONObject.getString("countryCode");
                        String redirectionToken = resultJSONObject.getString("service_domain");

                        //Change host URL if requested
                        if (!TextUtils.isEmpty(countryCode)) {
                            hub.setCountryCode(countryCode);
                        }
                        if (!TextUtils.isEmpty(redirectionToken)) {
                            if (redirectionToken.equals(DISALLOWED)) {
                                Configuration.setApiKeyStatus(Configuration.ApiKeyStatus.DISALLOWED);
                            } else if (redirectionToken.equals(INVALID)) {
                                Configuration.setApiKeyStatus(Configuration.ApiKeyStatus.INVALID);
                            } else {
                                urlManager.setRedirectionToken(redirectionToken);
                                Configuration.setApiKeyStatus(Configuration.ApiKeyStatus.OK);
                            }
                        }
                    }
                } catch (JSONException exception) {
                    Configuration.setApiKeyStatus(Configuration.ApiKeyStatus.INVALID);
                    logger.e("Cannot read JSON for Subdomain request", exception);
                    success = false;
                }
            } else {
                success = false;
            }
        } else {
            success = false;
        }

        // Runs on every outcome. The flag cleared just after this is also cleared on failure, so
        // later calls return true without trying again unless the flag is set once more.
        hub.printSDKValidatorMessageInConsoleLog();

        // If an authentification process has been made, prevent any new one.
        Configuration.setShouldAuthenticate(false);

        return success;
    }

    /**
     * Skips the request and reports true when the API key is not OK. The session id is written
     * into the given session only when the server reports success and supplies "result.sessionId".
     * A null response or result returns false.
     */
    public boolean getSessionId(Session session) {
        if (!Configuration.isApiKeyOk()) {
            return true;
        }

        HTTPSession httpSession = new HTTPSession(apiMode, session, this.urlManager.getSessionIdUrl());
        boolean success = false;
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(httpSession);

        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            if (jsonResponse != null) {
                try {
                    success = jsonResponse.getBoolean("success");
                    int errorCode = 0;
                    // The nested try makes "errorCode" optional, so its absence does not discard
                    // the success value already read. Code 1 marks the key INVALID, which makes
                    // every later isApiKeyOk-guarded call in this class skip its request.
                    try {
                        errorCode = jsonResponse.getInt("errorCode");
                        if (errorCode == 1) {
                            Configuration.setApiKeyStatus(Configuration.ApiKeyStatus.INVALID);
                            logger.e("Could not get session Id because api key is invalid.");
                        }
                    } catch (JSONException ignored) {
                    }

                    if (success) {
                        JSONObject jsonObject = jsonResponse.getJSONObject("result");
                        session.setSessionId(jsonObject.getString("sessionId"));
                    }
                } catch (JSONException exception) {
                    logger.e("Cannot read JSON for SessionId request", exception);
                    success = false;
                }
            }
        }
        return success;
    }

    /**
     * Reports true without sending when the API key is not OK. Otherwise it returns the server's
     * "success" flag, and false for a null response, a null result or an unreadable flag.
     */
    public boolean upload(List<FAAttribute> attributes, String gaid) {
        if (!Configuration.isApiKeyOk()) {
            return true;
        }

        HTTPAttribute httpAttribute = new HTTPAttribute(this.apiMode, attributes, this.urlManager.getUploadAttributeUrl(), gaid);
        boolean success = false;
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(httpAttribute);
        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            try {
                if (jsonResponse != null) {
                    success = jsonResponse.getBoolean("success");
                }
            } catch (Exception exception) {
                logger.e("Cannot read attributes upload responses : " + jsonResponse.toString());
            }
        }
        return success;
    }

    /**
     * Unlike the other requests, this has no API-key check and does not read "success". It returns
     * the raw JSON result, or null when nothing came back, and leaves interpretation to the
     * caller.
     */
    public JSONObject registerDevice(String deviceToken)  {
        HTTPDevice.Register httpDeviceRegistration = new HTTPDevice.Register(apiMode, deviceToken, urlManager.getDeviceRegistrationURL());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) httpRequester.send(httpDeviceRegistration);

        if (httpResponse != null) {
            return httpResponse.getResult();
        }

        return null;
    }

    /**
     * A null list fails with NullPointerException at size(). An empty list, like a key that is not
     * OK, reports true without a request.
     */
    public boolean sendLogsToServer(List<Session> sessions) {
        if (!Configuration.isApiKeyOk()) {
            return true;
        }
        boolean success = false;
        if (sessions.size() == 0) {
            logger.d("No session to send, skipping");
            return true;
        }
        HTTPLogs httpLogs = new HTTPLogs(this.apiMode, sessions, this.urlManager.getSendLogsUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(httpLogs);
        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            if (jsonResponse != null) {
                try {
                    success = jsonResponse.getBoolean("success");
                } catch (JSONException exception) {
                    logger.d("Cannot read JSON for SessionId request " + exception);
                }
            }
        }
        return success;
    }

    /**
     * Sends the token together with the allowed flag and push type. The result is the server's
     * "success" flag, with false for any missing or unreadable reply.
     */
    public boolean sendNotificationToken(String deviceToken, boolean allowed, PushType type) {
        if (!Configuration.isApiKeyOk()) {
            return true;
        }
        HTTPPushNotification httpRequest = new HTTPPushNotification(this.apiMode, deviceToken, allowed, this.urlManager.getNotificationsUrl(), type);
        HTTPResponse.JSON result = (HTTPResponse.JSON) this.httpRequester.send(httpRequest);
        boolean success = false;
        if (result != null) {
            JSONObject jsonResponse = result.getResult();
            if (jsonResponse != null) {
                try {
                    success = jsonResponse.getBoolean("success");
                } catch (JSONException exception) {
                    logger.e("Cannot read JSON result for Notification token", exception);
                }
            }
        }
        return success;
    }

    /**
     * Returns null both when the key is not OK and when the request or parsing fails, so callers
     * cannot tell these cases apart. This manager is passed to Campaign.parseList.
     */
    public List<Campaign> getCampaigns() {
        if (!Configuration.isApiKeyOk()) {
            return null;
        }

        HTTPCampaign httpCampaign = new HTTPCampaign(this.apiMode,this.urlManager.getCampaignsUrl());
        List<Campaign> campaignList = null;
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(httpCampaign);

        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();

            if (jsonResponse != null) {
                try {
                    boolean success = jsonResponse.getBoolean("success");

                    if (success) {
                        JSONObject result = jsonResponse.getJSONObject("result");
                        campaignList = Campaign.parseList(result,this);
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read JSON for Campaigns request", e);
                }
            }
        }
        return campaignList;
    }

    /**
     * Measures the serialized JSON in bytes using the platform default charset, not in characters,
     * so multi-byte characters count more than once.
     */
    public int getSessionsByteSize(List<Session> sessions) {
        JSONArray jsonArray = HTTPLogs.sessionsToJSON(sessions);
        return jsonArray.toString().getBytes().length;
    }

    public int getSessionByteSize(Session session) {
        JSONObject jsonArray = HTTPLogs.sessionToJSON(session);
        return jsonArray.toString().getBytes().length;
    }

    /**
     * Handles each campaign on its own, so one failure does not stop the rest. The result is true
     * if at least one campaign ends up ready for display. The downloaded temporary file is moved
     * to the campaign's zip path and unzipped into its output folder.
     */
    public boolean downloadInAppTemplates(List<InAppTemplateCampaign> messages, boolean logUnsuccessfulDownload) {
        if (!Configuration.isApiKeyOk()) {
            return false;
        }

        boolean success = false;
        for (InAppTemplateCampaign campaign : messages) {
            HTTPCampaign.InAppTemplate inAppTemplateRequest = new HTTPCampaign.InAppTemplate(this.apiMode, campaign);
            HTTPResponse.File httpResponse = (HTTPResponse.File) this.httpRequester.send(inAppTemplateRequest);

            if (httpResponse != null) {
                File zippedFile = httpResponse.getResult();

                if (zippedFile != null) {
                    String campaignId = campaign.getIdentifier();
                    // Get temp zip File
                    File zipFile = InAppTemplateManager.getZipFile(campaignId);
                    // renameTo returns false instead of throwing, for example across file systems.
                    // In that case the campaign is kept and only an error is reported.
                    if (zippedFile.renameTo(zipFile)) {
                        // Get out destination File
                        File destination = InAppTemplateManager.getOutFolder(campaignId);
                        // Unzip correctly
                        UnzipUtility unzipper = new UnzipUtility(zipFile.getAbsolutePath(), destination.getAbsolutePath());
                        boolean unzipped = unzipper.unzip();
                        // A failed unzip is treated as a zip slip, and the campaign is deleted
                        // whether or not logging is enabled.
                        if (!unzipped) { // Zip Slip protection
                            final String logMessage = "Found a zip slip security issue while unzipping template for campaign " + campaignId;
                            if (logUnsuccessfulDownload) {
                                logCampaignError(campaignId, logMessage);
                            }
                            campaign.delete(hub.getDatabase());
                            continue;
                        }
                        // Success depends on InAppTemplateManager judging the campaign
                        // displayable, not on the unzip alone.
                        if (InAppTemplateManager.isReadyForDisplay(campaign)) {
                            success = true;
                        }
                    } else {
                        if (logUnsuccessfulDownload) {
                            final String logMessage = "Unable to move " + zippedFile.getAbsolutePath() + " to " + zipFile.getAbsolutePath();
                            logCampaignError(campaign.getIdentifier(), logMessage);
                        }
                    }
                } else {
                    if (logUnsuccessfulDownload) {
                        final String logMessage = "Couldn't load template (Http response status code : " + httpResponse.getStatusCode() + ")";
                        logCampaignError(campaign.getIdentifier(), logMessage);
                    }
                }
            } else {
                if (logUnsuccessfulDownload) {
                    logCampaignError(campaign.getIdentifier(), "Unable to load template");
                    campaign.delete(hub.getDatabase());
                }
            }
        }
        // The download notice needs at least one ready campaign, logging enabled and a log
        // manager.
        if(success && mLogManager != null && logUnsuccessfulDownload) {
            mLogManager.logInAppTemplatesDownloaded();
        }
        return success;
    }

    /**
     * Both the collect and delete URLs are passed, and HTTPGDPR chooses between them. optBoolean
     * with a false default makes a missing flag count as failure.
     */
    public boolean GDPRData(GDPR gdprData) {
        if (!Configuration.isApiKeyOk()) {
            return false;
        }
        HTTPGDPR request = new HTTPGDPR(this.apiMode, gdprData, this.urlManager.getGDPRDataCollectUrl(), this.urlManager.getGDPRDeleteDataUrl());
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(request);
        boolean success = false;

        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            success = jsonResponse != null && jsonResponse.optBoolean("success", false);
        }

        return success;
    }

    /**
     * Gets chunks names that have been successfully uploaded
     *
     * @param heapDumpTimestamp used to identify the current heap dump
     * @return All chunk names previously uploaded
     */
    public String[] getHeapDumpChunksUploadingProgress(Date heapDumpTimestamp) throws Exception {
        if (!Configuration.isApiKeyOk()) {
            return null;
        }

        String[] chunksName = null;
        HTTPHeapDump getProgressReq = new HTTPHeapDump(this.apiMode, this.urlManager.getHeapDumpUrl(), heapDumpTimestamp);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(getProgressReq);

        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            if (jsonResponse != null) {
                try {
                    if (jsonResponse.getBoolean("success") && jsonResponse.getBoolean("send_file")) {
                        JSONArray chunksNameArray = jsonResponse.getJSONArray("uploaded_chunks");
                        chunksName = new String[chunksNameArray.length()];
                        for (int i = 0; i < chunksNameArray.length(); i++) {
                            chunksName[i] = chunksNameArray.getString(i);
                        }
                    }
                } catch (JSONException e) {
                    throw new Exception("Error parsing JSON for HeapDump request", e);
                }
            } else {
                throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
            }
        } else {
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
        }
        return chunksName;
    }

    /**
     * Sends the heap-dump query with a null timestamp. "send_file" is read only when "success" is
     * true, so a server failure yields false, not an exception.
     */
    public boolean getHeapDumpUploadingAuthorization() throws Exception {
        if (!Configuration.isApiKeyOk()) {
            return false;
        }

        boolean sendFile = false;
        HTTPHeapDump getProgressReq = new HTTPHeapDump(this.apiMode, this.urlManager.getHeapDumpUrl(), null);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(getProgressReq);

        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            if (jsonResponse != null) {
                try {
                    boolean success = jsonResponse.getBoolean("success");
                    if (success) {
                        sendFile = jsonResponse.getBoolean("send_file");
                    }
                } catch (JSONException e) {
                    throw new Exception("Error parsing JSON for HeapDump request", e);
                }
            } else {
                throw new Exception("HTTPResponse.getResult() for HeapDump request returned a null JSONObject");
            }
        } else {
            throw new Exception("HTTPRequester.send() for HeapDump request returned a null HTTPResponse");
        }
        return sendFile;
    }

    /**
     * @param heapDumpTimestamp to identify the heap dump
     * @param chunkFile the actual chunk to upload
     * @param chunkName to identify the current chunk
     */
    public boolean uploadHeapDumpChunk(Date heapDumpTimestamp, File chunkFile, String chunkName) throws Exception {
        if (!Configuration.isApiKeyOk()) {
            return false;
        }

        boolean success = false;
        HTTPHeapDumpChunk uploadChunkReq = new HTTPHeapDumpChunk(this.apiMode, this.urlManager.getHeapDumpUrl(), heapDumpTimestamp, chunkName, chunkFile);
        HTTPResponse.JSON httpResponse = (HTTPResponse.JSON) this.httpRequester.send(uploadChunkReq);

        if (httpResponse != null) {
            JSONObject jsonResponse = httpResponse.getResult();
            if (jsonResponse != null) {
                try {
                    success = jsonResponse.getBoolean("success");
                } catch (JSONException e) {
                    throw new Exception("Error parsing JSON for HeapDumpChunk request", e);
                }
            } else {
                throw new Exception("HTTPResponse.getResult() for HeapDumpChunk request returned a null JSONObject (" + chunkFile.getAbsolutePath() + ")");
            }
        } else {
            throw new Exception("HTTPRequester.send() for HeapDumpChunk request returned a null HTTPResponse (" + chunkFile.getAbsolutePath() + ")");
        }
        return success;
    }

    /**
     * Forwards to the log manager when one is set, and otherwise only writes a local error naming
     * the message.
     */
    public void logCampaignError(String campaignId, String errorMessage) {
        if(mLogManager != null) {
            mLogManager.logCampaignError(campaignId, errorMessage);
        } else {
            logger.e("Unable to send the FALogNameCampaignError (" + errorMessage + ") because logManager is null");
        }
    }

    /**
     * mLogManager is not final, so it can be replaced, or cleared by passing null.
     */
    public void setLogManager(LogManager logManager) {
        this.mLogManager = logManager;
    }
}
