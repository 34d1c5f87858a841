package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.helpers.FlexCache;
import com.jaltatia.asm.datamgr.loadrulekeys.CacheSize;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Resolves a CommProfileSet ID to a Location ID (Location Info).
 */
@ConsumesLoadRules(key = CacheSize.class)
public class SetLocationDAO extends DataAccessObject {
    
    private final Logger log = AsmLogger.getLogger(SetLocationDAO.class);
    
    public SetLocationDAO() {
        super(false);
    }
    
    /**
     * The maximum number of elements this cache can contain.
     */
    private int capacity = 1;
    
    protected void setCapacity(int capacity) {
        // In production the capacity comes only from load rules; outside unit tests this setter
        // always throws.
        if (!AsmCommon.jUnitEnvironment) {
            throw new IllegalStateException("Attempt to directly set Load Rule!");
        }
        this.capacity = capacity;
    }
    
    /**
     * main data structure
     */
    protected FlexCache<Long, Long> setLocationMap = new FlexCache<>();
    
    /**
     * Every query below appends an AND filter to this one, so it must keep its WHERE clause. Sets
     * whose user matches IsDeletedHandler.isDeletedCsUserId are excluded.
     */
    public final static String getSetLocations = ("SELECT set.id, asm.homelocation_id" + " FROM cscommprofile cs" +
            " JOIN asmcommprofile asm ON cs.id=asm.id" + " JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid" +
            " WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ")");
    
    public final static String getSetLocationsBySurvivableId = getSetLocations + " AND asm.survivability_server_id = ?";
    
    public final static String setIdStatement = getSetLocations + " AND set.id = ?";
    
    public final static String csIdStatement = getSetLocations + " AND cs.id = ?";
    
    public final static String asmIdStatement = getSetLocations + " AND asm.id = ?";
    
    public final static String getSetIdByUserId = "SELECT set.id FROM cscommprofileset set JOIN csuser u ON set" +
            ".csuserid=u.id WHERE u.id = ?";
    
