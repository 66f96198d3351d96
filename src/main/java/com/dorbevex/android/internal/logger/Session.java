/*
 * Holds one usage session: a process-local id, start and end dates, the opt-in flag, the
 * background-time limit, the backend's id once known, and the session's logs. Local ids come from
 * a shared counter seeded by the clock, so they rise across sessions even when two start in the
 * same millisecond. An end date marks the session closed. toJSON writes the fields with or without
 * the logs; getNotSentLogs picks the logs still to upload.
 */
package com.dorbevex.android.internal.logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A usage session. Its local id exists from construction, so logs can refer to it before it is
 * stored; the backend's session id comes later.
 */
public class Session {
    /**
     * Last local id issued in this process, shared by every session built with the two-argument
     * constructor.
     */
    private static final AtomicLong LAST_LOCAL_ID = new AtomicLong();

    private final long localId;
    private final Date startDate;
    private final boolean optIn;
    private final int maxBackgroundTimeWithinSession;
    private String sessionId;
    private Date endDate;
    private List<Log> logs = new ArrayList<>();

    public Session(int maxBackgroundTimeWithinSession, boolean optIn) {
        // A new session starts now, with no end date (open) and no backend session id yet.
        this(nextLocalId(), new Date(), null, optIn, maxBackgroundTimeWithinSession, null);
    }

    public Session(long localId, Date startDate, Date endDate, boolean optIn, int maxBackgroundTimeWithinSession, String sessionId) {
        this.localId = localId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.optIn = optIn;
        this.maxBackgroundTimeWithinSession = maxBackgroundTimeWithinSession;
        this.sessionId = sessionId;
    }

    private static long nextLocalId() {
        long now = System.currentTimeMillis();
        // Takes the current time in milliseconds unless it does not exceed the last id, then the
        // last id plus one. Two sessions at time 1000 get 1000 and 1001. updateAndGet is atomic,
        // so concurrent callers get distinct ids.
        return LAST_LOCAL_ID.updateAndGet(last -> Math.max(last + 1, now));
    }

    public long getLocalId() {
        return localId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public boolean isOptIn() {
        return optIn;
    }

    /**
     * Closed only by having an end date; setting the end date back to null reopens it.
     */
    public boolean isClosed() {
        return endDate != null;
    }

    public int getMaxBackgroundTimeWithinSession() {
        return maxBackgroundTimeWithinSession;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public List<Log> getLogs() {
        return logs;
    }

    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }

    /**
     * Builds a new list of the logs whose isSent is false, in their stored order.
     */
    public List<Log> getNotSentLogs() {
        List<Log> notSent = new ArrayList<>();
        for (Log log : logs) {
            if (!log.isSent()) {
                notSent.add(log);
            }
        }
        return notSent;
    }

    public JSONObject toJSON(boolean withLogs) throws JSONException {
        // A missing backend id or end date is written as JSON null, so both keys are always
        // present; dates go out as epoch milliseconds.
        JSONObject json = new JSONObject()
                .put("local_id", localId)
                .put("session_id", sessionId == null ? JSONObject.NULL : sessionId)
                .put("start_date", startDate.getTime())
                .put("end_date", endDate == null ? JSONObject.NULL : endDate.getTime())
                .put("opt_in", optIn);
        // Without logs the "logs" key is left out entirely rather than sent empty.
        if (withLogs) {
            JSONArray array = new JSONArray();
            for (Log log : logs) {
                array.put(log.toJSON());
            }
            json.put("logs", array);
        }
        return json;
    }

    @Override
    public String toString() {
        return "Session{" + localId + ", " + sessionId + ", " + startDate + (endDate != null ? " - " + endDate : "") + "}";
    }
}
