/*
 * Key of one contact row: the owning user id, the contact UUID and the keyspace. The id may be
 * null and set later through setId, and it takes part in equals and hashCode together with the
 * owner and keyspace.
 */
package com.jaltatia.ustore.objectapi;

import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one contact row: owner user id and contact id (null until assigned), in a keyspace.
 */
public class UstoreContactKey {
    private final long ownerCsuserId;
    private UUID id;
    private final UserStoreKeyspace keyspace;

    /**
     * ownerCsuserId arrives boxed and is unboxed into a long, so passing null throws
     * NullPointerException here.
     */
    public UstoreContactKey(Long ownerCsuserId, UUID id, UserStoreKeyspace keyspace) {
        this.ownerCsuserId = ownerCsuserId;
        this.id = id;
        this.keyspace = keyspace;
    }

    public long getOwnerCsuserId() {
        return ownerCsuserId;
    }

    public UUID getId() {
        return id;
    }

    public void setId(UUID id) {
        this.id = id;
    }

    public UserStoreKeyspace getKeyspace() {
        return keyspace;
    }

    /**
     * Because id is part of the hash, calling setId on a key already stored in a HashMap or
     * HashSet leaves it filed under the old hash, and lookups with the new id miss it. Set the id
     * before storing the key.
     */
    @Override
    public int hashCode() {
        return Objects.hash(ownerCsuserId, id, keyspace);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        UstoreContactKey other = (UstoreContactKey) obj;
        return ownerCsuserId == other.ownerCsuserId && Objects.equals(id, other.id)
                && Objects.equals(keyspace, other.keyspace);
    }

    @Override
    public String toString() {
        return "UstoreContactKey [ownerCsuserId=" + ownerCsuserId + ", id=" + id + ", keyspace=" + keyspace + "]";
    }
}
