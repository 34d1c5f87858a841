/*
 * Holds the monitoring state of one asset: its status, probe timestamps, response time and last
 * reason. processResponse applies each result. A DOWN result changes the status only after more
 * consecutive DOWN results than the configured asset-monitoring retries. UP or INITIALIZING takes
 * effect at once and resets the count. Every response is logged in the transition history.
 */
package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmSettings;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicLong;

/**
 * @ingroup common_sipmon
 *
 * Class for representing and holding info on a monitored asset.
 */
public class MonitoredAsset implements Serializable {
    private static final long serialVersionUID = -7940192790023545219L;
    
    public enum Status { INITIALIZING, UP, DOWN }
    
    // administrative data
    protected volatile Status status = Status.INITIALIZING;
    protected volatile String callId = null;
    protected volatile AtomicLong sentOptions = new AtomicLong(0);
    protected volatile AtomicLong lastResponse = new AtomicLong(0);
    protected volatile AtomicLong responseMs = new AtomicLong(0);
    protected volatile String reason = null;

    protected static final int SAVED_TRANSITIONS = 20;
    protected final MonitorTransitions<Status> transitions;
    
    private volatile int downCount = 0;    // consecutive DOWN responses seen by processResponse
    
    public MonitoredAsset() {
        transitions = new MonitorTransitions<Status>(SAVED_TRANSITIONS);
        // Records the starting INITIALIZING state with a null reason as the first transition.
        transitions.update(status, reason);
    }
    
    public void setCallId(String callId) {
        this.callId = callId;
    }
    
    public String getCallId() {
        return callId;
    }

    public long getSentOptions() {
        return sentOptions.get();
    }
    
    public void setSentOptions(long sentOptions) {
        this.sentOptions.set(sentOptions);
    }

    public Status getStatus() {
        return status;
    }

    public long getLastResponse() {
        return lastResponse.get();
    }
    
    public long getResponseMs() {
        return responseMs.get();
    }
    
    public void processResponse(Status status, String reason) {
        switch(status) {
            case DOWN:
                // Uses >, so with 3 retries the fourth consecutive DOWN sets the status to DOWN,
                // one more than MonitoredAddress needs.
                if (++downCount > AsmSettings.getAssetMonitoringRetries()) {
                    this.status = Status.DOWN;
                }
                break;
            case INITIALIZING:
            case UP:
                downCount = 0;
                this.status = status;
                break;
        }
        this.reason = reason;
        long time = Calendar.getInstance().getTimeInMillis();
        lastResponse.set(time);
        responseMs.set(time-sentOptions.get());
        // Logs the reported status, not this.status, so DOWN results below the threshold still
        // appear in the history while the status stays unchanged.
        transitions.update(status, reason, time);
    }

    @Override
    public String toString() {
        SimpleDateFormat dateFormat =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        StringBuffer returnString = new StringBuffer("MonitoredAsset["
                + "status=" + status
                + ", downCount=" + downCount
                + ", sentOptions=" + dateFormat.format(sentOptions.get())
                + ", lastResponse=" + dateFormat.format(lastResponse.get())
                + ", responseMs=" + responseMs
                + ", reason=\"" + reason + "\""
                + ", transitions=" + transitions
                + "]");
        return returnString.toString();
    }

}
