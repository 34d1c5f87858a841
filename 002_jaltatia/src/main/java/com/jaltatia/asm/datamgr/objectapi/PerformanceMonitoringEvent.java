/*
 * Counter for one event of one object, keyed by key type, key id and event name. The count is the
 * only mutable field and is left out of equals and hashCode, so an event can stay a map or set key
 * while its count changes.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Objects;

/**
 * A counted event of one object (location, SIP entity, ...); equal when type, id and event are.
 */
public class PerformanceMonitoringEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum KeyType { LOCATION, SIP_ENTITY, SESSION_MANAGER, PUSH_APPLICATION, PUSH_PROVIDER }

    private final KeyType keyType;
    private final Long keyId;
    private final String event;
    private int count;

    public PerformanceMonitoringEvent(KeyType keyType, Long keyId, String event) {
        this.keyType = keyType;
        this.keyId = keyId;
        this.event = event;
    }

    /**
     * Copies the key and the current count, so the copy can be counted on independently, for
     * example as a snapshot, without touching the original.
     */
    public PerformanceMonitoringEvent(PerformanceMonitoringEvent that) {
        this(that.keyType, that.keyId, that.event);
        this.count = that.count;
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public Long getKeyId() {
        return keyId;
    }

    public String getEvent() {
        return event;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void incrementCount(int increment) {
        // The increment may be negative. The int sum wraps around past Integer.MAX_VALUE instead
        // of failing.
        this.count += increment;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PerformanceMonitoringEvent)) {
            return false;
        }
        PerformanceMonitoringEvent o = (PerformanceMonitoringEvent) obj;
        // Two events with the same key but different counts are equal, so adding one to a set that
        // already holds the other keeps the older count.
        return keyType == o.keyType && Objects.equals(keyId, o.keyId) && Objects.equals(event, o.event);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyType, keyId, event);
    }

    @Override
    public String toString() {
        // Prints type:id:event=count, for example "LOCATION:5:x=3", and "null" for a missing id.
        return keyType + ":" + keyId + ":" + event + "=" + count;
    }
}
