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
 * Provides a cache associating CommProfileSet IDs to UserCommunity IDs.
 * 
 * @implNote Uses the Load Rule "cachesize" as the capacity of the cache. A
 *           value of 0 or less makes the cache unlimited and loads all sets;
 *           otherwise only the sets for this SIP entity are loaded and further
 *           entries are read from the DB on demand.
 */

@ConsumesLoadRules(key = CacheSize.class)
public class SetCommunityDAO extends DataAccessObject {

    private final Logger log = AsmLogger.getLogger(SetCommunityDAO.class);

    public SetCommunityDAO() {
        super(false);
    }

    private int capacity = 1;
    
    protected void setCapacity(int capacity) {
        // Capacity may be set directly only under unit tests; otherwise it comes from the load
        // rules.
        if (!AsmCommon.jUnitEnvironment){
            throw new IllegalStateException("Attempt to directly set Load Rule!");
        }
        this.capacity = capacity;
    }

    protected FlexCache<Long, Long> setCommunityMap = new FlexCache<Long, Long>();

    /**
     * Sets owned by deleted users are left out. The statements below append "AND" clauses, so they
     * rely on this query ending in a WHERE clause.
     */
    public static final String getSetCommunities = "SELECT set.id, asm.usercommunity_id FROM cscommprofile cs "
                                                   + "JOIN asmcommprofile asm ON cs.id=asm.id "
                                                   + "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid "
                                                   + "WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ")";

    public static final String getSetCommunitiesBySurvivableId = getSetCommunities
                                                                 + " AND asm.survivability_server_id = ?";

    public static final String setIdStatement = getSetCommunities + " AND set.id = ?";

    public static final String csIdStatement = getSetCommunities + " AND cs.id = ?";

    public static final String asmIdStatement = getSetCommunities + " AND asm.id = ?";

    public static final String getSetIdByUserId = "SELECT set.id FROM cscommprofileset set "
                                                  + "JOIN csuser u ON set.csuserid=u.id WHERE u.id = ?";


    /**
     * Returns the FlexCache capacity taken from the "cachesize" Load Rule.
     * 
     * @implNote Defaults to "1" if no "cachesize" load rule is set; -1 means
     *           unlimited.
     * @return the cache capacity
     */
    protected int getCapacity() {
        return capacity;
    }

    @SuppressWarnings("boxing")
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);
        boolean reinit = false;
        // Starts at 1, so removing every "cachesize" rule returns the capacity to 1.
        int bestCacheValue = 1;
        for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
            // Keys are compared case-insensitively, so "CacheSize" and "cachesize" entries both
            // feed the same maximum.
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                for (String value : entry.getValue()) {
                    // If any cacheSize is <= 0, then that automatically wins
                    int cap = Integer.parseInt(value);
                    if (cap <= 0) {
                        // Any value of 0 or less is stored as -1, so capacity never becomes 0
                        // here. For values "5", "0", "20" the result is -1; for "5", "20" it is
                        // 20.
                        bestCacheValue = -1;
                        // This break leaves only the inner loop; the -1 still holds for later
                        // entries because of the check below.
                        break;
                    }
                    if ((bestCacheValue != -1) && (cap > bestCacheValue)) {
                        bestCacheValue = cap;
                    }
                }
            } else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }
        if (bestCacheValue != capacity) {
            if (log.isFineEnabled()) {
                log.fine("Setting FlexCache capacity to " + bestCacheValue);
            }
            capacity = bestCacheValue;
            // set new capacity
            reinit = true;
        }
        // The cache is rebuilt only when the capacity changed and init has already run; before
        // that, init picks up the new capacity.
        if (reinit && !uninitialized()) {
            reinit();
        }
    }

    protected AsmInstanceDAO getAsmInstanceDAO() {
        return (AsmInstanceDAO) DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }

    protected static final ResultSetMapper mapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            // Rows are keyed by set id, so a set with several rows keeps the community of the last
            // row read. init casts this result to HashMap.
            Map<Long, Long> map = new HashMap<Long, Long>();
            while (rs.next()) {
                map.put(rs.getLong("id"), rs.getLong("usercommunity_id"));
            }
            return map;
        }
    };

    protected static final ResultSetMapper userMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            // Only the first row is used; no row gives null.
            if (rs.next()) {
                return rs.getLong("id");
            } else {
                return null;
            }
        }
    };

    @SuppressWarnings("boxing")
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + getClass().getSimpleName());
        }
        FlexCache<Long, Long> setCommunityMapTMP;
        try {
            HashMap<Long, Long> setCommunityMapQueryResults = null;
            // Capacity is 1 or more unless setCapacity stored 0; -1 means unlimited and loads
            // every set.
            if (getCapacity() >= 0) {
                // with a finite capacity, only load the sets of this SIP entity
                Long myEntityId = getAsmInstanceDAO().getMySIPEntityId();
                // With no SIP entity id the query is skipped and the cache is built from null
                // results.
                if (myEntityId != null) {
                    Object[] params = { myEntityId };
                    setCommunityMapQueryResults = (HashMap<Long, Long>) dataSource.executeQuery(getSetCommunitiesBySurvivableId,
                                                                                                params,
                                                                                                mapper);
                }
            } else {
                // if capacity is unlimited or unrestricted (<0), then use the direct all-query
                Object[] params = {};
                setCommunityMapQueryResults = (HashMap<Long, Long>) dataSource.executeQuery(getSetCommunities,
                                                                                            params,
                                                                                            mapper);
            }
            // The new cache is built apart from the live one, so a failed query leaves the current
            // cache in place.
            setCommunityMapTMP = new FlexCache<Long, Long>(getCapacity(),
                                                           setCommunityMapQueryResults,
                                                           true);
            // If we get this far, we succeeded
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            // On failure the previous cache stays in use and the status stays FAIL.
            return;
        }
        // if INIT was successful, update our Cache Map
        if (okay()) {
            try {
                lock.acquireWriteLock();
                // The whole cache is swapped under the write lock, so readers see either the old
                // or the new cache, never a partly filled one.
                setCommunityMap = setCommunityMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * Update the Set-to-Community cache to reflect the replicated change,
     * where applicable.
     * 
     * @implNote With a finite capacity, changed sets are dropped from the cache
     *           and read again on demand, and a changed profile refreshes the
     *           sets already held; with unlimited capacity, the affected
     *           sets are queried again.
     * 
     * @see com.jaltatia.asm.datamgr.dao.DataAccessObject#updateDAO(com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent)
     */
    @Override
    @SuppressWarnings("boxing")
    public void updateDAO(DAOTableEvent event) {

        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();

        // cshandle events are ignored
        if ("cshandle".equals(tableName)) {
            // cshandle is listed as a dependent table but its events never change this cache.
            return;
        }

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }

        Map<Long, Long> map = null;
        Object[] params = { id };
        // Tracks whether this call holds the write lock, so it is released exactly once by the
        // catch or by finally.
        boolean lockHeld = false;

        try {
            if ("csuser".equals(tableName)) {
                // Look up the set of this user
                Long setId = (Long) dataSource.executeQuery(getSetIdByUserId,
                                                            params,
                                                            userMapper);
                if (setId != null) {
                    if (getCapacity() >= 0) {
                        // If capacity is 0 or more, just drop the Set so it is read again on demand
                        lock.acquireWriteLock();
                        lockHeld = true;
                        setCommunityMap.remove(setId);
                    } else {
                        // if there's no actual "holding" involved (capacity <0),
                        //   then auto-requery for that user's set's community association              
                        params = new Object[]{ setId };
                        // The database is queried before the write lock is taken, so readers are
                        // not blocked during the query.
                        map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement,
                                                                        params,
                                                                        mapper);
                        lock.acquireWriteLock();
                        lockHeld = true;
                        // If map still contains the set Id, then simply replace that value
                        // Otherwise, just remove it
                        if (map.isEmpty()) {
                            setCommunityMap.remove(setId);
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + setId + " no longer maps to a Community");
                            }
                        } else {
                            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                                setCommunityMap.put(entry.getKey(), entry.getValue());
                                if (log.isFinestEnabled()) {
                                    log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Community "
                                               + entry.getValue());
                                }
                            }
                        }
                    }
                }
            } else if ("cscommprofileset".equals(tableName)) {
                if (getCapacity() >= 0) {
                    // If capacity is 0 or more, just drop the Set so it is read again on demand
                    lock.acquireWriteLock();
                    lockHeld = true;
                    setCommunityMap.remove(id);
                } else {
                    // With unlimited capacity, requery the community of this set
                    map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement,
                                                                    params,
                                                                    mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    // If map still contains the set Id, then simply replace that value
                    // Otherwise, just remove it
                    if (map.isEmpty()) {
                        setCommunityMap.remove(id);
                        if (log.isFinestEnabled()) {
                            log.finest(logTag(operation, tableName, id) + "Set " + id + " no longer maps to a Community");
                        }
                    } else {
                        for (Map.Entry<Long, Long> entry : map.entrySet()) {
                            setCommunityMap.put(entry.getKey(), entry.getValue());
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Community "
                                           + entry.getValue());
                            }
                        }
                    }
                }
            } else if ("cscommprofile".equals(tableName)) {
                // An unlimited cache takes every set here; a finite one only refreshes sets it already holds
                {
                    map = (Map<Long, Long>) dataSource.executeQuery(csIdStatement,
                                                                    params,
                                                                    mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        // With a finite capacity, only update sets which are already tracked.
                        if ((getCapacity() < 0) || setCommunityMap.containsKey(entry.getKey())) {
                            setCommunityMap.put(entry.getKey(), entry.getValue());
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Community "
                                           + entry.getValue());
                            }
                        }
                    }
                }
            } else if ("asmcommprofile".equals(tableName)) {
                // An unlimited cache takes every set here; a finite one only refreshes sets it already holds
                {
                    map = (Map<Long, Long>) dataSource.executeQuery(asmIdStatement,
                                                                    params,
                                                                    mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        // With a finite capacity, only update sets which are already tracked.
                        if ((getCapacity() < 0) || setCommunityMap.containsKey(entry.getKey())) {
                            setCommunityMap.put(entry.getKey(), entry.getValue());
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey() + " now maps to Community "
                                           + entry.getValue());
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // cleanup: release lock if we obtained it, then reinitialize
            if (lockHeld) {
                // The lock is released and the flag cleared before reinit, so reinit runs without
                // this write lock and finally does not release it again.
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName()
                      + " object; re-initializing", e);
            // Any failure in the update, including a query error, rebuilds the whole cache rather
            // than leaving a partial change.
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                // finally still runs, but the lock is already released and the success log is
                // skipped.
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

    /*
     * @see com.jaltatia.asm.datamgr.dao.ReplicatingDAO#getDependentTables()
     */
    @Override
    public List<String> getDependentTables() {
        // updateDAO handles events only for these tables.
        ArrayList<String> list = new ArrayList<String>();
        list.add("csuser");
        list.add("cscommprofileset");
        list.add("cscommprofile");
        list.add("asmcommprofile");
        list.add("cshandle");
        return list;
    }

    @Override
    protected Object getMainCollection() {
        // This is the live cache, not a copy.
        return setCommunityMap;
    }

    /**
     * Returns the linked UserCommunity Id for a given CommProfileSet Id
     * 
     * @implNote If using a finite capacity and the Community ID isn't already
     * cached, it is read from the DB and, if found, cached.
     * 
     * @param setId the CommProfileSet Id
     * @return the UserCommunity Id, or null if none is found
     */
    @SuppressWarnings("boxing")
    public Long getUserCommunityId(Long setId) {
        if (setId == null) {
            return null;
        }
        Long userCommId = null;
        try {
            // The read lock covers only the lookup and is released before any database access.
            lock.acquireReadLock();
            // check if value present
            userCommId = setCommunityMap.get(setId);
        } finally {
            lock.releaseReadLock();
        }

        // With unlimited capacity every set was loaded by init, so a miss returns null without a
        // query.
        if (userCommId == null && getCapacity() >= 0) {
            // Not cached and the capacity is finite: query the DB for the mapping.
            //  We can return a null.
            try {
                Object[] params = { setId };
                Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement,
                                                                                params,
                                                                                mapper);
                if (log.isFinerEnabled()) {
                    log.finer("Read object(s) into FlexCache: " + map);
                }
                if (map != null) {
                    userCommId = map.get(setId);
                }
            } catch (DMException e) {
                // A database error is logged and the caller gets null.
                log.error("Error reading Database for " + setId, e);
            }
            // Only found mappings are cached, so a set with no community is queried again on every
            // call.
            if (userCommId != null) {
                try {
                    // Lookup and store use separate lock sections, so two callers may both query
                    // and store the same mapping.
                    lock.acquireWriteLock();
                    setCommunityMap.put(setId, userCommId);
                } finally {
                    lock.releaseWriteLock();
                }
            }
            return userCommId;
        } else {
            return userCommId;
        }
    }


    @SMConsole(description = "Print a map of CommProfileSet IDs to UserCommunity IDs.")
    public Map<Long, Long> getSetCommunityMappings() {
        lock.acquireReadLock();
        try {
            // Need to create a copy because of lock
            return setCommunityMap.getCopyOfInternalMap();
        } finally {
            lock.releaseReadLock();
        }
    }

}
