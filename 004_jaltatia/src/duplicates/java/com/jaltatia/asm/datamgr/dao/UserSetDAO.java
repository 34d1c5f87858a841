/*
 * Caches which comm profile sets belong to which user, in two maps kept in step under the
 * inherited read-write lock: userSetMap, a FlexCache from user id to set ids, and setUserMap, from
 * set id back to user id. The "cachesize" load rule sets the capacity. A negative capacity loads
 * every non-deleted user's sets at init and treats the cache as complete. A positive capacity
 * loads only the sets whose profiles name this ASM instance's survivability server, and cache
 * misses fall back to single-id queries whose results are added with eviction. Replication events
 * on csuser and cscommprofileset rows drop stale entries and, in full mode, reload them,
 * reinitializing on any error.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.helpers.FlexCache;
import com.jaltatia.asm.datamgr.helpers.FlexCache.EvictEntry;
import com.jaltatia.asm.datamgr.loadrulekeys.CacheSize;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * This class implements a last-used cache for the relationship between
 * CommProfileSets and their respective owning Users.
 */
@ConsumesLoadRules(key = CacheSize.class)
public class UserSetDAO extends DataAccessObject {
    private final Logger log = AsmLogger.getLogger(UserSetDAO.class);
    /**
     * Rows per chunk when init pulls its bulk queries through executeChunkedQuery.
     */
    protected final int queryFetchSize = 10000;

    public UserSetDAO() {
        super(false);
    }

    /**
     * The value 1 stays in force until setLoadRules runs; -1 selects the full cache.
     */
    private int capacity = 1;

    /**
     * Outside JUnit the capacity may only come from setLoadRules.
     */
    protected void setCapacity(int capacity) {
        if (! AsmCommon.jUnitEnvironment) {
            throw new IllegalStateException("Attempt to directly set Load Rule!");
        }
        
        this.capacity = capacity;
    }

    // The Map keys are CscommProfileSet IDs and the values are User IDs
    // The Map is an auxiliary reverse mapping into the userSetMap cache and is kept in
    // sync with it (every time userSetMap changes, this is updated as well).
    private Map<Long, Long> setUserMap = new HashMap<Long, Long>();
    /**
     * Both map fields are replaced wholesale by init, so code must read them through the fields
     * under the lock and not hold on to old references.
     */
    private FlexCache<Long, Collection<Long>> userSetMap = new FlexCache<Long, Collection<Long>>();

