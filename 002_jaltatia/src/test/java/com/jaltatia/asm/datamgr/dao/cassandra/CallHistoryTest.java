/*
 * Exercises the call-history stores against a local Cassandra. CallHistoryDM, keyed per
 * comm-profile set, is checked for trimming to a limit and for duplicate removal. The legacy
 * CallHistoryDM_70 and CallHistoryDM_FP4 stores get their connection through static setters before
 * use. They are checked for add and read, delete by set id, per-port instances and batches larger
 * than the limit. Legacy tests key their rows by the current time, so reruns never see earlier
 * rows.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import com.datastax.driver.core.utils.UUIDs;
import com.jaltatia.asm.datamgr.CallHistoryDM;
import com.jaltatia.asm.datamgr.CallHistoryDM_70;
import com.jaltatia.asm.datamgr.CallHistoryDM_FP4;
import com.jaltatia.asm.datamgr.dao.CallHistoryDAO_FP4;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.asm.datamgr.objectapi.CallLog.CallLogType;
import com.jaltatia.ustore.CallHistoryKey;
import com.jaltatia.ustore.KeyInfo;

/** Call history per comm-profile set, and the legacy _70 and _FP4 stores. */
class CallHistoryTest {

    /**
     * Builds count answered calls one second apart, each with the lowest time UUID for its
     * millisecond, so UUID order follows time. Example: calls(t0, 2) gives times t0 and t0+1000,
     * durations 30 and 31, callees 2000 and 2001, and dialog ids dlg0 and dlg1.
     */
    private static List<CallLog> calls(long firstMs, int count) {
        List<CallLog> logs = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            long ms = firstMs + i * 1000L;
            logs.add(new CallLog(UUIDs.startOf(ms), ms, 30 + i, "1000", "200" + i, null, "Caller " + i,
                    "dlg" + i, CallLogType.answered, false, false));
        }
        return logs;
    }

    @Test
    void keepsTheNewestLogsUpToTheLimit() throws Exception {
        CallHistoryDM dm = new CallHistoryDM(LocalCassandra.connInfo());
        CallHistoryKey key = new CallHistoryKey(1901L, LocalCassandra.community(1901, "127.0.0.1"));
        long t0 = 1_700_000_000_000L;
        // Two batches of two with limit 3: four logs are written and the oldest, at t0, has to go.
        dm.updateCallHistory(key, 3, calls(t0, 2));
        dm.updateCallHistory(key, 3, calls(t0 + 10_000, 2));

        List<CallLog> stored = dm.getCallHistory(key, null);
        assertEquals(3, stored.size());
        assertTrue(stored.stream().noneMatch(l -> l.getTimestamp() == t0), "oldest log trimmed");
        // After a delete-all, the key reads back empty.
        dm.deleteAllCallHistory(key);
        assertEquals(0, dm.getCallHistory(key, null).size());
    }

    @Test
    void aDuplicateWithoutDialogIdGivesWayToTheOnesWithIt() throws Exception {
        CallHistoryDM dm = new CallHistoryDM(LocalCassandra.connInfo());
        CallHistoryKey key = new CallHistoryKey(1902L, LocalCassandra.community(1902, "127.0.0.1"));
        long t0 = 1_700_000_000_000L;
        List<CallLog> logs = new ArrayList<>();
        for (int i = 0; i < 3; i++) { // one call logged three times, the first without its dialog id
            logs.add(new CallLog(UUIDs.startOf(t0 + i * 1000L), t0 + i * 1000L, 30, "1000", "2000", null, "Caller",
                    i == 0 ? null : "dlg", CallLogType.answered, false, false));
        }
        // The second log, the first one with a dialog id, is expected to survive.
        UUID kept = logs.get(1).getUUID();

        // Works on the list passed in, shrinking it in place to the one record kept.
        dm.removeDuplicateCallHistoryRecords(key, logs);
        assertEquals(1, logs.size());
        assertEquals(kept, logs.get(0).getUUID());
    }

    @Test
    void legacyStoresAddAndRead() throws Exception {
        // The _70 store takes its connection from static settings, which must be set before an
        // instance is made.
        CallHistoryDM_70.setConnInfo(LocalCassandra.HOST, LocalCassandra.PORT, LocalCassandra.USER, LocalCassandra.PASSWORD);
        CallHistoryDM_70 dm70 = new CallHistoryDM_70();
        long run = System.currentTimeMillis(); // legacy stores have no delete-all: fresh keys per run
        // The current time as one key part gives a key no earlier run used.
        KeyInfo keyInfo = new KeyInfo(1L, 2L, 3L, 4L, run, 1);
        dm70.addCallHistory(keyInfo, 5, calls(1_700_000_000_000L, 3));
        assertEquals(3, dm70.getCallHistory(keyInfo, null).size());

        CallHistoryDM_FP4.setConnInfo(LocalCassandra.HOST, LocalCassandra.PORT, LocalCassandra.USER, LocalCassandra.PASSWORD);
        CallHistoryDM_FP4 fp4 = new CallHistoryDM_FP4(LocalCassandra.PORT);
        // Rows are keyed by user run and set 19031.
        fp4.addCallHistory(run, 19031L, 5, calls(1_700_000_000_000L, 2));
        assertEquals(2, fp4.getCallHistory(run, 19031L, null).size());
        // Read by user alone, the history is grouped per set, and one set gives one entry.
        assertEquals(1, fp4.getCallHistory(run).size());
    }

    @Test
    void fp4DeleteBySetIdLeavesTheUserWithThatNumber() throws Exception {
        CallHistoryDM_FP4.setConnInfo(LocalCassandra.HOST, LocalCassandra.PORT, LocalCassandra.USER, LocalCassandra.PASSWORD);
        CallHistoryDM_FP4 fp4 = new CallHistoryDM_FP4(LocalCassandra.PORT);
        long run = System.currentTimeMillis();
        fp4.addCallHistory(run, run + 1, 5, calls(1_700_000_000_000L, 2)); // set run + 1 of user run
        fp4.addCallHistory(run + 1, 19041L, 5, calls(1_700_000_000_000L, 1)); // user run + 1
        // Removes set run+1 of user run only, though user run+1 bears the same number.
        CallHistoryDAO_FP4.getInstance(LocalCassandra.PORT).deleteAllCallLogsUsingSetIds(run + 1);
        assertEquals(0, fp4.getCallHistory(run, run + 1, null).size());
        assertEquals(1, fp4.getCallHistory(run + 1, 19041L, null).size());
    }

    @Test
    void fp4InstanceForAPortConnectsToThatPort() throws Exception {
        // The static settings name port 9042 while the store is built for LocalCassandra.PORT;
        // reads and writes must still work there.
        CallHistoryDM_FP4.setConnInfo(LocalCassandra.HOST, 9042, LocalCassandra.USER, LocalCassandra.PASSWORD);
        // Clears the port's cached DAO, so the next store builds one under the settings above.
        CallHistoryDAO_FP4.setInstance(LocalCassandra.PORT, null); // build the port's instance anew
        try {
            CallHistoryDM_FP4 fp4 = new CallHistoryDM_FP4(LocalCassandra.PORT);
            long run = System.currentTimeMillis();
            fp4.addCallHistory(run, 19051L, 5, calls(1_700_000_000_000L, 2));
            // The per-user read maps set id to its logs.
            assertEquals(2, fp4.getCallHistory(run).get(19051L).size());
            fp4.deleteAllCallHistory(run);
            assertTrue(fp4.getCallHistory(run).isEmpty());
        } finally {
            // Restores the usual settings and drops the instance built here, so later tests build
            // theirs anew.
            CallHistoryDM_FP4.setConnInfo(LocalCassandra.HOST, LocalCassandra.PORT, LocalCassandra.USER, LocalCassandra.PASSWORD);
            CallHistoryDAO_FP4.setInstance(LocalCassandra.PORT, null);
        }
    }

    @Test
    void legacyStoresTakeABatchLargerThanTheLimit() throws Exception {
        CallHistoryDM_70.setConnInfo(LocalCassandra.HOST, LocalCassandra.PORT, LocalCassandra.USER, LocalCassandra.PASSWORD);
        CallHistoryDM_70 dm70 = new CallHistoryDM_70();
        long run = System.currentTimeMillis();
        KeyInfo keyInfo = new KeyInfo(1L, 2L, 5L, 4L, run, 1);
        dm70.addCallHistory(keyInfo, 3, calls(1_700_000_000_000L, 2));
        dm70.addCallHistory(keyInfo, 3, calls(1_700_000_100_000L, 4)); // 2 stored + 4 new - limit 3 = 3 to delete
        // Only stored logs are deleted, so all four new ones remain, one more than the limit of 3.
        assertEquals(4, dm70.getCallHistory(keyInfo, null).size());

        CallHistoryDM_FP4.setConnInfo(LocalCassandra.HOST, LocalCassandra.PORT, LocalCassandra.USER, LocalCassandra.PASSWORD);
        CallHistoryDM_FP4 fp4 = new CallHistoryDM_FP4(LocalCassandra.PORT);
        fp4.addCallHistory(run, 19032L, 3, calls(1_700_000_000_000L, 2));
        fp4.addCallHistory(run, 19032L, 3, calls(1_700_000_100_000L, 4));
        // The FP4 store keeps the same four: its limit likewise does not cut a new batch.
        assertEquals(4, fp4.getCallHistory(run, 19032L, null).size());
    }
}
