package com.jaltatia.collaboration.platformlistener;

import java.util.Date;

/**
 * Base class for platform state change events
 *
 */
public abstract class PlatformStateChangeEvent {

    private String info;
    /**
     * Epoch milliseconds, as taken by the Date constructor; for example 0 maps to
     * 1970-01-01T00:00:00Z.
     */
    private long updateTime;

    protected PlatformStateChangeEvent(String info, long updateTime) {
        this.info = info;
        this.updateTime = updateTime;
    }

    /**
     * Gets some info associated with the state.
     * @return info about the state change
     */
    public final String getInfo() {
        return info;
    }


    /**
     * Gets the update time associated with the event. An implementation can use this to cater for out-of-order
     * state transitions.
     * @return date object representing the time of generation of the event
     *
     */
    public final Date getUpdateTime() {
        // A new Date on each call, so changes to a returned object never alter the stored time.
        return new Date(updateTime);
    }
}
