package com.dorbevex.android.internal.inbox;

import com.norlenor.NorleNor;
import com.dorbevex.android.internal.storage.Database;

import java.util.List;

public class InboxManager {

    public static final String FILTER_TYPE_NOTIFICATION = "filter_notification";
    public static final String FILTER_TYPE_IN_APP = "filter_in_app";
    /**
     * These values are passed to Database.markAsRead as the new state: -1 for unread, 0 for read.
     */
    public static final int STATE_UNREAD = -1;
    public static final int STATE_READ = 0;

    private final boolean archiveMessagePush;
    private final boolean archiveMessageInApp;

    private final Database database;

    public InboxManager(Database database, boolean archiveMessagePush, boolean archiveMessageInApp) {
        this.database = database;
        this.archiveMessagePush = archiveMessagePush;
        this.archiveMessageInApp = archiveMessageInApp;
    }

    public List<NorleNor.Message> getPush() {
        // Push and in-app lists come from the same query and differ only in the filter.
        return database.getFollowPushMessages(FILTER_TYPE_NOTIFICATION);
    }

    public List<NorleNor.Message> getInApp() {
        return database.getFollowPushMessages(FILTER_TYPE_IN_APP);
    }

    /**
     * @param pId the identifier to find
     * @return the FollowMessage object if found, null otherwise
     */
    public FollowMessage get(String pId) {
        return database.getFollowPushMessage(pId);
    }

    /**
     * Mark as READ all Push/InApp corresponding to the specified IDs
     *
     * @param pIds identifiers of the messages to mark
     */
    public void markAsRead(String... pIds) {
        // A null or empty id list makes no database call.
        if (pIds != null && pIds.length != 0)
            database.markAsRead(STATE_READ, pIds);
    }

    /**
     * Mark as UNREAD all Push/InApp corresponding to the specified IDs
     *
     * @param pIds identifiers of the messages to mark
     */
    public void markAsUnread(String... pIds) {
        if (pIds != null && pIds.length != 0)
            database.markAsRead(STATE_UNREAD, pIds);
    }

    /**
     * Mark as DISMISSED the push with the specified ID
     *
     * @param pId identifier of the message to mark
     */
    public void markAsDismissed(String pId) {
        // The flag is stored through save, so it is dropped when archiving is off for this kind of
        // message.
        FollowMessage sMsg = get(pId);
        if (sMsg != null) {
            sMsg.setIsNotificationDismissed(true);
            save(sMsg);
        }
    }

    /**
     * Delete all Push/InApp corresponding to the specified IDs
     *
     * @param pIds identifiers of the messages to delete
     */
    public void delete(String... pIds) {
        if (pIds != null && pIds.length != 0)
            database.deleteFollowMessage(pIds);
    }

    /**
     * Save a message in the database, it could be a new message or update an existing one
     * (in case the same message have already been received in the past)
     *
     * @param pMessage the FollowMessage object to save
     */
    public void save(FollowMessage pMessage) {
        // A message is stored only if archiving is on for its kind. One flagged as both push and
        // in-app is stored if either setting allows it; otherwise it is silently skipped.
        if ((archiveMessagePush && pMessage.isPush()) || (archiveMessageInApp && pMessage.isInApp()))
            database.save(pMessage);
    }

    public boolean isArchiveMessagePush() {
        return archiveMessagePush;
    }

    public boolean isArchiveMessageInApp() {
        return archiveMessageInApp;
    }
}
