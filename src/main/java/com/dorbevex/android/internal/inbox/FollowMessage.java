/*
 * A mutable inbox message, push or in-app, filled through setters and read through the
 * NorleNor.Message interface. Besides holding data, it can show an in-app campaign again and
 * cancel its system notification. displayInApp takes the Context and RequestWorkerQueue from the
 * internal hub and rebuilds a campaign from rawData according to type. It then either redisplays
 * that campaign or, for a template that is not ready, queues it to load in the background.
 * cancelNotification uses identifier and notificationId together as the notification's tag and id.
 */
package com.dorbevex.android.internal.inbox;

import android.app.NotificationManager;
import android.content.Context;

import com.norlenor.NorleNor;
import com.norlenor.internal.FaInternalComponent;
import com.norlenor.internal.NorleNorInternal;
import com.dorbevex.android.internal.Hub;
import com.dorbevex.android.internal.network.InAppTemplateManager;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.ClassicCampaign;
import com.dorbevex.android.internal.object.campaigns.EvaluationCampaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.InAppUrlCampaign;
import com.dorbevex.android.internal.service.RequestWorkerQueue;
import com.dorbevex.android.internal.utils.Ln;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowMessage implements NorleNor.Message {

    /**
     * Layout values a message may carry.
     */
    public static final String LAYOUT_FULL_SCREEN = "fullscreen";
    public static final String LAYOUT_POPUP = "popup";
    public static final String LAYOUT_NOTIFICATION = "notif";
    /**
     * Type values; displayInApp switches on these four to choose the campaign parser.
     */
    public static final String TYPE_NATIVE = "native";
    public static final String TYPE_EVALUATION = "evaluation";
    public static final String TYPE_TEMPLATE = "template";
    public static final String TYPE_URL = "url";

    public static final String EXTRA_SHOULD_SEND_LOG = "should_send_log";

    private String title;

    private String body;

    /**
     * Paired with identifier in NotificationManager.cancel.
     */
    private int notificationId;

    private boolean isNotificationDismissed;

    private String openingUrl;

    private String category;

    /**
     * Used as the campaign id when parsing in displayInApp and as the notification tag when
     * cancelling.
     */
    private String identifier;

    private boolean isRead;

    private String layout;

    /**
     * The map object never changes; setParams replaces its contents, and getParameters returns
     * this same map, so callers can modify it.
     */
    private final Map<String, String> parameters = new HashMap<>();

    private boolean mIsSilentPush;

    /**
     * JSON the campaign is parsed from in displayInApp, and also set as that campaign's content.
     */
    private JSONObject rawData;

    private Date receivedDate;

    private String type;

    private String contentUrl;

    /**
     * Gates displayInApp; InboxManager also archives messages according to this flag and isPush.
     */
    private boolean isInApp;

    private boolean isPush;

    private Ln logger = new Ln(FollowMessage.class);

    public FollowMessage() {
    }

    public void setTitle(String pTitle) {
        title = pTitle;
    }

    public void setBody(String pBody) {
        body = pBody;
    }

    public void setNotificationId(int pIdNotification) {
        notificationId = pIdNotification;
    }

    public void setIsNotificationDismissed(boolean pIsNotificationDismissed) {
        isNotificationDismissed = pIsNotificationDismissed;
    }

    public void setOpeningUrl(String pOpeningUrl) {
        openingUrl = pOpeningUrl;
    }

    public void setCategory(String pCategory) {
        category = pCategory;
    }

    public void setIdentifier(String pId) {
        identifier = pId;
    }

    public void setIsRead(boolean pIsRead) {
        isRead = pIsRead;
    }

    public void setLayout(String pLayout) {
        layout = pLayout;
    }

    /**
     * Clearing first drops keys absent from pParams; pParams must not be null, since putAll needs
     * a map.
     */
    public void setParams(Map<String, String> pParams) {
        if (!parameters.isEmpty())
            parameters.clear();

        parameters.putAll(pParams);
    }

    public void setRawData(JSONObject pAction) {
        this.rawData = pAction;
    }

    public void setDate(Date pDate) {
        this.receivedDate = pDate;
    }

    public void setType(String pType) {
        this.type = pType;
    }

    public void setContentUrl(String pContentUrl) {
        this.contentUrl = pContentUrl;
    }

    public void setIsInApp(boolean pIsInApp) {
        this.isInApp = pIsInApp;
    }

    public void setIsPush(boolean pIsPush) {
        this.isPush = pIsPush;
    }

    public void setIsSilentPush(boolean pIsSilentPush) {
        this.mIsSilentPush = pIsSilentPush;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public int getNotificationId() {
        return notificationId;
    }

    @Override
    public Date getDate() {
        return receivedDate;
    }

    @Override
    public boolean isRead() {
        return isRead;
    }

    @Override
    public boolean isNotificationDismissed() {
        return isNotificationDismissed;
    }

    @Override
    public String getType() {
        return type;
    }

    public JSONObject getRawData() {
        return rawData;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getOpeningUrl() {
        return openingUrl;
    }

    @Override
    public String getCategory() {
        return category;
    }

    @Override
    public Map<String, String> getParameters() {
        return parameters;
    }

    @Override
    public String getContentUrl() {
        return contentUrl;
    }

    @Override
    public String getLayout() {
        return layout;
    }

    @Override
    public boolean isInApp() {
        return isInApp;
    }

    @Override
    public boolean isPush() {
        return isPush;
    }

    @Override
    public boolean isSilent() {
        return mIsSilentPush;
    }

    @Override
    public void displayInApp() {
        // One-element arrays let the anonymous init callback pass values out, because captured
        // locals must be effectively final; they are read after componentInit returns.
        final Context[] lContext = new Context[1];
        final RequestWorkerQueue[] lRequestWorkerQueue = new RequestWorkerQueue[1];

        NorleNorInternal.componentInit(new FaInternalComponent() {
            @Override
            public void init(Hub hub) {
                lContext[0] = hub.getContext();
                lRequestWorkerQueue[0] = hub.getRequestWorkerQueue();
            }
        });
        try {
            Campaign sCampaign = null;
            // Stays true except in the template case, where it takes the result of
            // InAppTemplateManager.isReadyForDisplay.
            boolean shouldRedisplay = true;

            // For a message that is not in-app, or a type other than the four listed, sCampaign
            // stays null and nothing is shown.
            if (isInApp) {
                switch (type) {
                    case TYPE_NATIVE:
                        sCampaign = ClassicCampaign.parse(identifier, rawData);
                        break;
                    case TYPE_EVALUATION:
                        sCampaign = EvaluationCampaign.parse(identifier, rawData);
                        break;
                    case TYPE_TEMPLATE:
                        sCampaign = InAppTemplateCampaign.parse(identifier, rawData);
                        shouldRedisplay = InAppTemplateManager.isReadyForDisplay(sCampaign);
                        break;
                    case TYPE_URL:
                        sCampaign = InAppUrlCampaign.parse(identifier, rawData);
                        break;
                }
            }

            // The campaign gets the same rawData as content before it is shown or loaded.
            if (sCampaign != null) {
                sCampaign.setContent(rawData);
                // shouldRedisplay can be false only in the template case, so the cast to
                // InAppTemplateCampaign in the else branch holds.
                if (shouldRedisplay)
                    sCampaign.redisplayCampaign(lContext[0]);
                else
                    lRequestWorkerQueue[0].loadCampaignInBackground((InAppTemplateCampaign) sCampaign);
            }
        } catch (JSONException e) {
            // Only JSON parse errors are caught here; they are logged and nothing is shown.
            logger.e("Unable to display In-App. " + e.getMessage());
        }
    }

    @Override
    public void cancelNotification(Context pContext) {
        // With a null context or no NotificationManager, nothing happens. cancel matches both tag
        // and id, e.g. tag "m1" with id 7 removes only that notification.
        if (pContext != null) {
            NotificationManager nm = ((NotificationManager) pContext.getSystemService(Context.NOTIFICATION_SERVICE));

            if (nm != null)
                nm.cancel(identifier, notificationId);
        }
    }
}
