/*
 * Carries one smgr_contact_ref row as a mutable bean: the reference key, update time, clm id and
 * the contact id built from it. Only key and contactId have setters, so update time and clm id can
 * come only from the four-argument constructor.
 */
package com.jaltatia.ustore.objectapi;

import java.util.UUID;

/**
 * One smgr_contact_ref row: the SMGR record (key) that a contact (contactId) was built from.
 */
public class SmgrContactRefRecord {
    private SmgrContactRefKey key;
    private long updateDateTime;
    private long clmId;
    private UUID contactId;

    /**
     * Leaves key and contactId null and both longs at 0 until the setters run.
     */
    public SmgrContactRefRecord() {
    }

    public SmgrContactRefRecord(SmgrContactRefKey key, long updateDateTime, long clmId, UUID contactId) {
        this.key = key;
        this.updateDateTime = updateDateTime;
        this.clmId = clmId;
        this.contactId = contactId;
    }

    public SmgrContactRefKey getKey() {
        return key;
    }

    public void setKey(SmgrContactRefKey key) {
        this.key = key;
    }

    public long getUpdateDateTime() {
        return updateDateTime;
    }

    public long getClmId() {
        return clmId;
    }

    public UUID getContactId() {
        return contactId;
    }

    public void setContactId(UUID contactId) {
        this.contactId = contactId;
    }

    @Override
    public String toString() {
        return "SmgrContactRefRecord [key=" + key + ", updateDateTime=" + updateDateTime + ", clmId=" + clmId
                + ", contactId=" + contactId + "]";
    }
}
