/*
 * Checks the comm-profile data manager's mapping from a profile id to a user community. It covers
 * a plain set, a compare-and-set that returns the community left in place, and a delete, after
 * which the profile reads as null.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.datamgr.DynAsmCommProfileAPI.ConsistencyScope;
import com.jaltatia.asm.datamgr.DynAsmCommProfileDM;

/** Comm-profile to user-community mapping with compare-and-set. */
class DynAsmCommProfileTest {

    @Test
    void compareAndSetTheCommunityOfAProfile() throws Exception {
        DynAsmCommProfileDM dm = new DynAsmCommProfileDM(LocalCassandra.connInfo());
        long profile = 2501L;
        // Deleting first makes the test start with no mapping, even if an earlier run stopped
        // midway.
        dm.deleteDynAsmCommProfile(profile);
        dm.setUserCommunityId(profile, 7L, ConsistencyScope.DATACENTER_LEVEL);
        assertEquals(Long.valueOf(7L), dm.getDynAsmCommProfile(profile).getUserCommunityId());

        // a stale expectation leaves the mapping as it is
        assertEquals(Long.valueOf(7L), dm.compareAndSetUserCommunityId(profile, 5L, 9L, ConsistencyScope.DATACENTER_LEVEL));
        // Here the expected value 7 matches the stored one, so the swap to 9 happens and the call
        // returns the new community.
        assertEquals(Long.valueOf(9L), dm.compareAndSetUserCommunityId(profile, 7L, 9L, ConsistencyScope.DATACENTER_LEVEL));
        assertEquals(Long.valueOf(9L), dm.getDynAsmCommProfile(profile).getUserCommunityId());

        dm.deleteDynAsmCommProfile(profile);
        assertNull(dm.getDynAsmCommProfile(profile));
    }
}
