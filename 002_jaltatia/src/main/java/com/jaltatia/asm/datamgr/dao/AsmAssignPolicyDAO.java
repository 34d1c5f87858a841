/*
 * Caches the asm_assign_policy table as a map from policy ID to an AsmAssignPolicy built from each
 * row's class and type columns. init() queries all rows without holding the lock, then swaps the
 * new map in under the write lock. Replication events change single entries under the same lock,
 * and a failed single-row read falls back to a full reinit. Readers take the read lock to fetch
 * one policy or a read-only view of the whole map.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmAssignPolicy;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Access to AsmAssignPolicy
 */
public class AsmAssignPolicyDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(AsmAssignPolicyDAO.class);

    protected Map<Long, AsmAssignPolicy> policyMap = new ConcurrentHashMap<Long, AsmAssignPolicy>();

    protected static final String getPolicies = "SELECT id, policy_class, policy_type FROM asm_assign_policy";

    protected static final String getPolicy = "SELECT id, policy_class, policy_type FROM asm_assign_policy WHERE id = ?";

    /**
     * Static and stateless; it builds a fresh map per query, so one instance serves both the full
     * load and the single-row read.
     */
    protected static final ResultSetMapper policyMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmAssignPolicy> map = new ConcurrentHashMap<Long, AsmAssignPolicy>();

            while (rs.next()) {
                Long id = rs.getLong("id");
                AsmAssignPolicy policy = new AsmAssignPolicy(id, rs.getString("policy_class"), rs
                        .getString("policy_type"));
                map.put(id, policy);
            }

            return map;
        }
    };

    /**
     * synchronized stops two init calls from running the query and the swap at the same time.
     */
    public synchronized void init() {

        if (log.isFineEnabled()) {
            log.fine("Initializing " + this.getClass().getSimpleName());
        }

        Map<Long, AsmAssignPolicy> policyMapTMP;

        Object[] params = {};

        try {

            // The query runs before the write lock is taken, so readers are not blocked during the
            // database read.
            policyMapTMP = (Map<Long, AsmAssignPolicy>) dataSource.executeQuery(getPolicies, params, policyMapper);

        } catch (DMException e) {

            // On failure the old map is kept, the status becomes FAIL and an alarm is raised.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);

            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        try {

            lock.acquireWriteLock();

            // Only set to OKAY after we've acquired the write lock
            setStatus(DataMgr.Status.OKAY);
            policyMap = policyMapTMP;

        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * This method is called when a change occured to the table this DAO uses It
     * is responsible for getting the new data and applying it to the DAO
     * 
     * @param tableEvent
     *            Object containing information about the change
     */
    public void updateDAO(DAOTableEvent tableEvent) {
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) );
        }

        // Assume there was a failure and we did not update it
        AsmAssignPolicy newPolicy = null;
        lock.acquireWriteLock();
        boolean locked = true;
        try {
            Object[] params = { id };

            // Only events for asm_assign_policy change the map; for any other table name the
            // finally block just releases the lock.
            if ("asm_assign_policy".equals(tableName)) {
                switch (operation) {
                case INSERT:
                case UPDATE:
                    // An INSERT or UPDATE whose row is no longer found leaves the map unchanged.
                    newPolicy = ((Map<Long, AsmAssignPolicy>) dataSource.executeQuery(getPolicy, params, policyMapper)).get(id);
                    if (newPolicy != null) {
                        policyMap.put(id, newPolicy);
                    }
                    break;
                case DELETE:
                    policyMap.remove(id);
                    break;
                }

            }
        } catch (DMException e) {

            // The write lock is released before reinit() so the reload does not run while this
            // thread holds it. locked is cleared so the finally block does not release the lock a
            // second time.
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating " + this.getClass().getSimpleName() + " object; re-initializing", e);
            reinit();

            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                // A failed reinit skips the success log below.
                return;
            }

        } finally {
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }
        }
        if (log.isFineEnabled()) {
            log.fine(AsmAssignPolicyDAO.class.getSimpleName() + " update successful");
        }
    }

    /*
     * Method that returns the list of tables this dao depends on, should be
     * over wrriten by sub-classes if they dpends on more than one table
     */
    public List<String> getDependentTables() {

        List<String> list = new ArrayList<String>();

        list.add("asm_assign_policy");
        return list;
    }

    /**
     * Get the policy that corresponds to the param
     * 
     * @param id
     * @return null if not found
     */
    public AsmAssignPolicy getAsmAssignPolicy(Long id) {
        // ConcurrentHashMap.get throws NullPointerException for a null key, so a null ID is
        // answered with null here instead.
        if (id == null) {
            return null;
        }

        try {
            lock.acquireReadLock();
            return policyMap.get(id);

        } finally {
            lock.releaseReadLock();
        }
    }

    @SMConsole(description = "Get all user assignment policies.")
    public Map<Long, AsmAssignPolicy> getAllAsmAssignPolicies() {

        try {
            lock.acquireReadLock();
            // Return a read-only view
            return Collections.unmodifiableMap(policyMap);
        } finally {
            lock.releaseReadLock();
        }
    }

    @Override
    protected Object getMainCollection() {
        // Exposes the live policy map as this DAO's main collection.
        return policyMap;
    }
}
