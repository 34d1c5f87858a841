/*
 * Stores an SM node's info in Cassandra, then checks the minimum-SM-version logic that reads it.
 * The version check also needs the asm relational database to list that SM. So the test rewrites
 * the asminstance table over JDBC and reinitialises the instance data manager before running
 * SMVersionChecker. Finally it deletes the node info.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.SMInfoDM;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.ustore.SMVersionChecker;
import com.jaltatia.ustore.objectapi.SMInfo;

/** SM node info in global.sminfo and the minimum SM version check over it. */
class SMInfoTest {

    @Test
    void storesNodeInfoAndChecksTheMinimumVersion() throws Exception {
        SMInfoDM dm = new SMInfoDM(LocalCassandra.connInfo());
        SMInfo info = new SMInfo(2601L);
        info.setSwVersion("8.1.3.0.813007");
        info.setNumCPUs(8);
        dm.setSMInfo(info);
        assertEquals("8.1.3.0.813007", dm.getSMInfo(2601L).getSwVersion());
        assertEquals(Integer.valueOf(8), dm.getSMInfo(2601L).getNumCPUs());

        // the SM of this node (the Cassandra host 127.0.0.1) as the asm database lists it
        DatabaseConfig db = DatabaseConfig.getInstance();
        try (Connection c = DriverManager.getConnection(db.getUrl("asm"), db.getUser(), db.getPassword());
             Statement st = c.createStatement()) {
            st.execute("DELETE FROM asminstance");
            st.execute("INSERT INTO asminstance (id, sipentity_id, managementaccesspointhostname, sm_type)"
                    + " VALUES (2601, 0, '127.0.0.1', 'SM')");
        }
        // The instance data manager is reinitialised only after the insert so that it sees the new
        // row.
        AsmCommon.jUnitEnvironment = true;
        DMFactory.setTryJndi(false);
        DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class).reinit();
        // The stored version 8.1.3.0.813007 meets a minimum of 8.1.2 but not 8.1.12. So the parts
        // are compared as numbers (3 < 12), not as strings, where "3" would sort after "12".
        assertTrue(new SMVersionChecker("8.1.2").checkMinimumSMVersions());
        assertFalse(new SMVersionChecker("8.1.12").checkMinimumSMVersions());

        dm.deleteSMInfo(2601L);
        assertNull(dm.getSMInfo(2601L));
    }
}
