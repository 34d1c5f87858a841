/*
 * Tests the updated-contacts data manager. Users are recorded with an update time and read back
 * for a given start time, both through the data manager and through UstoreContactMgr. The per-user
 * data-ok flag is also exercised. The chosen times (minutes or days back) show which days a query
 * covers.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.datamgr.UpdatedContactsDM;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.ustore.client.mgr.UstoreContactMgr;
import com.jaltatia.ustore.objectapi.UpdatedUser;

/** Users with changed contacts (per day) and the data-ok flag. */
class UpdatedContactsTest {

    @Test
    void reportsUsersUpdatedSinceAGivenTime() throws Exception {
        CassandraConnectionInfo conn = LocalCassandra.connInfo();
        UpdatedContactsDM dm = new UpdatedContactsDM(conn);
        long now = System.currentTimeMillis();
        // One minute ago falls inside the two-minute window queried below, while three days ago
        // falls outside it.
        dm.insertUpdatedContact(2101L, now - 60_000);
        dm.insertUpdatedContact(2102L, now - 3_600_000L * 24 * 3); // three days ago

        // The window starts two minutes back, so 2101 is returned with its exact update time and
        // 2102 is not.
        List<UpdatedUser> recent = new UstoreContactMgr().getUsersWithUpdatedContacts(now - 120_000, conn);
        assertTrue(recent.stream().anyMatch(u -> u.getCsUserId() == 2101L && u.getUpdateTimeMillis() == now - 60_000));
        assertTrue(recent.stream().noneMatch(u -> u.getCsUserId() == 2102L));

        // The flag is written false, then true, so both stored values are read back rather than
        // only a default.
        dm.setUserInfoDataOkFlag(2101L, false);
        assertFalse(dm.getUserInfoDataOkFlag(2101L));
        dm.setUserInfoDataOkFlag(2101L, true);
        assertTrue(dm.getUserInfoDataOkFlag(2101L));
        // Writing the flag does not add a second entry for 2101; it is still listed exactly once.
        assertEquals(1, dm.getUsersWithUpdatedContacts(now - 120_000).stream()
                .filter(u -> u.getCsUserId() == 2101L).count());
    }

    @Test
    void aStartSevenDaysAgoReadsEveryDay() throws Exception {
        UpdatedContactsDM dm = new UpdatedContactsDM(LocalCassandra.connInfo());
        long now = System.currentTimeMillis();
        dm.insertUpdatedContact(2103L, now - 3_600_000L * 24 * 3); // three days ago

        // A start seven days back must reach the entry from three days ago, so the query covers
        // every day between the start and now.
        assertTrue(dm.getUsersWithUpdatedContacts(now - 3_600_000L * 24 * 7).stream()
                .anyMatch(u -> u.getCsUserId() == 2103L));
    }

    @Test
    void updatedContactsAreNotEmptyWhileUserInfoIs() throws Exception {
        UpdatedContactsDM dm = new UpdatedContactsDM(LocalCassandra.connInfo());
        dm.insertUpdatedContact(2104L, System.currentTimeMillis());
        // Truncating user info must leave the updated-contacts entries in place, so the emptiness
        // check still sees 2104.
        dm.truncateUserInfo();

        assertFalse(dm.isUpdatedContactsEmpty());
    }
}
