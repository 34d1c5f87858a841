/*
 * Keeps an in-memory copy of the asm_address_mapping_group table as a map from id to group, loaded
 * in full by init and kept current by updateDAO as replication events arrive. init runs the bulk
 * query through the map-building mapper and swaps the whole map in under the write lock. updateDAO
 * re-reads a single row with the single-row mapper before taking the write lock, then replaces or
 * drops one entry. Lookups search the map under the read lock, and listeners are told only when an
 * entry disappears.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmAddressMappingGroupParm;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class AsmAddressMappingGroupDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(AsmAddressMappingGroupDAO.class);
    /**
     * Replaced as a whole by init and changed entry by entry by updateDAO; every access goes
     * through the inherited lock.
     */
    protected Map<Long, AsmAddressMappingGroupParm> asmAddressMappingGroupMap = new HashMap<Long, AsmAddressMappingGroupParm>();

    public AsmAddressMappingGroupDAO() {
        super(true);
    }
    /* each sql has a ResultSet mapper */
    public static final String queryAsmAddressMappingGroup = "SELECT id, name FROM asm_address_mapping_group";

    /**
     * Takes one positional parameter, the key carried by the table event in updateDAO.
     */
    public static final String getAsmAddressMappingGroupById = "SELECT id, name FROM asm_address_mapping_group WHERE id = ?";

    public static ResultSetMapper getAsmAddressMappingGroupsMapper() {
        return asmAddressMappingGroupsMapper;
    }

    public static ResultSetMapper getAsmAddressMappingGroupMapper() {
        return asmAddressMappingGroupMapper;
    }
    private static final ResultSetMapper asmAddressMappingGroupsMapper = new ResultSetMapper() {

        @Override
        public Object mapResults(ResultSet rs)
                throws SQLException {
            // Must stay a HashMap, because init casts the query result to HashMap. A repeated id
            // in the result set keeps only the last row read.
            Map<Long, AsmAddressMappingGroupParm> map = new HashMap<Long, AsmAddressMappingGroupParm>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                String groupName = rs.getString("name");

                AsmAddressMappingGroupParm asmAddressMappingGroupParms = new AsmAddressMappingGroupParm(id, groupName);

                map.put(id, asmAddressMappingGroupParms);
            }
            return map;
        }
    };
    private static final ResultSetMapper asmAddressMappingGroupMapper = new ResultSetMapper() {

        @Override
        public Object mapResults(ResultSet rs)
                throws SQLException {
            // Only the first row is read. When no row matches, null is returned, and updateDAO
            // then leaves the id out of the map.
            if (rs.next()) {
                Long id = rs.getLong("id");
                String groupName = rs.getString("name");
                return new AsmAddressMappingGroupParm(id, groupName);
            }
            return null;
        }
    };

    @Override
    public void init() {
        final String fcn_name = AsmAddressMappingGroupDAO.class.getSimpleName() + ".init: ";
        final boolean isFine = log.isFineEnabled();

        if (isFine) {
            log.fine(fcn_name + "Enter");
        }
        Object[] params = new Object[] {};

        HashMap<Long, AsmAddressMappingGroupParm> asmAddressMappingGroupMapTMP;

        try {
            // The query runs before any lock is taken, so readers are not blocked while the
            // database is queried.
            asmAddressMappingGroupMapTMP = (HashMap<Long, AsmAddressMappingGroupParm>) dataSource.executeQuery(queryAsmAddressMappingGroup, params, getAsmAddressMappingGroupsMapper());

            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            // On failure the previous map stays in place and the early return skips the swap.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error " + fcn_name, e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (okay()) {
            try {
                lock.acquireWriteLock();
                // Swapping the reference instead of refilling the old map means a reader holding
                // the read lock sees either the whole old set or the whole new one.
                asmAddressMappingGroupMap = asmAddressMappingGroupMapTMP;
            } finally {
                lock.releaseWriteLock();
                if (isFine) {
                    log.fine(fcn_name + " completed");
                }

            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {

        final String fcn_name = AsmAddressMappingGroupDAO.class.getSimpleName() + ".updateDAO: ";
        final boolean isFine = log.isFineEnabled();
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();

        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        Long id = tableEvent.getKey();
        if (isFine) {
            log.fine(logTag(operation, tableName, id));
        }
        // Events for other tables, or with no operation, are ignored.
        if (getDependentTables().contains(tableName) == false || operation == null) {
            return;
        }
        AsmAddressMappingGroupParm oldAsmAddressMappingGroupParm = null;
        AsmAddressMappingGroupParm newAsmAddressMappingGroupParm = null;
        boolean lockHeld = false;
        try {
            // Inserts and updates fetch the row before the write lock is taken, which keeps the
            // database call outside the critical section.
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = new Object[] { id };
                newAsmAddressMappingGroupParm = (AsmAddressMappingGroupParm) dataSource.executeQuery(getAsmAddressMappingGroupById, params, getAsmAddressMappingGroupMapper());
            }
            lock.acquireWriteLock();
            lockHeld = true;

            // The entry is removed for every operation and put back only when a row was found. So
            // an update whose row has since vanished behaves like a delete.
            oldAsmAddressMappingGroupParm = asmAddressMappingGroupMap.remove(id);
            if (operation == DAOReplicationEvent.OperationType.DELETE) {
                if (oldAsmAddressMappingGroupParm == null) {
                    log.warn(fcn_name + "AsmAddressMappingGroupParm was null for " + tableEvent.getOperation() + " operation; we are probably out of sync");
                }
            }
            if (operation != DAOReplicationEvent.OperationType.DELETE && newAsmAddressMappingGroupParm != null) {
                if (isFiner) {
                    log.finer(fcn_name + "Retrieved " + newAsmAddressMappingGroupParm.toString());
                }
                asmAddressMappingGroupMap.put(id, newAsmAddressMappingGroupParm);
            }

        } catch (Exception e) {
            // The lock is released before reinit so it is not held across the reload. Clearing
            // lockHeld stops the finally block from releasing it a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error("Error updating " + logTag(operation, tableName, id) + "; re-initializing, e = ", e);
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + ". Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }
            if (isFine) {
                log.fine(fcn_name + "update successful");
            }

        }

        // Listeners fire only when an entry was present and is now gone. For example, a DELETE of
        // id 7 that was cached gives old = group 7 and new = null, so listeners are called. An
        // UPDATE whose row is found leaves new non-null and calls no listeners.
        if (oldAsmAddressMappingGroupParm != null && newAsmAddressMappingGroupParm == null) {
            if (isFinest) {
                log.finest(fcn_name + " calling updateListeners: oldAsmAddressMappingGroupParm = " + oldAsmAddressMappingGroupParm + " and newAsmAddressMappingGroupParm is null.");
            }
            updateListeners(oldAsmAddressMappingGroupParm, newAsmAddressMappingGroupParm);
        }
        if (isFine) {
            log.fine(fcn_name + " Successful");
        }
    }

    @Override
    public List<String> getDependentTables() {
        // A new list is built on each call, holding the single table whose events this cache
        // handles.
        List<String> list = new ArrayList<String>();
        list.add("asm_address_mapping_group");
        return list;
    }

    public AsmAddressMappingGroupParm getAsmAddressMappingGroupMapById(Long id) {
        final String fcn_name = AsmAddressMappingGroupDAO.class.getSimpleName() + ".getAsmAddressMappingGroupMapById: " + id;
        AsmAddressMappingGroupParm asmAMGP;
        try {
            lock.acquireReadLock();

            // Scans every cached group and compares ids, then fetches the match by key, so the
            // cost grows with the map size. id must not be null, because it is unboxed in the
            // comparison.
            for (Iterator<AsmAddressMappingGroupParm> iterator = asmAddressMappingGroupMap.values().iterator(); iterator.hasNext();) {
                asmAMGP = iterator.next();
                if (asmAMGP.getId().longValue() == id.longValue()) {
                    if (log.isFinerEnabled()) {
                        log.finer(fcn_name + " : Found Address Mapping Group Settings: " + asmAddressMappingGroupMap.get(asmAMGP.getId()));
                    }
                    return asmAddressMappingGroupMap.get(asmAMGP.getId());
                }
            }

        } finally {
            lock.releaseReadLock();
        }
        return null;
    }

    @Override
    protected Object getMainCollection() {
        // Returns the live map itself, not a copy.
        return asmAddressMappingGroupMap;
    }

}
