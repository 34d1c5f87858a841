/*
 * An immutable route policy record holding an id, an optional SIP entity id, a time zone id, a
 * disabled flag and a retry count. Identity rests on the id alone, so equals and hashCode ignore
 * every other field.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class RoutePolicy implements Serializable {
    
    private static final long serialVersionUID = -9167116274672758968L;
    
    /**
     * The only key for equality and hashing; two policies with id 7 are equal even if one has 3
     * retries and the other has 0.
     */
    private final long id;
    private final Long sipEntityId;
    private final long timeZoneId;
    private final boolean isDisabled;
    private final int retries;
    
    public RoutePolicy(long id, Long sipEntityId, long timeZoneId, boolean isDisabled, int retries) {
        this.id = id;
        this.sipEntityId = sipEntityId;
        this.timeZoneId = timeZoneId;
        this.isDisabled = isDisabled;
        this.retries = retries;
    }

    public long getId() {
        return id;
    }

    public Long getSipEntityId() {
        return sipEntityId;
    }
    
    public long getTimeZoneId() {
        return timeZoneId;
    }

    public boolean getIsDisabled() {
        return isDisabled;
    }

    public int getRetries() {
        return retries;
    }
    
    @Override
    public String toString() {
        return "RoutePolicy[id: '" + id 
                            + "', sipEntityId: '" + sipEntityId 
                            + "', timeZoneId: '" + timeZoneId 
                            + "', isDisabled: '" + isDisabled 
                            + "', retries: '"+ retries + "']";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits, as Long.hashCode does, which keeps the hash consistent
        // with the id-only equals.
        result = prime * result + (int) (id ^ (id >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class check, so a subclass instance never equals a RoutePolicy with the same id.
        if (getClass() != obj.getClass())
            return false;
        RoutePolicy other = (RoutePolicy) obj;
        if (id != other.id)
            return false;
        return true;
    }
}