    // This query is used when the full cache is loaded (negative capacity)
    public static final String getUserSets = "SELECT set.id AS setid, set.csuserid AS id FROM cscommprofileset set" +
            " WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ")";
    /**
     * The join to csuser excludes deleted users; the two queries below add a filter by set id or
     * by user id.
     */
    public static final String getSingleUserSetsBase =
            "SELECT set.id AS setid, u.id FROM cscommprofileset set"
            +" JOIN csuser u ON set.csuserid=u.id WHERE u.isdeleted=false";
    public static final String getUserSetBySetId = getSingleUserSetsBase+" AND set.id = ?";
    public static final String getUserSetByUserId = getSingleUserSetsBase+" AND set.csuserid = ?";
    /**
     * Selects the sets whose ASM comm profile names, as survivability server, the SIP entity of
     * the ASM instance given by id.
     */
    public static final String getUserSetsBySurvivableId =
            "SELECT set.id AS setid, set.csuserid AS id FROM cscommprofileset set" +
            " JOIN cscommprofile cs ON set.id=cs.cscommprofilesetid" +
            " JOIN asmcommprofile asm ON cs.id=asm.id" +
            " JOIN asminstance ai ON ai.sipentity_id = asm.survivability_server_id" +
            " WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ") AND ai.id = ?";

    /**
     * Groups rows by the user id column "id" into lists of set ids; for example rows (setid 7, id
     * 3) and (setid 9, id 3) give {3=[7, 9]}, and no rows give an empty map.
     */
    protected static final ResultSetMapper mapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, Collection<Long>> map = new HashMap<Long, Collection<Long>>();
            while (rs.next()) {
                long userId = rs.getLong("id");
                Collection<Long> collection = map.get(userId);
                if (collection == null) {
                    collection = new ArrayList<Long>();
                    map.put(userId, collection);
                }
                collection.add(rs.getLong("setid"));
            }

            return map;
        }
    };

    protected int getCapacity() {
        return capacity;
    }

    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);

        boolean reinit = false;
        // With no cachesize rule the capacity goes back to 1.
        int bestCacheValue = 1; // if no defined Load Rule for cache size, set the cache capacity to 1
        for (Entry<String, Set<String>> entry : loadRules.entrySet()) {
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                // Loop through all values and choose the best:
                //    1) If value <=0, a full cache should be used
                //    2) Otherwise, choose the max of these supplied values
                for (String value : entry.getValue()) {
                    // A non-numeric value throws NumberFormatException out of this method.
                    int cap = Integer.parseInt(value);
                    // Any value of zero or below forces the full cache; for example
                    // {"50","0","200"} gives -1 and {"50","200"} gives 200.
                    if (cap <= 0) {
                        bestCacheValue = -1;
                        break;
                    } else if (bestCacheValue != -1 && cap > bestCacheValue) {
                        bestCacheValue = cap;
                    }
                }
            } else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }

        // After this step the capacity is either -1 or a positive number.
        if (bestCacheValue != capacity) {
            if (log.isFineEnabled()) {
                log.fine("Setting FlexCache capacity to " + bestCacheValue);
            }

            capacity = bestCacheValue;
            reinit = true;
        }

        // The reload happens only when uninitialized() reports false; otherwise the next init
        // already uses the new capacity.
        if (reinit && (! uninitialized())) {
            reinit();
        }
    }

    @Override
    protected Object getMainCollection() {
        return userSetMap;
    }

    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + getClass().getSimpleName());
        }

        // New maps are built apart from the live ones, so readers keep using the old cache while
        // the database is queried.
        Map<Long, Long> setUserMapTMP = new HashMap<Long, Long>();
        FlexCache<Long, Collection<Long>> userSetMapTMP;
        try {
            HashMap<Long, Collection<Long>> queryResults = null;
            if (getCapacity() >= 0) {
                Object[] params = DMUtilities.getLocalAsmInstanceParams();
                // A local instance id of 0 skips the query, and queryResults stays null when it
                // reaches the FlexCache constructor.
                if (((Long) params[0]).longValue() != 0l) {
                    queryResults = (HashMap<Long, Collection<Long>>) dataSource
                            .executeChunkedQuery(getUserSetsBySurvivableId, params, mapper, queryFetchSize);
                }
            } else {
                Object[] params = new Object[0];
                queryResults = (HashMap<Long, Collection<Long>>) dataSource
                        .executeChunkedQuery(getUserSets, params, mapper, queryFetchSize);
            }
            userSetMapTMP = new FlexCache<Long, Collection<Long>>(getCapacity(), queryResults, true);

            // Populate the reverse mapping:
            for (Entry<Long, Collection<Long>> entry : userSetMapTMP.entrySet()) {
                for (Long setId : entry.getValue()) {
                    setUserMapTMP.put(setId, entry.getKey());
                }
            }
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            // On failure the previous maps stay in place and the status marks the DAO as failed.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // Both references are swapped under one write lock so that a reader never sees a new map
        // paired with an old one.
        if (okay()) {
            try {
                lock.acquireWriteLock();
                setUserMap = setUserMapTMP;
                userSetMap = userSetMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    @Override
    public List<String> getDependentTables() {
        // Replication events for these tables reach updateDAO.
        ArrayList<String> list = new ArrayList<String>();
        list.add("csuser");
        list.add("cscommprofileset");

        return list;
    }

    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        // For csuser the key is a user id; for cscommprofileset it is a set id.
        long id = event.getKey();

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }

        Object[] params = new Object[] {id};
        Map<Long, Collection<Long>> map;

        boolean lockHeld = false;
        try {
            if ("csuser".equals(tableName)) {
                map = null;
                // The database is read before the write lock is taken, and only in full mode; with
                // a positive capacity a removed entry is reloaded later by getUserId or getSetIds
                // on a miss.
                if (getCapacity() <= 0) {
                    map = (Map<Long, Collection<Long>>) dataSource.executeQuery(getUserSetByUserId, params, mapper);
                }

                lock.acquireWriteLock();
                lockHeld = true;
                // All of the user's old sets leave both maps; for a deleted user the query returns
                // nothing, so the user stays absent.
                Collection<Long> setIds = userSetMap.remove(id);
                if (setIds != null) {
                    for (Long setId : setIds) {
                        setUserMap.remove(setId);
                    }
                }

                if (map != null) {
                    for (Entry<Long, Collection<Long>> entry : map.entrySet()) {
                        userSetMap.put(entry.getKey(), entry.getValue());
                        for (Long setId : entry.getValue()) {
                            setUserMap.put(setId, id);
                        }
                    }
                }
            } else if ("cscommprofileset".equals(tableName)) {
                map = null;
                if (getCapacity() <= 0) {
                    map = (Map<Long, Collection<Long>>) dataSource.executeQuery(getUserSetBySetId, params, mapper);
                }

                lock.acquireWriteLock();
                lockHeld = true;
                // The set is detached from its previous owner, and an owner left with no sets is
                // removed so empty lists are not cached.
                Long userId = setUserMap.remove(id);
                if (userId != null) {
                    userSetMap.get(userId).remove(id);

                    if (userSetMap.get(userId).isEmpty()) {
                        userSetMap.remove(userId);
                    }
                }

                if (map != null) {
                    for (Entry<Long, Collection<Long>> entry : map.entrySet()) {
                        // The new owner gets an empty list if absent, and set ids are added only
                        // if not already present, which avoids duplicates.
                        if (!userSetMap.containsKey(entry.getKey())) {
                            userSetMap.put(entry.getKey(), new ArrayList<Long>());
                        }

                        for (Long setId : entry.getValue()) {
                            setUserMap.put(setId, entry.getKey());
                            if (!userSetMap.get(entry.getKey()).contains(setId)) {
                                userSetMap.get(entry.getKey()).add(setId);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // The lock is released before reinit, which runs init and takes the write lock itself;
            // clearing lockHeld stops the finally block from releasing it twice.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName()
                    + " object; re-initializing", e);
            reinit();

            // Do not issue a success message if reinit did not succeed!
            if (! okay()) {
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

    /**
     * Returns the set's owner from the cache, or else from the database; null for a null id, an
     * unknown set, a deleted owner or a database error.
     */
    public Long getUserId(final Long setId) {
        if (setId == null) {
            return null;
        }

        // Try the cache first:
        Long retval = null;
        lock.acquireReadLock();
        try {
            retval = setUserMap.get(setId);
        } finally {
            lock.releaseReadLock();
        }

        // Fall back on the database:
        if (retval == null && getCapacity() >= 0) {
            Map<Long, Collection<Long>> map = null;
            try {
                map = (Map<Long, Collection<Long>>) dataSource.executeQuery(getUserSetBySetId, new Object[] {setId},
                        mapper);
            } catch (DMException e) {
                log.error("Error reading Database for " + setId, e);
            }

            if (map == null || map.isEmpty()) {
                return retval; // return whatever we have
            }

            try {
                lock.acquireWriteLock();
                Set<EvictEntry<Long, Collection<Long>>> evictedEntries = null;
                for (Entry<Long, Collection<Long>> entry : map.entrySet()) {
                    // putReportEviction is used only when the owner is new, because adding an
                    // entry can evict others to respect the capacity.
                    if (!userSetMap.containsKey(entry.getKey())) {
                        evictedEntries = userSetMap.putReportEviction(entry.getKey(), new ArrayList<Long>());
                    }
                    setUserMap.put(setId, entry.getKey());
                    // An owner already cached has the set appended to its existing list.
                    userSetMap.get(entry.getKey()).add(setId);
                }

                // The query is by set id, so the map has at most one user and at most one eviction
                // report to process; the sets of evicted users leave setUserMap.
                if (evictedEntries != null) {
                    for (EvictEntry<Long, Collection<Long>> entry : evictedEntries) {
                        for (Long key : entry.getValue()) {
                            setUserMap.remove(key);
                        }
                    }
                }

                // Read back from the local Map so the result matches the cache state
                retval = setUserMap.get(setId);
            } finally {
                lock.releaseWriteLock();
            }
        }

        return retval;
    }

    /**
     * Returns the user's set ids from the cache, or else from the database; null for a null id, a
     * user with no sets, a deleted user or a database error.
     */
    public Collection<Long> getSetIds(final Long userId) {
        if (userId == null) {
            return null;
        }

        // Try the cache first:
        Collection<Long> retval = null;
        lock.acquireReadLock();
        try {
            retval = userSetMap.get(userId);
        } finally {
            lock.releaseReadLock();
        }

        // Fall back on the database:
        if (retval == null && getCapacity() >= 0) {
            Map<Long, Collection<Long>> map = null;
            try {
                map = (Map<Long, Collection<Long>>) dataSource.executeQuery(getUserSetByUserId,
                        new Object[] {userId}, mapper);
            } catch (DMException e) {
                log.error("Error reading Database for " + userId, e);
            }

            if (map == null || map.isEmpty()) {
                return retval; // return whatever we have
            }

            try {
                lock.acquireWriteLock();
                // A query by user id groups under a single key, so the first value is the user's
                // whole list of sets.
                Collection<Long> setIds = map.values().iterator().next();
                for (Long setId : setIds) {
                    setUserMap.put(setId, userId);
                }

                // setUserMap is filled before the put, and the sets of any users evicted by the
                // put are then removed from it.
                Set<EvictEntry<Long, Collection<Long>>> evictedEntries =
                    userSetMap.putReportEviction(userId, setIds);

                for (EvictEntry<Long, Collection<Long>> entry : evictedEntries) {
                    for (Long setId : entry.getValue()) {
                        setUserMap.remove(setId);
                    }
                }

                // The list returned is the one now stored in the cache.
                return setIds;
            } finally {
                lock.releaseWriteLock();
            }
        }

        return retval;
    }


    @SMConsole(description = "Print a map of CommProfileSet IDs to User IDs.")
    public Map<Long, Long> getSetUserMappings() {
        lock.acquireReadLock();
        try {
            // The returned map is a copy taken under the read lock, so later changes to the cache
            // do not affect it.
            return Collections.unmodifiableMap(new HashMap<Long, Long>(setUserMap));
        } finally {
            lock.releaseReadLock();
        }
    }


    /**
     * Prints the assembled SQL strings so the concatenation can be checked by eye.
     */
    public static void main(String[] args) {
        System.out.println("getUserSets=" + getUserSets);
        System.out.println("getUserSetBySetId=" + getUserSetBySetId);
        System.out.println("getUserSetByUserId=" + getUserSetByUserId);
        System.out.println("getUserSetsBySurvivableId=" + getUserSetsBySurvivableId);
    }
}
