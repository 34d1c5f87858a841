/*
 * Key made of a set id and its keyspace. equals and hashCode both cover the two fields, so it can
 * serve as a hash map or set key.
 */
package com.jaltatia.ustore;

import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;

import java.util.Objects;

/**
 * Identifies the call history of one comm-profile set in a user store keyspace.
 */
public class CallHistoryKey {
    private final long setId;
    private final UserStoreKeyspace keyspace;

    public CallHistoryKey(long setId, UserStoreKeyspace keyspace) {
        this.setId = setId;
        this.keyspace = keyspace;
    }

    public long getSetId() {
        return setId;
    }

    public UserStoreKeyspace getKeyspace() {
        return keyspace;
    }

    @Override
    public int hashCode() {
        // Both fields feed the hash to match equals, and a null keyspace is handled in both.
        return Objects.hash(setId, keyspace);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Compares with getClass instead of instanceof, so an instance of a subclass never equals
        // a CallHistoryKey.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CallHistoryKey other = (CallHistoryKey) obj;
        return setId == other.setId && Objects.equals(keyspace, other.keyspace);
    }

    @Override
    public String toString() {
        return "CallHistoryKey [setId=" + setId + ", keyspace=" + keyspace + "]";
    }
}
