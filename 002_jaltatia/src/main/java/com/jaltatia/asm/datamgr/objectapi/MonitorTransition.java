package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One status change of a monitored object: new status, reason and time (ms).
 */
public class MonitorTransition<S> implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Format of transition times as reported and printed; not thread-safe, callers synchronize on it. */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private final S status;
    private final String reason;
    private final long time;

    public MonitorTransition(S status, String reason, long time) {
        this.status = status;
        this.reason = reason;
        this.time = time;
    }

    public S getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public long getTime() {
        return time;
    }

    @Override
    public String toString() {
        String when;
        synchronized (DATE_FORMAT) {
            when = DATE_FORMAT.format(new Date(time));
        }
        return status + " at " + when + (reason == null ? "" : " (" + reason + ")");
    }
}
