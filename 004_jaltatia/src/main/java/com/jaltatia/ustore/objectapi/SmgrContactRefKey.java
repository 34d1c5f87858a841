/*
 * An immutable key naming one stored record by owner user id, record type, record id and keyspace.
 * It is used with hash-based lookup through equals and hashCode, which cover all four parts.
 * Separately, equalKeys compares only the owner, type and id, so two keys from different keyspaces
 * can match there while still being unequal. The nested RecordType enum maps each record type to
 * and from a one-letter abbreviation.
 */
package com.jaltatia.ustore.objectapi;

import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;

public class SmgrContactRefKey {
    private final long ownerCsuserId;
    private final RecordType recType;
    private final long recId;
    private final UserStoreKeyspace keyspace;

    public SmgrContactRefKey(final long ownerCsuserId, final RecordType recType, final long recId,
            UserStoreKeyspace keyspace) {
        this.ownerCsuserId = ownerCsuserId;
        this.recType = recType;
        this.recId = recId;
        this.keyspace = keyspace;
    }

    /**
     * @return the ownerCsuserId
     */
    public long getOwnerCsuserId() {
        return ownerCsuserId;
    }

    /**
     * @return the recType
     */
    public RecordType getRecType() {
        return recType;
    }

    /**
     * @return the recId
     */
    public long getRecId() {
        return recId;
    }

    /**
     * @return the keyspace
     */
    public UserStoreKeyspace getKeyspace() {
        return keyspace;
    };

    /**
     * All four final fields are hashed, so the value never changes after construction and a key is
     * safe to use in hash maps.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((keyspace == null) ? 0 : keyspace.hashCode());
        result = prime * result + (int) (ownerCsuserId ^ (ownerCsuserId >>> 32));
        result = prime * result + (int) (recId ^ (recId >>> 32));
        result = prime * result + ((recType == null) ? 0 : recType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        SmgrContactRefKey other = (SmgrContactRefKey) obj;
        // Unlike equalKeys, this method counts the keyspace, so the same record id under two
        // keyspaces gives two distinct map entries.
        if (keyspace == null) {
            if (other.keyspace != null)
                return false;
        } else if (!keyspace.equals(other.keyspace))
            return false;
        if (ownerCsuserId != other.ownerCsuserId)
            return false;
        if (recId != other.recId)
            return false;
        if (recType == null) {
            if (other.recType != null)
                return false;
        } else if (!recType.equals(other.recType))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "SmgrContactRefKey [ownerCsuserId=" + ownerCsuserId + ", recType=" + recType + ", recId=" + recId
                + ", keyspace=" + keyspace + "]";
    }

    /**
     * Each constant carries a one-letter code that toAbbrevString returns and fromAbrevString
     * reverses; the codes must stay unique for the reverse lookup to return the right constant.
     */
    public static enum RecordType {
        CONTACT_LIST_MEMBER("L"), CONTACT("C"), CONTACT_ADDRESS("A"), PRIVATE_CONTACT_INFO("P");
        String shortName;

        RecordType(String n) {
            shortName = n;
        }

        /**
         * Scans the constants in declaration order and returns the first whose code matches
         * exactly, case-sensitively. Unknown text, lowercase letters or null all fall through to
         * return null; for example, "C" gives CONTACT but "c" gives null.
         */
        public static RecordType fromAbrevString(final String str) {
            for (RecordType e : RecordType.values()) {
                if (e.shortName.equals(str))
                    return e;
            }
            return null;
        }

        public String toAbbrevString() {
            return this.shortName;
        }
    };

    /**
     * Matches on owner id, record id and record type only, with the keyspace ignored, so it can
     * return true where equals returns false. A null argument returns false rather than throwing.
     */
    public boolean equalKeys(SmgrContactRefKey other) {
        if (other == null)
            return false;
        if (this == other)
            return true;

        if (this.ownerCsuserId != other.ownerCsuserId)
            return false;
        if (this.recId != other.recId)
            return false;
        if (this.recType == null) {
            if (other.recType != null)
                return false;
        } else if (!this.recType.equals(other.recType))
            return false;

        return true;
    }
}
