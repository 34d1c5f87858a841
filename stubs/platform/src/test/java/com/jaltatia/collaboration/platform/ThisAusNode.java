package com.jaltatia.collaboration.platform;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.datamgr.DMConstants;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DatabaseConfig;
import com.jaltatia.asm.datamgr.dao.SIPEntityDAO;
import com.jaltatia.zephyr.platform.dao.AusInstanceDAO;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Shared set-up (PostgreSQL from .ci/start-postgres): this node is an AUS install whose
 * intra-cluster address (jboss.bind.address) is that of zr_fsinstance 901 in cluster 90; instance
 * 902 ("node2.invalid", never resolves) is the cluster's other node.
 */
final class ThisAusNode {

    static void provision() throws SQLException {
        AsmCommon.jUnitEnvironment = true;
        DMFactory.setTryJndi(false);
        DMUtilities.setProductType(DMConstants.ProductType.AUS_INSTANCE);
        if (System.getProperty("jboss.bind.address") == null) {
            System.setProperty("jboss.bind.address", "127.0.0.1");
        }
        String entity = "id, name, fqdnoripaddr, entitytype, cdrsetting, do_monitoring, ipaddr_family_type";
        row("sipentity", entity, 9010L, "sm1", "127.0.0.1", "SM", "none", "no", "IPv4");
        row("sipentity", entity, 9020L, "sm2", "node2.invalid", "SM", "none", "no", "IPv4");
        row("zr_fsinstance", "id, sipentity_id, managementaccesspointhostname, cluster_id, admined_to_deny_new_service", 901L, 9010L, "127.0.0.1", 90L, false);
        row("zr_fsinstance", "id, sipentity_id, managementaccesspointhostname, cluster_id, admined_to_deny_new_service", 902L, 9020L, "node2.invalid", 90L, false);
        DMFactory.getInstance().getDataMgr(SIPEntityDAO.class).reinit();
        DMFactory.getInstance().getDataMgr(AusInstanceDAO.class).reinit();
    }

    /** Replaces the row with the same id (first value) in a table of asm. */
    static void row(String table, String columns, Object... values) throws SQLException {
        run("DELETE FROM " + table + " WHERE id = ?", values[0]);
        run("INSERT INTO " + table + " (" + columns + ") VALUES (?" + ",?".repeat(values.length - 1) + ")", values);
    }

    private static void run(String sql, Object... values) throws SQLException {
        DatabaseConfig config = DatabaseConfig.getInstance();
        try (Connection c = DriverManager.getConnection(config.getUrl("asm"), config.getUser(), config.getPassword());
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }
}
