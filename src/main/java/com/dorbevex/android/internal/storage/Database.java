/*
 * Keeps the SDK's local data in one SQLite file through SQLiteOpenHelper, which creates six tables
 * in onCreate. Every public method fetches the writable or readable database on each call, writes
 * model objects into ContentValues, and reads them back through private query helpers that build
 * objects by column index. Column order in the CREATE TABLE statements is therefore part of the
 * read logic. Campaigns and inbox messages are stored as JSON text and parsed again on each read.
 * Rows that fail to parse are logged and skipped, so one bad row does not hide the rest.
 */
package com.dorbevex.android.internal.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.GDPR;
import com.dorbevex.android.internal.attribute.FAAttribute;
import com.dorbevex.android.internal.inbox.FollowMessage;
import com.dorbevex.android.internal.inbox.InboxManager;
import com.dorbevex.android.internal.logger.Log;
import com.dorbevex.android.internal.logger.Session;
import com.dorbevex.android.internal.network.JsonUtils;
import com.dorbevex.android.internal.object.campaigns.Campaign;
import com.dorbevex.android.internal.object.campaigns.InAppTemplateCampaign;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTrigger;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEvent;
import com.dorbevex.android.internal.object.campaigns.trigger.CampaignTriggerEventConf;
import com.dorbevex.android.internal.utils.Ln;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's SQLite store: sessions and their logs until the backend has them, attribute changes
 * and GDPR requests until sent, the campaigns with their display state and trigger counts, and the
 * inbox messages.
 */
public class Database extends SQLiteOpenHelper {
    private static final Ln logger = new Ln(Database.class);
    private static final String NAME = "norlenor.db";
    /**
     * onCreate runs only when the file does not yet exist, so an installed database keeps its
     * tables unless this number rises.
     */
    private static final int VERSION = 1;

