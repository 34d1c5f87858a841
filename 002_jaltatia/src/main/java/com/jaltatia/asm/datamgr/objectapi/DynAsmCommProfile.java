/*
 * Holds an immutable comm profile id, an optional user community id and the time that id was
 * written, and gives the three values value semantics. Equality and hashing both cover all three
 * fields, with two null Longs counting as equal and hashing to 0, so instances built from the same
 * values work interchangeably as keys in hash-based collections. The write time is kept as a raw
 * Long and is only turned into a Date for display in toString.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.util.Date;

/**
 * This class represents the minimum information about a Dynamic ASM Comm
 * Profile.
 */
public class DynAsmCommProfile {

    private final long commProfileId;
    private final Long userCommunityId;
    private final Long userCommunityIdWriteTime;

    public DynAsmCommProfile(long commProfileId, Long userCommunityId,
        Long userCommunityIdWriteTime) {
        this.commProfileId = commProfileId;
        this.userCommunityId = userCommunityId;
        this.userCommunityIdWriteTime = userCommunityIdWriteTime;
    }

    /**
     * Returns commProfileId.
     * 
     * @return the commProfileId
     */
    public long getCommProfileId() {
        return commProfileId;
    }

    /**
     * Returns userCommunityId.
     * 
     * @return the userCommunityId
     */
    public Long getUserCommunityId() {
        return userCommunityId;
    }

    /**
     * Returns userCommunityId write time.
     * 
     * @return the user community id write time in microseconds of the system
     *         time.
     */
    public Long getUserCommunityIdWriteTime() {
        return userCommunityIdWriteTime;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into an int by XORing its upper 32 bits onto its lower 32, so both
        // halves affect the hash; for example id 0x100000001 gives 1 ^ 1 = 0 in the low word.
        result = prime * result + (int) (commProfileId ^ (commProfileId >>> 32));
        result =
            prime * result + ((userCommunityId == null) ? 0 : userCommunityId
                .hashCode());
        result =
            prime * result
                + ((userCommunityIdWriteTime == null) ? 0
                    : userCommunityIdWriteTime.hashCode());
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
        // Compares exact runtime classes rather than using instanceof, so an instance of a
        // subclass never equals an instance of this class and equals stays symmetric.
        if (getClass() != obj.getClass()) {
            return false;
        }
        DynAsmCommProfile other = (DynAsmCommProfile) obj;
        if (commProfileId != other.commProfileId) {
            return false;
        }
        // Two null user community ids count as equal, matching hashCode, which contributes 0 for a
        // null field.
        if (userCommunityId == null) {
            if (other.userCommunityId != null) {
                return false;
            }
        }
        else if (!userCommunityId.equals(other.userCommunityId)) {
            return false;
        }
        if (userCommunityIdWriteTime == null) {
            if (other.userCommunityIdWriteTime != null) {
                return false;
            }
        }
        else if (!userCommunityIdWriteTime.equals(other.userCommunityIdWriteTime)) {
            return false;
        }

        return true;
    }

    @Override
    public String toString() {
        // Divides the microsecond write time by 1000 to get the milliseconds that Date expects;
        // for example 1500000 becomes a Date 1500 ms after the epoch. A null time prints as null
        // instead of being converted.
        return "DynAsmCommProfile[commProfileId=" + commProfileId
            + ", userCommunityId=" + userCommunityId
            + ", userCommunityIdWriteTime="
            + (userCommunityIdWriteTime == null ? null : new Date(userCommunityIdWriteTime/1000)) + "]";
    }

}
