/*
 * Carries an immutable id, an optional user community id, an optional survivability server id and
 * a local flag, with value-based equals, hashCode and toString. All four fields take part in both
 * equality and hashing, and null ids compare equal to each other and hash as 0. As a result, two
 * instances built from the same values are interchangeable as map keys or set members.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class DynamicAsmCommProfile {

    private final long id;

    private final Long dynUserCommunityId;
    private final Long dynSurvivabilityServerId;

    /**
     * Primitive flag, so unlike the two boxed ids it can never be null and needs no null handling
     * in equals or hashCode.
     */
    private final boolean isLocal;

    public DynamicAsmCommProfile(long id, Long dynUserCommunityId,
        Long dynSurvivabilityServerId, boolean isLocal) {
        this.id = id;
        this.dynUserCommunityId = dynUserCommunityId;
        this.dynSurvivabilityServerId = dynSurvivabilityServerId;
        this.isLocal = isLocal;
    }

    /**
     * Returns id.
     * 
     * @return the id
     */
    public long getId() {
        return id;
    }

    /**
     * Returns dynUserCommunityId.
     * 
     * @return the dynUserCommunityId
     */
    public Long getDynUserCommunityId() {
        return dynUserCommunityId;
    }

    /**
     * Returns dynSurvivabilityServerId.
     * 
     * @return the dynSurvivabilityServerId
     */
    public Long getDynSurvivabilityServerId() {
        return dynSurvivabilityServerId;
    }

    /**
     * Returns isLocal.
     * 
     * @return the isLocal
     */
    public boolean isLocal() {
        return isLocal;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash is built as result = 31 * result + fieldHash over the fields in a fixed order.
        // The equals method below checks the same four fields, which keeps equal objects hashing
        // equally.
        result =
            prime
                * result
                + ((dynSurvivabilityServerId == null) ? 0
                    : dynSurvivabilityServerId.hashCode());
        result =
            prime
                * result
                + ((dynUserCommunityId == null) ? 0 : dynUserCommunityId
                    .hashCode());
        // XORs the id's upper and lower 32 bits before the int cast, so the upper bits of the long
        // also influence the hash.
        result = prime * result + (int) (id ^ (id >>> 32));
        // Uses the same 1231 and 1237 constants that Boolean.hashCode uses for true and false.
        result = prime * result + (isLocal ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact runtime classes, so an instance of a subclass is never equal to an
        // instance of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DynamicAsmCommProfile other = (DynamicAsmCommProfile) obj;
        if (dynSurvivabilityServerId == null) {
            if (other.dynSurvivabilityServerId != null) {
                return false;
            }
        }
        else if (!dynSurvivabilityServerId.equals(other.dynSurvivabilityServerId)) {
            return false;
        }
        if (dynUserCommunityId == null) {
            if (other.dynUserCommunityId != null) {
                return false;
            }
        }
        else if (!dynUserCommunityId.equals(other.dynUserCommunityId)) {
            return false;
        }
        // The primitive id and flag are compared with != directly, while the boxed ids above need
        // the null-aware checks.
        if (id != other.id) {
            return false;
        }
        if (isLocal != other.isLocal) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "DynamicAsmCommProfile[id=" + id + ", dynUserCommunityId="
            + dynUserCommunityId + ", dynSurvivabilityServerId="
            + dynSurvivabilityServerId + ", isLocal=" + isLocal + "]";
    }
}