    public Database(Context context) {
        super(context, NAME, null, VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // querySessions reads by position: 0 local_id, 1 session_id, 2 start_date, 3 end_date, 4
        // opt_in, 5 max_background. Dates are epoch milliseconds.
        db.execSQL("CREATE TABLE sessions (local_id INTEGER PRIMARY KEY, session_id TEXT, start_date INTEGER, end_date INTEGER, opt_in INTEGER, max_background INTEGER)");
        // sent defaults to 0, so every newly saved log counts as not sent until markLogSent sets
        // it.
        db.execSQL("CREATE TABLE logs (id INTEGER PRIMARY KEY AUTOINCREMENT, session_local_id INTEGER, type INTEGER, name TEXT, date INTEGER, details TEXT, details_json INTEGER, user_id TEXT, sent INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE attributes (id INTEGER PRIMARY KEY AUTOINCREMENT, attribute_key TEXT, value TEXT, type TEXT, operation TEXT, date INTEGER)");
        db.execSQL("CREATE TABLE gdpr (id TEXT PRIMARY KEY, type TEXT, user_id TEXT, device_id TEXT, date INTEGER)");
        // The three flags default to 0, so an inserted campaign starts not triggered, not viewed
        // and not canceled.
        db.execSQL("CREATE TABLE campaigns (identifier TEXT PRIMARY KEY, data TEXT, trigger_state TEXT, triggered INTEGER DEFAULT 0, viewed INTEGER DEFAULT 0, canceled INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE messages (identifier TEXT PRIMARY KEY, kind TEXT, data TEXT, read_state INTEGER, date INTEGER)");
    }

    /**
     * Runs only when VERSION exceeds the version stored on the device, and makes no changes.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // Sessions and logs

    public void insertSession(Session session) {
        // end_date is left out so it stays NULL, which is how getOpenSessions finds the session;
        // inserting an existing local_id again keeps the first row.
        ContentValues values = new ContentValues();
        values.put("local_id", session.getLocalId());
        values.put("session_id", session.getSessionId());
        values.put("start_date", session.getStartDate().getTime());
        values.put("opt_in", session.isOptIn() ? 1 : 0);
        values.put("max_background", session.getMaxBackgroundTimeWithinSession());
        getWritableDatabase().insertWithOnConflict("sessions", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void closeSession(Session session) {
        ContentValues values = new ContentValues();
        // getEndDate must be set before this call, since getTime is called on it directly.
        values.put("end_date", session.getEndDate().getTime());
        getWritableDatabase().update("sessions", values, "local_id = ?", args(session.getLocalId()));
    }

    public Session getSession(Long localId) {
        List<Session> sessions = querySessions("local_id = ?", args(localId));
        // Returns null when no row has that local id.
        return sessions.isEmpty() ? null : sessions.get(0);
    }

    public List<Session> getOpenSessions() {
        return querySessions("end_date IS NULL", null);
    }

    public List<Session> getOptInSessions() {
        return querySessions("opt_in = 1", null);
    }

    public List<Session> getOptInSessionsWithoutSessionId() {
        // These sessions are waiting for a server session id, which saveSessionId later fills in.
        return querySessions("opt_in = 1 AND session_id IS NULL", null);
    }

    public void saveSessionId(Session session) {
        ContentValues values = new ContentValues();
        values.put("session_id", session.getSessionId());
        getWritableDatabase().update("sessions", values, "local_id = ?", args(session.getLocalId()));
    }

    public void deleteSessionAndLogs(Session session) {
        SQLiteDatabase db = getWritableDatabase();
        // Logs are deleted before their session row; both deletes match the session's local id.
        db.delete("logs", "session_local_id = ?", args(session.getLocalId()));
        db.delete("sessions", "local_id = ?", args(session.getLocalId()));
    }

    private List<Session> querySessions(String selection, String[] selectionArgs) {
        List<Session> sessions = new ArrayList<>();
        // A null column list returns every column in table order, which the indexes below depend
        // on. Sorting by local_id as well keeps sessions that share a start date in a stable
        // order.
        try (Cursor c = getReadableDatabase().query("sessions", null, selection, selectionArgs, null, null, "start_date, local_id")) {
            while (c.moveToNext()) {
                // The Session constructor takes the columns in a different order than the table,
                // with session_id last; end_date becomes null while the session is open.
                sessions.add(new Session(c.getLong(0), new Date(c.getLong(2)), c.isNull(3) ? null : new Date(c.getLong(3)),
                        c.getInt(4) == 1, c.getInt(5), c.getString(1)));
            }
        }
        return sessions;
    }

    public boolean save(Log log) {
        ContentValues values = new ContentValues();
        values.put("session_local_id", log.getSessionLocalId());
        values.put("type", log.getLogType().ordinal());
        values.put("name", log.getName());
        values.put("date", log.getDate().getTime());
        values.put("details", log.getDetails().toString());
        values.put("details_json", log.getDetails().isJson() ? 1 : 0);
        values.put("user_id", log.getUserId());
        // insert returns -1 on failure; that value is still stored on the log, and the result
        // reports whether the id is 0 or more.
        long id = getWritableDatabase().insert("logs", null, values);
        log.setLocalId(id);
        return id >= 0;
    }

    public List<Log> getNotSentLogsForSession(long sessionLocalId, int limit) {
        // Rows come ordered by id, so a limit of 50 returns the 50 oldest unsent logs of the
        // session.
        return queryLogs("session_local_id = ? AND sent = 0", args(sessionLocalId), String.valueOf(limit));
    }

    public List<Log> getLogsForSession(long sessionLocalId) {
        return queryLogs("session_local_id = ?", args(sessionLocalId), null);
    }

    public void markLogSent(Log log) {
        ContentValues values = new ContentValues();
        values.put("sent", 1);
        getWritableDatabase().update("logs", values, "id = ?", args(log.getLocalId()));
    }

    private List<Log> queryLogs(String selection, String[] selectionArgs, String limit) {
        List<Log> logs = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("logs", null, selection, selectionArgs, null, null, "id", limit)) {
            while (c.moveToNext()) {
                // The log type is stored as its enum ordinal, so stored rows depend on the order
                // of Log.Type's constants.
                logs.add(Log.restore(c.getLong(0), c.getLong(1), Log.Type.fromOrdinal(c.getInt(2)), new Date(c.getLong(4)),
                        c.getString(3), c.getString(5), c.getInt(6) == 1, c.getString(7), c.getInt(8) == 1));
            }
        }
        return logs;
    }

    // Attributes

    public void insertAttribute(FAAttribute attribute) {
        ContentValues values = new ContentValues();
        values.put("attribute_key", attribute.getKey());
        values.put("value", attribute.getValue());
        values.put("type", attribute.getType());
        values.put("operation", attribute.getOperation());
        values.put("date", attribute.getDate().getTime());
        // The row id from insert is kept on the attribute so deleteAttributes can later remove
        // exactly this row.
        attribute.setId(getWritableDatabase().insert("attributes", null, values));
    }

    public List<FAAttribute> getAttributes() {
        List<FAAttribute> attributes = new ArrayList<>();
        try (Cursor c = getReadableDatabase().query("attributes", null, null, null, null, null, "id")) {
            while (c.moveToNext()) {
                FAAttribute attribute = new FAAttribute(c.getString(1), c.getString(2), c.getString(3), c.getString(4), new Date(c.getLong(5)));
                attribute.setId(c.getLong(0));
                attributes.add(attribute);
            }
        }
        return attributes;
    }

    /**
     * Deletion goes row by row by id, so attributes inserted after getAttributes was read stay in
     * the table.
     */
    public void deleteAttributes(List<FAAttribute> attributes) {
        SQLiteDatabase db = getWritableDatabase();
        for (FAAttribute attribute : attributes) {
            db.delete("attributes", "id = ?", args(attribute.getId()));
        }
    }

    // GDPR requests

    public void insertGDPRrequest(GDPR gdpr) {
        ContentValues values = new ContentValues();
        values.put("id", gdpr.getRequestId());
        values.put("type", gdpr.getType().name());
        values.put("user_id", gdpr.getUserId());
        values.put("device_id", gdpr.getDeviceId());
        values.put("date", gdpr.getDate().getTime());
        // Saving a request whose id is already stored keeps the first row.
        getWritableDatabase().insertWithOnConflict("gdpr", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void deleteGDPRrequest(GDPR gdpr) {
        getWritableDatabase().delete("gdpr", "id = ?", new String[]{gdpr.getRequestId()});
    }

    public List<GDPR> getGDPRrequest() {
        List<GDPR> requests = new ArrayList<>();
        // Oldest requests come first.
        try (Cursor c = getReadableDatabase().query("gdpr", null, null, null, null, null, "date")) {
            while (c.moveToNext()) {
                // The type is stored by enum name; a name that GDPR.TYPE does not contain makes
                // valueOf throw, and nothing here catches it.
                requests.add(new GDPR(c.getString(0), GDPR.TYPE.valueOf(c.getString(1)), c.getString(2), c.getString(3), new Date(c.getLong(4))));
            }
        }
        return requests;
    }

    // Campaigns

    /**
     * -1 when a campaign with that identifier is already stored.
     */
    public long insertCampaign(Campaign campaign, InboxManager inboxManager) {
        // Only the identifier, source JSON and trigger state are written, so a new row gets the
        // default flags; with CONFLICT_IGNORE an existing row keeps all of its columns, flags
        // included.
        ContentValues values = new ContentValues();
        values.put("identifier", campaign.getIdentifier());
        values.put("data", campaign.getSource().toString());
        values.put("trigger_state", campaign.getTriggerState().toString());
        return getWritableDatabase().insertWithOnConflict("campaigns", null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void updateCampaign(Campaign campaign) {
        // viewed is not touched here; only markCampaignAsViewed sets it.
        ContentValues values = new ContentValues();
        values.put("trigger_state", campaign.getTriggerState().toString());
        values.put("triggered", campaign.isTriggered() ? 1 : 0);
        values.put("canceled", campaign.isCanceled() ? 1 : 0);
        getWritableDatabase().update("campaigns", values, "identifier = ?", new String[]{campaign.getIdentifier()});
    }

    public void markCampaignAsViewed(Campaign campaign) {
        ContentValues values = new ContentValues();
        values.put("viewed", 1);
        // Clearing triggered removes the campaign from getCurrentCampaigns even when withViewed is
        // true.
        values.put("triggered", 0);
        getWritableDatabase().update("campaigns", values, "identifier = ?", new String[]{campaign.getIdentifier()});
    }

    public void deleteCampaign(String identifier) {
        getWritableDatabase().delete("campaigns", "identifier = ?", new String[]{identifier});
    }

    public Campaign getCampaign(String identifier) {
        List<Campaign> campaigns = queryCampaigns("identifier = ?", new String[]{identifier});
        return campaigns.isEmpty() ? null : campaigns.get(0);
    }

    public Map<String, Campaign> getAllCampaigns() {
        // The map keeps rowid order; identifiers are the primary key, so no entry overwrites
        // another.
        Map<String, Campaign> campaigns = new LinkedHashMap<>();
        for (Campaign campaign : queryCampaigns(null, null)) {
            campaigns.put(campaign.getIdentifier(), campaign);
        }
        return campaigns;
    }

    /**
     * The campaigns that are triggered, not canceled and, unless withViewed, not viewed yet.
     */
    public List<Campaign> getCurrentCampaigns(boolean withViewed) {
        // With withViewed false the filter reads "triggered = 1 AND canceled = 0 AND viewed = 0".
        return queryCampaigns("triggered = 1 AND canceled = 0" + (withViewed ? "" : " AND viewed = 0"), null);
    }

    public List<Campaign> getCampaignsToEvaluate() {
        return queryCampaigns("canceled = 0", null);
    }

    public List<InAppTemplateCampaign> loadInAppTemplateCampaigns() {
        return InAppTemplateCampaign.filter(queryCampaigns(null, null));
    }

    /**
     * "EnterArea" or "ExitArea": the transition some campaign's trigger waits for on that area.
     */
    public String getTriggerEventName(String areaId) {
        // Parses every stored campaign and returns the name from the first match in rowid order,
        // or null when none waits on that area.
        for (Campaign campaign : queryCampaigns(null, null)) {
            if (campaign.getTriggerConf() == null || campaign.getTriggerConf().getCampaignTriggers() == null) {
                continue;
            }
            for (CampaignTrigger trigger : campaign.getTriggerConf().getCampaignTriggers()) {
                if (trigger.getEventConfs() == null) {
                    continue;
                }
                for (CampaignTriggerEventConf conf : trigger.getEventConfs()) {
                    CampaignTriggerEvent event = conf.getEvent();
                    // areaId must not be null, since equalsIgnoreCase is called on it; the area
                    // and event names are both compared without regard to case.
                    if (event != null && areaId.equalsIgnoreCase(event.getDetailString())
                            && (CampaignTriggerEvent.EVENT_NAME_ENTER_AREA.equalsIgnoreCase(event.getName())
                            || CampaignTriggerEvent.EVENT_NAME_EXIT_AREA.equalsIgnoreCase(event.getName()))) {
                        return event.getName();
                    }
                }
            }
        }
        return null;
    }

    private List<Campaign> queryCampaigns(String selection, String[] selectionArgs) {
        List<Campaign> campaigns = new ArrayList<>();
        // Ordering by rowid returns campaigns in the order they were inserted.
        try (Cursor c = getReadableDatabase().query("campaigns", null, selection, selectionArgs, null, null, "rowid")) {
            while (c.moveToNext()) {
                try {
                    // A campaign that fromJSON turns into null is skipped silently; a
                    // JSONException from either stored column is logged, and the loop moves on to
                    // the next row.
                    Campaign campaign = Campaign.fromJSON(new JSONObject(c.getString(1)));
                    if (campaign != null) {
                        // The stored trigger state and the three flags replace whatever the parsed
                        // source JSON holds.
                        campaign.restoreState(new JSONObject(c.getString(2)), c.getInt(3) == 1, c.getInt(4) == 1, c.getInt(5) == 1);
                        campaigns.add(campaign);
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read stored campaign " + c.getString(0), e);
                }
            }
        }
        return campaigns;
    }

    // Inbox

    public void save(FollowMessage message) {
        JSONObject json = JsonUtils.toJson(message);
        // Nothing is stored when the message cannot be turned into JSON.
        if (json == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("identifier", message.getIdentifier());
        // The kind column holds the same filter constants that getFollowPushMessages matches on.
        values.put("kind", message.isInApp() ? InboxManager.FILTER_TYPE_IN_APP : InboxManager.FILTER_TYPE_NOTIFICATION);
        values.put("data", json.toString());
        values.put("read_state", message.isRead() ? InboxManager.STATE_READ : InboxManager.STATE_UNREAD);
        // A message without a date is stamped with the current time.
        values.put("date", message.getDate() != null ? message.getDate().getTime() : System.currentTimeMillis());
        // Saving an identifier that already exists replaces the whole row, so the read state and
        // date are taken from the message passed in.
        getWritableDatabase().insertWithOnConflict("messages", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public List<NorleNor.Message> getFollowPushMessages(String filter) {
        // The messages come back newest first, copied into a list of the public message type.
        return new ArrayList<NorleNor.Message>(queryMessages("kind = ?", new String[]{filter}));
    }

    public FollowMessage getFollowPushMessage(String identifier) {
        List<FollowMessage> messages = queryMessages("identifier = ?", new String[]{identifier});
        return messages.isEmpty() ? null : messages.get(0);
    }

    /**
     * Each identifier is updated on its own, and an identifier with no row changes nothing.
     */
    public void markAsRead(int state, String... identifiers) {
        ContentValues values = new ContentValues();
        values.put("read_state", state);
        for (String identifier : identifiers) {
            getWritableDatabase().update("messages", values, "identifier = ?", new String[]{identifier});
        }
    }

    public void deleteFollowMessage(String... identifiers) {
        for (String identifier : identifiers) {
            getWritableDatabase().delete("messages", "identifier = ?", new String[]{identifier});
        }
    }

    private List<FollowMessage> queryMessages(String selection, String[] selectionArgs) {
        List<FollowMessage> messages = new ArrayList<>();
        // Newest messages come first.
        try (Cursor c = getReadableDatabase().query("messages", null, selection, selectionArgs, null, null, "date DESC")) {
            while (c.moveToNext()) {
                try {
                    FollowMessage message = JsonUtils.create(new JSONObject(c.getString(2)));
                    if (message != null) {
                        // The read state and date columns replace those in the stored JSON, so
                        // markAsRead takes effect without rewriting the data column.
                        message.setIsRead(c.getInt(3) == InboxManager.STATE_READ);
                        message.setDate(new Date(c.getLong(4)));
                        messages.add(message);
                    }
                } catch (JSONException e) {
                    logger.e("Cannot read stored message " + c.getString(0), e);
                }
            }
        }
        return messages;
    }

    /**
     * Wraps a number as a single selection argument, for example 42 becomes {"42"}.
     */
    private static String[] args(long value) {
        return new String[]{String.valueOf(value)};
    }
}
