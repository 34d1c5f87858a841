/*
 * Loads Session Manager instance rows from asminstance and maps each one to an AsmInstance keyed
 * by id. It supplies the queries, mapper, dependent table and identity check that the InstanceDAO
 * base class uses. The public accessors cast or pass through the base class's results, and
 * getInterClusterMemberIPs packages the core instance IPs as a Vector.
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
    
    protected final static Logger log = AsmLogger.getLogger(AsmInstanceDAO.class);
    /**
     * getInstances reads every row, and getInstance selects the same columns for the one id bound
     * to the placeholder. Both go through instanceMapper.
     */
    private static final String getInstances =
        "SELECT id, sipentity_id, managementaccesspointhostname, sm_type, is_monitoring, monitor_proactive_secs, " +
            "monitor_reactive_secs, monitor_retries, monitor_okresponses, " +
            "is_cdr_enabled, cdr_fileformat, cdr_usertouser_calls, cdr_incomplete_calls, err_on_notify_failure, " + 
            "honor_phase_equal_endpoint, adaptation_cm_tg_id, maincm_for_lsp_app_id, maintenance_mode, storage_cluster_id, aads_applicationsystem_id, syslog_server1, syslog_server2," +
            "cdr_password, log_rotation_days, compact_id" +
        " FROM asminstance";

    private static final String getInstance =
        "SELECT id, sipentity_id, managementaccesspointhostname, sm_type, is_monitoring, monitor_proactive_secs, " +
            "monitor_reactive_secs, monitor_retries, monitor_okresponses, " +
            "is_cdr_enabled, cdr_fileformat, cdr_usertouser_calls, cdr_incomplete_calls, err_on_notify_failure, " + 
            "honor_phase_equal_endpoint, adaptation_cm_tg_id, maincm_for_lsp_app_id, maintenance_mode, storage_cluster_id, aads_applicationsystem_id, syslog_server1, syslog_server2," +
            "cdr_password, log_rotation_days, compact_id" +
        " FROM asminstance" + 
        " WHERE id = ?";

    /**
     * Static and stateless, so one mapper is shared across all instances of this DAO. Each call
     * builds a fresh map, and a repeated id overwrites the earlier row.
     */
    private static final ResultSetMapper instanceMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet resultSet) throws SQLException {
            Map<Long, AsmInstance> instances = new ConcurrentHashMap<Long, AsmInstance>();
            while (resultSet.next()) {
				// The fourth argument is true for any sm_type other than "SM" in any letter case,
				// so "sm" gives false while any other text or a NULL column gives true. Nullable
				// ids and log_rotation_days are read as objects so NULL stays null, whereas
				// compact_id and the monitor counts become 0 on NULL.
				instances.put(resultSet.getLong("id"), new AsmInstance(resultSet.getLong("id"),
                    resultSet.getLong("sipentity_id"),
                    resultSet.getString("managementaccesspointhostname"),
                    !"SM".equalsIgnoreCase(resultSet.getString("sm_type")), resultSet.getBoolean("is_monitoring"),
                    resultSet.getInt("monitor_proactive_secs"), resultSet.getInt("monitor_reactive_secs"),
                    resultSet.getInt("monitor_retries"), resultSet.getInt("monitor_okresponses"),
                    resultSet.getBoolean("is_cdr_enabled"),
                    resultSet.getString("cdr_fileformat"), resultSet.getBoolean("cdr_usertouser_calls"),
                    resultSet.getBoolean("cdr_incomplete_calls"), resultSet.getBoolean("err_on_notify_failure"),
                    resultSet.getBoolean("honor_phase_equal_endpoint"), (Long)resultSet.getObject("adaptation_cm_tg_id"),
                    (Long)resultSet.getObject("maincm_for_lsp_app_id"), resultSet.getBoolean("maintenance_mode"),
                    (Long)resultSet.getObject("storage_cluster_id"), (Long)resultSet.getObject("aads_applicationsystem_id"),
                    resultSet.getString("syslog_server1"), resultSet.getString("syslog_server2"),
                    resultSet.getString("cdr_password"), resultSet.getObject("log_rotation_days", Integer.class),
                    resultSet.getInt("compact_id")));          
               
            }
            return instances;
        }	
    };
    
    @Override
    protected String getInstancesQuery() {
        return getInstances;
    }
    
    @Override
    protected String getInstanceQuery() {
        return getInstance;
    }
    
    @Override
    protected ResultSetMapper getMapper() {
        return instanceMapper;
    }


    @Override
    protected boolean tryResolveIdentity() {
        // Identity resolution is attempted only when DMUtilities.isSmInstance() reports true.
        return DMUtilities.isSmInstance();
    }

    @Override
    public List<String> getDependentTables() {
        // A new list is built on each call, so callers can modify it without affecting this DAO.
        List<String> tableList = new ArrayList<String>();
        tableList.add("asminstance");
        return tableList;
    }
    
    @SMConsole(description="Get the AsmInstance object for this Session Manager instance.")
    public AsmInstance getMyAsmInstance() {
        // The cast passes a null result through unchanged, and a result of another Instance
        // subtype would throw ClassCastException.
        return (AsmInstance)getMyInstance();
    }
    
    @SMConsole(
        parameterNames="asmInstanceId",
        description="Get the AsmInstance object for the given ID."
    )
    public AsmInstance getAsmInstance(Long asmInstanceId) {
        return (AsmInstance)getInstance(asmInstanceId);
    }
    
    @SMConsole(description="Get all provisioned Session Manager instances.")
    public Map<Long, Instance> getAllAsmInstances() {
        return getAllInstances();
    }
    
    @SMConsole(description="Get all provisioned Session Manager entities.")
    public Map<Long, Instance> getAllAsmEntities() {
        return getAllInstanceEntities();
    }
    
    public Vector<String> getInterClusterMemberIPs() {
        // Returns null, not an empty Vector, when this server's own instance cannot be resolved,
        // so callers must tell null apart from empty.
        if (getMyInstance() == null) {
            return null;
        }
        
        // Starting from an empty list means a branch gets an empty Vector instead of null.
        List<String> asmInstances = new ArrayList<String>();
        
        if (!DMUtilities.isBranch()) {
            asmInstances = getAllCoreInstanceIPs();
        }
        // The Vector is a new copy, so changes to it do not reach the list returned by
        // getAllCoreInstanceIPs.
        return new Vector<String>(asmInstances);
    }
}
