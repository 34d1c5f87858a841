package com.jaltatia.asm.datamgr.pg;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.core.LocalSettings;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.GlobalDAO;
import com.jaltatia.asm.datamgr.dao.LocalParamDAO;
import org.junit.jupiter.api.Test;

/** This SM is the instance whose management host name is this host; asmlocalparm settings with their defaults and limits. */
class InstanceSettingsTest {

    @Test
    void thisInstanceAndLocalSettings() throws Exception {
        LocalSettings.setJUnitDMFactory(Pg.factory());
        Pg.clear("asmlocal", "asmlocalparm");
        Pg.run("asmlocal", "INSERT INTO asmlocalparm (name, value) VALUES (?, ?)", "RETAIN_EVENTS_THRESHOLD", "250");

        assertEquals(7L, Pg.thisSm());
        assertEquals(70L, Pg.factory().<AsmInstanceDAO>getDataMgr(AsmInstanceDAO.class).getMySIPEntityId());

        Pg.load(LocalParamDAO.class);
        assertEquals(250, AsmSettings.getRetainEventsThreshold());
        // unset: the AsmConstants default, written back to asmlocalparm
        assertEquals(1, LocalSettings.getDatabaseRetries());
        assertEquals("1", Pg.load(LocalParamDAO.class).getParameter("DATABASE_RETRIES"));
        assertThrows(IllegalArgumentException.class, () -> LocalSettings.verifyLimits("DATABASE_TIMEOUT", "-1"));
    }

    /** A second instance that also names this host leaves this SM unresolved, not as the first one found. */
    @Test
    void twoInstancesForThisHostLeaveItUnresolved() throws Exception {
        Pg.thisSm();
        Pg.insert("asminstance", "id, sipentity_id, managementaccesspointhostname, sm_type", 9L, 90L, "127.0.0.1", "SM");
        assertNull(Pg.load(AsmInstanceDAO.class).getMySIPEntityId());
        Pg.thisSm(); // one instance again for the other tests
    }

    /** The Jboss JGroups keystore provisioned in asmprovparm for this SM's instance (hex of Base64). */
    @Test
    void keystoreProvisionedForThisInstance() throws Exception {
        long thisSm = Pg.thisSm();
        Pg.run("asm", "DELETE FROM asmprovparm WHERE name = ?", GlobalDAO.JGROUPS_KEY_FILE_JBOSS);
        Pg.run("asm", "INSERT INTO asmprovparm (instance, name, value_large) VALUES (?, ?, ?)",
            String.valueOf(thisSm), GlobalDAO.JGROUPS_KEY_FILE_JBOSS, "54513d3d");
        assertArrayEquals(new byte[] {0x4D}, Pg.load(GlobalDAO.class).getJGroupsKeystore(GlobalDAO.JGROUPS_KEY_FILE_JBOSS));
        Pg.run("asm", "DELETE FROM asmprovparm WHERE name = ?", GlobalDAO.JGROUPS_KEY_FILE_JBOSS);
    }
}
