package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

/**
 * This class stores state needed to monitor status of an entity.
 */
public class MonitoredAsset implements Serializable {
    private static final long serialVersionUID = -7940192790023545219L;

    /**
     * Monitored asset status values.
     */
    public enum Status {
        INITIALIZING, // Options not sent yet
        UP, // Options sent, non-error response received
        DOWN // Send Options failed for some reason
    };

    /** Asset status */
    protected volatile Status status = Status.INITIALIZING;

    /** Call ID of last OPTIONS message. */
    protected volatile String callId = null;

    /** Time when last OPTIONS message was sent */
    protected volatile AtomicLong sentOptions = new AtomicLong(0);

    /** Time when the response from the last OPTIONS was received */
    protected volatile AtomicLong lastResponse = new AtomicLong(0);

    /** Response time.  Equals 'lastResponse - sentOptions' */
    protected volatile AtomicLong responseMs = new AtomicLong(0);

    /** Explanation for the value of status */
    protected volatile String reason = null;

    /** set to the last 20 state changes */
    protected static final int SAVED_TRANSITIONS = 20;

    /** Most recent state changes */
    protected final MonitorTransitions<Status> transitions =
        new MonitorTransitions<Status>(SAVED_TRANSITIONS);

    /**
     * Constructor.
     */
    public MonitoredAsset() {
        // The initial INITIALIZING state with a null reason is recorded so the history starts with
        // it. This uses the overload without an explicit time.
        transitions.update(status, reason);
    }

    /**
     * @param callId sets Call ID of last OPTIONS message
     */
    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * @return the Call ID of the last OPTIONS message sent.
     */
    public String getCallId() {
        return callId;
    }

    /**
     * @return Time when last OPTIONS message was sent
     */
    public long getSentOptions() {
        return sentOptions.get();
    }

    /**
     * @param sentOptions the time when the OPTIONS message was sent
     */
    public void setSentOptions(long sentOptions) {
        this.sentOptions.set(sentOptions);
    }

    /**
     * @return the status of this monitored asset
     */
    public Status getStatus() {
        return status;
    }

    /**
     * @return the time of the last response
     */
    public long getLastResponse() {
        return lastResponse.get();
    }

    /**
     * @return the response time of the last request
     */
    public long getResponseMs() {
        return responseMs.get();
    }

    /**
     * Sets a new status for this monitored asset.
     * @param status the assigned status
     * @param reason the reason for the status
     */
    public void processResponse(Status status, String reason) {
        // Unlike MonitoredAddress, there is no up or down streak threshold here. A single response
        // sets the status immediately.
        this.status = status;
        this.reason = reason;
        // One time value feeds lastResponse, responseMs and the transition, so all three agree.
        long time = Calendar.getInstance().getTimeInMillis();
        lastResponse.set(time);
        // If sentOptions was never set, it is still 0 here.
        responseMs.set(time - sentOptions.get());
        transitions.update(status, reason, time);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // A new SimpleDateFormat is built per call because instances are not safe to share across
        // threads.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss.SSS");
        StringBuffer returnString = new StringBuffer(
            "MonitoredAsset[status=" + status
            + ", sentOptions=" + dateFormat.format(sentOptions.get())
            + ", lastResponse=" + dateFormat.format(lastResponse.get())
            + ", responseMs=" + responseMs
            + ", reason=\"" + reason + "\""
            + ", transitions=" + transitions + "]");
        return returnString.toString();
    }
}
