package com.jaltatia.asm.datamgr.objectapi;

/**
 * MonitoredEntity objects call this when they have gotten all their addresses' POLL_TIMEOUTs/responses.
 */
public interface MonitoredEntityListener {

    /**
     * Called with the entity and its status before the update.
     */
    public void entityGotAllResponses(MonitoredEntity entity, MonitoredEntity.Status oldStatus);
}