    /**
     * Maps resultSets from {@link SetLocationDAO#setIdStatement}, {@link SetLocationDAO#csIdStatement}, and
     * {@link SetLocationDAO#asmIdStatement} to Map of id to homelocation_id.
     */
    protected final static ResultSetMapper mapper = new ResultSetMapper() {
        
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, Long> map = new HashMap<>();
            while (rs.next()) {
                // getLong returns 0 for an SQL NULL homelocation_id, so such a row maps to
                // Location 0. If an id appears on several rows, the last row read wins.
                map.put(rs.getLong("id"), rs.getLong("homelocation_id"));
            }
            return map;
        }
    };
    
    /**
     * Maps resultSets from {@link SetLocationDAO#getSetIdByUserId} to the Long set id, or null if there is no row.
     */
    protected final static ResultSetMapper userMapper = new ResultSetMapper() {
        
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            if (rs.next()) {
                // Only the first row is read; any further rows are ignored.
                return rs.getLong("id");
            } else {
                return null;
            }
        }
    };
    
    protected int getCapacity() {
        return capacity;
    }
    
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);
        boolean reinit = false;
        // Assume a capacity of 1; maximum value wins
        int bestCacheValue = 1;
        for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                for (String value : entry.getValue()) {
                    // A non-numeric value makes parseInt throw NumberFormatException, which leaves
                    // this method. Values combine so the largest wins, and any value of zero or
                    // below means unlimited: {"50", "200"} gives 200, and {"50", "0"} gives -1 in
                    // either iteration order.
                    int cap = Integer.parseInt(value);
                    if (cap <= 0) {
                        // Autoscale if value <= 0
                        bestCacheValue = -1;
                        break;
                    }
                    if (bestCacheValue != -1 && cap > bestCacheValue) {
                        bestCacheValue = cap;
                    }
                }
            } else {
                // This should never be reached, log a warning if somehow we got a Load Rule we didn't expect
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }
        // A capacity change forces a rebuild because the existing FlexCache was constructed with
        // the old capacity.
        if (bestCacheValue != capacity) {
            if (log.isFineEnabled()) {
                log.fine("Setting FlexCache capacity to " + bestCacheValue);
            }
            capacity = bestCacheValue;
            reinit = true;
        }
        // reinit if capacity was changed
        if (reinit && !uninitialized()) {
            reinit();
        }
    }
    
    /**
     * @return the {@link AsmInstanceDAO} associated with the local Jaltatia Aura Session Manager instance
     */
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return (AsmInstanceDAO) DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }
    
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + getClass().getSimpleName());
        }
        FlexCache<Long, Long> setLocationMapTMP = null;
        try {
            HashMap<Long, Long> setLocationMapQueryResults = null;
            // if capacity is limited, read only the sets of this SIP entity; otherwise read the global table
            if (getCapacity() >= 0) {
                Long myEntityId = getAsmInstanceDAO().getMySIPEntityId();
                if (myEntityId != null) {
                    // If myEntityId is null, to ensure fail safeness, leave setLocaionMapQueryResults null and let
                    // the cache start empty.
                    Object[] params = new Object[]{
                        myEntityId
                    };
                    setLocationMapQueryResults = (HashMap<Long, Long>) dataSource.executeQuery(
                            getSetLocationsBySurvivableId, params, mapper);
                }
            } else {
                Object[] params = new Object[]{};
                setLocationMapQueryResults = (HashMap<Long, Long>) dataSource.executeQuery(getSetLocations, params,
                        mapper);
            }
            // The new cache is built outside the lock and swapped in below under the write lock,
            // so readers see either the old map or the complete new one. If the query fails, the
            // old map stays in place and the status is FAIL.
            setLocationMapTMP = new FlexCache<>(getCapacity(), setLocationMapQueryResults, true);
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        
        if (okay()) {
            try {
                lock.acquireWriteLock();
                setLocationMap = setLocationMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }
    
    @Override
    public void updateDAO(DAOTableEvent event) {
        final DAOReplicationEvent.OperationType operation = event.getOperation();
        final String tableName = event.getTableName();
        final long id = event.getKey();
        // Ignore CSHandle table updates
        if ("cshandle".equals(tableName)) {
            return;
        }
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }
        
        Object[] params = new Object[]{
            id
        };
        boolean lockHeld = false;
        try {
            // Handle events from csuser table
            if ("csuser".equals(tableName)) {
                // A csuser event carries a user ID, not a set ID, so it is translated first. Only
                // the user's first set row is used, and a user with no set changes nothing.
                Long setId = (Long) dataSource.executeQuery(getSetIdByUserId, params, userMapper);
                if (setId != null) {
                    if (getCapacity() >= 0) {
                        // Limited cache: just evict this entry; it is read again on demand.
                        lock.acquireWriteLock();
                        lockHeld = true;
                        setLocationMap.remove(setId);
                    } else {
                        // Unlimited cache: fetch the data from the database and update the cache.
                        params = new Object[]{
                            setId
                        };
                        // The query runs before the write lock is taken, so readers are not
                        // blocked during database access.
                        Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
                        lock.acquireWriteLock();
                        lockHeld = true;
                        if (map.isEmpty()) {
                            // The set no longer maps to a Location; remove it from this cache:
                            setLocationMap.remove(setId);
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + setId +
                                        " no longer maps to a Location");
                            }
                        } else {
                            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                                setLocationMap.put(entry.getKey(), entry.getValue());
                                if (log.isFinestEnabled()) {
                                    log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() +
                                            " now maps to Location " + entry.getValue());
                                }
                            }
                        }
                    }
                }
            } else if ("cscommprofileset".equals(tableName)) {
                if (getCapacity() >= 0) {
                    // Limited cache: evict the entry if there is one
                    lock.acquireWriteLock();
                    lockHeld = true;
                    setLocationMap.remove(id);
                } else {
                    // Unlimited cache: refresh the entry from the database
                    Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    if (map.isEmpty()) {
                        setLocationMap.remove(id);
                        if (log.isFinestEnabled()) {
                            log.finest(logTag(operation, tableName, id) + "Set " + id +
                                    " no longer maps to a Location");
                        }
                    } else {
                        for (Map.Entry<Long, Long> entry : map.entrySet()) {
                            setLocationMap.put(entry.getKey(), entry.getValue());
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() +
                                        " now maps to Location " + entry.getValue());
                            }
                        }
                    }
                }
            } else if ("cscommprofile".equals(tableName)) {
                // An unlimited cache takes every set here; a limited one only refreshes sets it already holds
                {
                    Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(csIdStatement, params, mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        // If cache is limited, ensure we're updating a row we already have.
                        if (getCapacity() >= 0 && !setLocationMap.containsKey(entry.getKey())) {
                            continue;
                        }
                        setLocationMap.put(entry.getKey(), entry.getValue());
                        if (log.isFinestEnabled()) {
                            log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() +
                                    " now maps to Location " + entry.getValue());
                        }
                    }
                }
            } else if ("asmcommprofile".equals(tableName)) {
                Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(asmIdStatement, params, mapper);
                lock.acquireWriteLock();
                lockHeld = true;
                for (Map.Entry<Long, Long> entry : map.entrySet()) {
                    // If cache is limited, ensure we're updating a row we already have.
                    if (getCapacity() >= 0 && !setLocationMap.containsKey(entry.getKey())) {
                        continue;
                    }
                    setLocationMap.put(entry.getKey(), entry.getValue());
                    if (log.isFinestEnabled()) {
                        log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() +
                                " now maps to Location " + entry.getValue());
                    }
                }
            }
        } catch (Exception e) {
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName() +
                    " object; re-initializing", e);
            // The write lock was released just above because reinit() rebuilds the cache and
            // init() takes the write lock itself. lockHeld is cleared so the finally block does
            // not release it a second time.
            reinit();
            
            if (!okay()) {
                // Something went wrong with re-init too, just return
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }
        }
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "update successful");
        }
    }
    
    @Override
    public List<String> getDependentTables() {
        // put the main table first
        ArrayList<String> list = new ArrayList<>();
        list.add("csuser");
        list.add("cscommprofileset");
        list.add("cscommprofile");
        list.add("asmcommprofile");
        list.add("cshandle");
        return list;
    }
    
    @Override
    protected Object getMainCollection() {
        return setLocationMap;
    }
    
    /**
     * Returns the home Location ID of the set identified by the setId (see ASMCOMMPROFILE->HOMELOCATION_ID).
     *
     * @param setId The ID of the CommProfileSet
     * @return ID of the home Location of the set, or null if none is found
     */
    public Long getLocationId(Long setId) {
        if (setId == null) {
            return null;
        }
        // Check the cache:
        Long locId = null;
        try {
            // The read lock is released before any database access, and a miss takes the write
            // lock separately. Two threads missing on the same set may therefore both query and
            // both store the same value.
            lock.acquireReadLock();
            locId = setLocationMap.get(setId);
        } finally {
            lock.releaseReadLock();
        }
        if (locId != null) {
            return locId;
        }
        // An unlimited cache holds every set, so a miss means the set has no Location.
        if (getCapacity() < 0) {
            return null;
        }
        // Limited cache miss: read the set from the database
        try {
            Object[] params = new Object[]{
                setId
            };
            Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
            if (log.isFinerEnabled()) {
                log.finer("Read object(s) into FlexCache: " + map);
            }
            if (map != null) {
                locId = map.get(setId);
            }
        } catch (DMException e) {
            // A failed read is logged and null is returned with nothing cached, so the next call
            // queries again. A set without a Location is never cached either and is read from the
            // database on every call.
            log.error("Error reading Database for " + setId, e);
        }
        
        // Cache the value read from the database
        if (locId != null) {
            try {
                lock.acquireWriteLock();
                setLocationMap.put(setId, locId);
            } finally {
                lock.releaseWriteLock();
            }
        }
        return locId;
    }
    
    /**
     * Returns a copy of the cache map
     *
     * @return a copy of the cache map.
     */
    @SMConsole(description = "Print a map of CommProfileSet IDs to Location IDs.")
    public Map<Long, Long> getSetLocationMappings() {
        // The copy is taken under the read lock so the caller can use it without holding the lock.
        lock.acquireReadLock();
        try {
            return setLocationMap.getCopyOfInternalMap();
        } finally {
            lock.releaseReadLock();
        }
    }
}
