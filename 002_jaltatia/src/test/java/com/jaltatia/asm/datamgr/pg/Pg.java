package com.jaltatia.asm.datamgr.pg;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Shared set-up of the PostgreSQL tests (databases from .ci/start-postgres): the factory as
 * the back end gets it, with JNDI off, and rows written straight into the databases.
 */
final class Pg {

    static DMFactory factory() {
        AsmCommon.jUnitEnvironment = true;
        DMFactory.setTryJndi(false);
        return DMFactory.getInstance();
    }

    /** The DataMgr as callers get it, reloaded so that it sees the rows the test wrote. */
    static <T extends DataMgr> T load(Class<T> clazz) {
        T dm = factory().getDataMgr(clazz);
        dm.reinit();
        return dm;
    }

    /**
     * This SM: an SM install whose intra-cluster address (jboss.bind.address, else eth0) is that of
     * asminstance 7 ("localhost"); instance 8 is another SM. Returns the id AsmInstanceDAO resolves.
     */
    static Long thisSm() throws SQLException {
        factory();
        clear("asm", "asminstance");
        insert("asminstance", "id, sipentity_id, managementaccesspointhostname, sm_type", 7L, 70L, "localhost", "SM");
        insert("asminstance", "id, sipentity_id, managementaccesspointhostname, sm_type", 8L, 80L, "192.0.2.8", "SM");
        if (System.getProperty("jboss.bind.address") == null) {
            System.setProperty("jboss.bind.address", "127.0.0.1");
        }
        DMUtilities.setProductType(DMConstants.ProductType.SM_INSTANCE);
        return load(AsmInstanceDAO.class).getMyInstanceId();
    }

    static void clear(String db, String... tables) throws SQLException {
        for (String table : tables) {
            run(db, "DELETE FROM " + table);
        }
    }

    /** One row into a table of asm. */
    static void insert(String table, String columns, Object... values) throws SQLException {
        run("asm", "INSERT INTO " + table + " (" + columns + ") VALUES (?" + ",?".repeat(values.length - 1) + ")", values);
    }

    static void run(String db, String sql, Object... values) throws SQLException {
        DatabaseConfig config = DatabaseConfig.getInstance();
        try (Connection c = DriverManager.getConnection(config.getUrl(db), config.getUser(), config.getPassword());
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }
}
