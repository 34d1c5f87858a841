/*
 * Caches the rows of asm_region_community_assign in two views. Each row pairs a storage cluster
 * with a region community at a priority. assignMap is keyed by assign row id, and
 * communityAssignMap is keyed by region community id, with each list in ascending priority. init()
 * builds both views from one full query and swaps them in together under the write lock.
 * updateDAO() removes the old assign from both views and, for an INSERT or UPDATE, re-reads the
 * row and adds it back, falling back to a full reinit() when that fails. The two maps hold the
 * same assign instances, so they must always be changed together under the write lock.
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
import com.jaltatia.asm.datamgr.objectapi.RegionCommunityAssign;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegionCommunityDAO extends DataAccessObject {

    private final Logger log = AsmLogger.getLogger(RegionCommunityDAO.class);

    public RegionCommunityDAO() {
        super(true);
    }

    /**
     * Filled once by the static block and returned as is by getDependentTables(). updateDAO() uses
     * it to ignore events for other tables.
     */
    private static final List<String> dependentTables = new ArrayList<String>();

    // Keyed on assign ID so this still works if no communities are present
    private Map<Long, RegionCommunityAssign> assignMap = new HashMap<Long, RegionCommunityAssign>();
    // Map of RegionCommunity ID to SC's / Priority orders within that community
    protected Map<Long, List<RegionCommunityAssign>> communityAssignMap = new HashMap<Long, List<RegionCommunityAssign>>();

    /**
     * Selects every assign row. getRegionCommunityAssign appends a WHERE clause to this text for a
     * single id.
     */
    public static final String getRegionCommunityAssigns = "SELECT id, asm_storage_cluster_id," +
            " asm_region_community_id, priorityorder FROM asm_region_community_assign";

    public static final String getRegionCommunityAssign = getRegionCommunityAssigns + " WHERE id = ?";

    // Maps assigns by ID
    protected static final ResultSetMapper regionCommunityAssignMapper =
            new ResultSetMapper() {
                @Override
                public Object mapResults(ResultSet rs) throws SQLException {
                    Map<Long, RegionCommunityAssign> map = new HashMap<Long, RegionCommunityAssign>();
                    while (rs.next()) {
                        // The assign receives only the cluster id, community id and priority. The
                        // row id survives only as the key of the returned map.
                        RegionCommunityAssign assign =
                                new RegionCommunityAssign(rs.getLong("asm_storage_cluster_id"),
                                        rs.getLong("asm_region_community_id"),
                                        rs.getInt("priorityorder"));
                        map.put(rs.getLong("id"), assign);
                    }
                    return map;
                }
            };

    static {
        dependentTables.add("asm_region_community_assign");
    }

    @Override
    public void init() {
        // Retrieve assigns by region community
        if(log.isFineEnabled()) {
            log.fine("Initializing " + RegionCommunityDAO.class.getSimpleName());	// NOSONAR
        }
        Object[] params = new Object[] {};

        Map<Long, RegionCommunityAssign> assignMapTMP = null;
        Map<Long, List<RegionCommunityAssign>> communityAssignMapTMP = null;
        try {
            // The full query runs before any lock is taken, so readers keep using the current maps
            // until the swap.
            assignMapTMP = (Map<Long, RegionCommunityAssign>) dataSource.executeQuery(getRegionCommunityAssigns,
                    params, regionCommunityAssignMapper);

            // The map we get from the ResultSetMapper has assigns in a non-deterministic order so
            // convert it into a map keyed on region community with a list of assigned SCs for
            // each rc, sorted by assignment priority.
            communityAssignMapTMP = new HashMap<Long, List<RegionCommunityAssign>>();
            for(RegionCommunityAssign assign : assignMapTMP.values()) {
                Long regionCommunityId = assign.getRegionCommunityId();
                // A community gets its list the first time one of its assigns is seen.
                if(!communityAssignMapTMP.containsKey(regionCommunityId)) {
                    communityAssignMapTMP.put(regionCommunityId, new ArrayList<RegionCommunityAssign>());
                }
                // insertion sort by priority order
                int idx = 0;
                List<RegionCommunityAssign> assigns = communityAssignMapTMP.get(regionCommunityId);
                // Finds the first entry whose priority is at least the new one and inserts before
                // it, so a tie puts the newer entry first. For example, priorities [1, 3, 5] plus
                // a new 3 stop at index 1 and give [1, 3 new, 3, 5].
                for(RegionCommunityAssign comparisonAssign : assigns) {
                    if(comparisonAssign.getPriorityOrder() >= assign.getPriorityOrder()) {
                        break;
                    }
                    idx++;
                }
                assigns.add(idx, assign);
            }
            // The status is set to OKAY before the swap, so on this path the okay() check below
            // passes.
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            // Uses the overridable hook at the end of the class rather than calling the alarm
            // handler directly.
            handleFailureEvent(e);
            return;
        }

        if(okay()) {
            try {
                lock.acquireWriteLock();
                assignMap = assignMapTMP;
                communityAssignMap = communityAssignMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        boolean locked = false;
        String tableName = event.getTableName();
        // Events for other tables, or events with no operation, are ignored and reach no listener.
        if (getDependentTables().contains(tableName) && operation != null) {
            Long id = event.getKey();
            if (log.isFineEnabled()) {
                log.fine(RegionCommunityDAO.class.getSimpleName() + ".updateDAO: " + // NOSONAR
                        operation + " " + tableName + " " + id);
            }
            RegionCommunityAssign oldAssign = null;
            RegionCommunityAssign newAssign = null;

            try {
                lock.acquireWriteLock();
                locked = true;

                try {
                    // Update assign maps
                    oldAssign = assignMap.remove(id);

                    if (oldAssign != null) {
                        Long communityId = oldAssign.getRegionCommunityId();
                        List<RegionCommunityAssign> assigns = communityAssignMap.get(communityId);
                        // The list holds the same instance that was removed from assignMap, since
                        // both maps are filled with one object per row.
                        assigns.remove(oldAssign);
                        // An emptied list is dropped, so the map keeps only communities that have
                        // at least one assign.
                        if (assigns.isEmpty()) {
                            communityAssignMap.remove(communityId);
                        }
                    } else if (operation != DAOReplicationEvent.OperationType.INSERT) {
                        log.warn("AssignList was null for " +
                                operation + "; we are probably out of sync");
                    }

                    // A DELETE is complete after the removal above. Only INSERT and UPDATE re-read
                    // the row.
                    if (operation == DAOReplicationEvent.OperationType.INSERT
                            || operation == DAOReplicationEvent.OperationType.UPDATE) {
                        Object[] params = new Object[]{id};
                        Map<Long, RegionCommunityAssign> map = (Map<Long, RegionCommunityAssign>)
                                dataSource.executeQuery(getRegionCommunityAssign, params, regionCommunityAssignMapper);
                        newAssign = map.get(id);

                        // A missing row is treated as an error. Control moves to the catch block
                        // below, which reloads everything.
                        if (newAssign == null) {
                            throw new DMException("Data does not exist for " + operation + " event");
                        }

                        if (log.isFinerEnabled()) {
                            log.finer("Retrieved new community assignment " + newAssign);
                        }

                        assignMap.put(id, newAssign);

                        // (Re)insert the new assign, making sure the list remains sorted
                        Long regionCommunityId = newAssign.getRegionCommunityId();
                        if (!communityAssignMap.containsKey(regionCommunityId)) {
                            communityAssignMap.put(regionCommunityId, new ArrayList<RegionCommunityAssign>());
                        }
                        // Appends the assign, then re-sorts the whole list with
                        // RegionCommunityAssign.PriorityComparator to restore order.
                        communityAssignMap.get(regionCommunityId).add(newAssign);
                        Collections.sort(communityAssignMap.get(regionCommunityId),
                                new RegionCommunityAssign.PriorityComparator());
                    }
                } catch (DMException e) {
                    // The write lock is released before reinit(), and locked is cleared so that
                    // the outer finally does not release it a second time.
                    if (locked) {
                        lock.releaseWriteLock();
                        locked = false;
                    }
                    log.error("Error updating " + RegionCommunityDAO.class.getSimpleName() + " object; re-initializing", e);

                    reinit();
                    if (!okay()) {
                        log.error(this.getClass().getSimpleName() + " Update NOT successful!");
                        return;
                    }
                    // oldAssign still holds what was removed from the previous cache, so listeners
                    // may get an old object from the earlier data and a new one from the reload.
                    lock.acquireReadLock();
                    try {
                        newAssign = assignMap.get(id);
                    } finally {
                        lock.releaseReadLock();
                    }
                }
            } finally {
                if (locked) {
                    lock.releaseWriteLock();
                    locked = false;
                }
            }
            // After a successful reinit() the new assign is taken from the reloaded cache.
            if (oldAssign != null || newAssign != null) {
                // Nothing is sent when neither side exists, for example a DELETE for an id that
                // was never cached.
                updateListeners(oldAssign, newAssign);
            }
            if (log.isFineEnabled()) {
                log.fine(RegionCommunityDAO.class.getSimpleName() + " update successful");
            }
        }
    }

    @Override
    public List<String> getDependentTables() {
        // Returns the shared static list itself, not a copy.
        return dependentTables;
    }

    @Override
    protected Object getMainCollection() {
        // Of the two views, the one keyed by assign row id is the main collection.
        return assignMap;
    }

    @SMConsole (parameterNames="regionCommunityId", description="Get the RegionCommunityAssign's in the given Region Community.")
    public List<RegionCommunityAssign> getRegionCommunityAssigns(Long regionCommunityId) {
        // The lock is taken before the try, so the finally runs only after the lock was actually
        // acquired.
        lock.acquireReadLock();
        try {
            // Returns a copy of the stored list. An unknown or null community gives a
            // fresh empty list, never null.
            List<RegionCommunityAssign> assigns = communityAssignMap.get(regionCommunityId);
            if (assigns != null) {
                return new ArrayList<RegionCommunityAssign>(assigns);
            } else {
                return new ArrayList<RegionCommunityAssign>();
            }
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * init() calls this hook when loading fails. It passes this DAO and the exception to
     * GenericAlarmHandler, and a subclass can override it.
     */
    protected void handleFailureEvent(Exception e) {
        GenericAlarmHandler.handleFailureEvent(this, e);
    }
}
