/*
 * Loads Session Manager instance rows from the asminstance table into AsmInstance objects and
 * exposes them through console-annotated getters. The two SQL strings and the row mapper reach the
 * InstanceDAO base class through protected hooks. The public getters delegate to inherited methods
 * such as getMyInstance, getInstance, getAllInstances and getAllInstanceEntities, and cast the
 * result where a single AsmInstance is wanted. getInterClusterMemberIPs adds a branch check on top
 * of the inherited core-instance IP lookup.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AsmInstanceDAO extends InstanceDAO {

    protected static final Logger log = AsmLogger.getLogger(AsmInstanceDAO.class);

    /**
     * Both queries select the same column list so that the one mapper below can read rows from
     * either query. A column added to one string must also be added to the other and to the
     * mapper.
     */
    private static final String getInstances =
        "SELECT id, sipentity_id, managementaccesspointhostname, sm_type, is_monitoring, " +
                "monitor_proactive_secs, monitor_reactive_secs, monitor_retries, " +
                "monitor_okresponses, is_cdr_enabled, cdr_fileformat, " +
                "cdr_usertouser_calls, cdr_incomplete_calls, err_on_notify_failure, " +
                "honor_phase_equal_endpoint, adaptation_cm_tg_id, maincm_for_lsp_app_id, " +
                "maintenance_mode, storage_cluster_id, aads_applicationsystem_id, " +
                "syslog_server1, syslog_server2,cdr_password " +
                "FROM asminstance";

    private static final String getInstance =
        "SELECT id, sipentity_id, managementaccesspointhostname, sm_type, is_monitoring, " +
                "monitor_proactive_secs, monitor_reactive_secs, monitor_retries, " +
                "monitor_okresponses, is_cdr_enabled, cdr_fileformat, " +
                "cdr_usertouser_calls, cdr_incomplete_calls, err_on_notify_failure, " +
                "honor_phase_equal_endpoint, adaptation_cm_tg_id, maincm_for_lsp_app_id, " +
                "maintenance_mode, storage_cluster_id, aads_applicationsystem_id, " +
                "syslog_server1, syslog_server2,cdr_password " +
                "FROM asminstance WHERE id = ?";


    /**
     * Builds one AsmInstance per row and returns them in a map keyed by the id column, so a
     * repeated id keeps the later row. The result is a map even for the single-id query, where it
     * holds at most the matching rows.
     */
    private static final ResultSetMapper instanceMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmInstance> map = new ConcurrentHashMap<Long, AsmInstance>();

            while (rs.next()) {
                AsmInstance inst =
                    new AsmInstance(
                            rs.getLong("id"),
                            rs.getLong("sipentity_id"),
                            rs.getString("managementaccesspointhostname"),
                            !("SM".equalsIgnoreCase(rs.getString("sm_type"))),
                            rs.getBoolean("is_monitoring"),
                            rs.getInt("monitor_proactive_secs"),
                            rs.getInt("monitor_reactive_secs"),
                            rs.getInt("monitor_retries"),
                            rs.getInt("monitor_okresponses"),
                            rs.getBoolean("is_cdr_enabled"),
                            rs.getString("cdr_fileformat"),
                            rs.getBoolean("cdr_usertouser_calls"),
                            rs.getBoolean("cdr_incomplete_calls"),
                            rs.getBoolean("err_on_notify_failure"),
                            rs.getBoolean("honor_phase_equal_endpoint"),
                            (Long)rs.getObject("adaptation_cm_tg_id"),
                            (Long)rs.getObject("maincm_for_lsp_app_id"),
                            rs.getBoolean("maintenance_mode"),
                            (Long)rs.getObject("storage_cluster_id"),
                            (Long)rs.getObject("aads_applicationsystem_id"),
                            rs.getString("syslog_server1"),
                            rs.getString("syslog_server2"),
                            rs.getString("cdr_password")
                            );
                map.put(rs.getLong("id"), inst);
            }
            return map;
        }
    };

    /**
     * These hooks give the base class the all-rows query, the by-id query and the shared mapper.
     * The hook below gives it the identity-resolution condition, which comes straight from
     * DMUtilities.isSmInstance.
     */
    protected String getInstancesQuery() {
        return getInstances;
    }

    protected String getInstanceQuery() {
        return getInstance;
    }

    protected ResultSetMapper getMapper() {
        return instanceMapper;
    }

    protected boolean tryResolveIdentity() {
        return DMUtilities.isSmInstance();
    }

    /**
     * Names asminstance as the only table this DAO depends on, in a new list built on each call.
     */
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("asminstance");
        return list;
    }

    @SMConsole(description = "Get the AsmInstance object for this Session Manager instance.")
    public AsmInstance getMyAsmInstance() {
        return (AsmInstance)getMyInstance();
    }

    @SMConsole(parameterNames = "asmInstanceId", description = "Get the AsmInstance object for the given ID.")
    public AsmInstance getAsmInstance(Long asmInstanceId) {
        return (AsmInstance)getInstance(asmInstanceId);
    }

    @SMConsole(description = "Get all provisioned Session Manager instances.")
    public Map<Long, Instance> getAllAsmInstances() {
        return getAllInstances();
    }

    @SMConsole(description = "Get all provisioned Session Manager entities.")
    public Map<Long, Instance> getAllAsmEntities() {
        return getAllInstanceEntities();
    }

    /**
     * Returns null when this node's own instance cannot be resolved. On a branch it returns an
     * empty Vector. Otherwise it returns the core instance IPs copied into a new Vector.
     */
    public Vector<String> getInterClusterMemberIPs() {
        if (getMyInstance() == null) {
            return null;
        }

        List<String> asmInstances = new ArrayList<String>();
        if (!DMUtilities.isBranch()) {
            asmInstances = getAllCoreInstanceIPs();
        }

        return new Vector<String>(asmInstances);
    }
}
