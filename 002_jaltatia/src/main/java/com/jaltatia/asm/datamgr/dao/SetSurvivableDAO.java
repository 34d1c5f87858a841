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
 * This class encapsulates <code>CommProfileSet</code> - to - Survivability Server mapping data.
 */
@ConsumesLoadRules(key = CacheSize.class)
public class SetSurvivableDAO extends DataAccessObject {

    private final Logger log = AsmLogger.getLogger(SetSurvivableDAO.class);

    public SetSurvivableDAO() {
        super(false);
    }
    
    
    /**
     * The mapper reads this flag on every call, so changing it switches which survivability column
     * is used for all later queries.
     */
    protected boolean dynFields = false;

    /** The capacity of the maps; -1 means no limit. */
    private int capacity = 1;

    /**
     * Sets the maximum capacity of the internal map(s) in this DAO. Value must be either positive
     * (indicating an actual capacity) or -1 (indicating no limit). Can only be set by Unit Tests per
     * JUnit Environment.
     */
    protected void setCapacity(int capacity) {
        // Outside unit tests, capacity comes only from load rules via setLoadRules().
        if (!AsmCommon.jUnitEnvironment) {
            throw new IllegalStateException("Attempt to directly set Load Rule!");
        }
        this.capacity = capacity;
    }

    protected FlexCache<Long, Long> setSurvivableMap = new FlexCache<Long, Long>();

    /**
     * SQL statement to retrieve the initial <code>CommProfileSet</code>-to-Survivability-Server
     * mapping.
     */
    public static final String getSetSurvivables = "SELECT set.id, asm.survivability_server_id, dasm.dyn_survivability_server_id FROM "
            + "cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id "
            + "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid "
            + "JOIN csuser u ON set.csuserid=u.id "
            + "WHERE u.isdeleted=false";

    /**
     * SQL statement to retrieve the initial <code>CommProfileSet</code>-to-Survivability-Server
     * mapping for local entries only.
     */
    public static final String getLocalSetSurvivables = "SELECT set.id, asm.survivability_server_id, dasm.dyn_survivability_server_id FROM "
            + "cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id "
            + "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid "
            + "JOIN csuser u ON set.csuserid=u.id "
            + "WHERE u.isdeleted=false AND dasm.is_local=true";

    public static final String setIdStatement = "SELECT set.id, asm.survivability_server_id, dasm.dyn_survivability_server_id FROM "
            + "cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id "
            + "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid "
            + "JOIN csuser u ON set.csuserid=u.id "
            + "WHERE u.isdeleted=false AND set.id = ?";

    public static final String csIdStatement = "SELECT set.id, asm.survivability_server_id, dasm.dyn_survivability_server_id FROM "
            + "cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id "
            + "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid "
            + "JOIN csuser u ON set.csuserid=u.id "
            + "WHERE u.isdeleted=false AND cs.id = ?";

    public static final String asmIdStatement = "SELECT set.id, asm.survivability_server_id, dasm.dyn_survivability_server_id FROM "
            + "cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id "
            + "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid "
            + "JOIN csuser u ON set.csuserid=u.id "
            + "WHERE u.isdeleted=false AND asm.id = ?";

    public static final String getSetIdByUserId = "SELECT set.id FROM "
            + "cscommprofileset set JOIN csuser u ON set.csuserid=u.id WHERE u.id = ?";

    /**
     * Maps result rows to a map of set id to survivability server id.
     */
    protected final ResultSetMapper mapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, Long> map = new HashMap<Long, Long>();
            while (rs.next()) {
                // Add to map; actual survivability field may vary, depending if dynamic fields are
                // present.
                map.put(rs.getLong("id"), (Long) rs.getObject(dynFields ? "dyn_survivability_server_id" : "survivability_server_id"));
            } // end while (rs.next())
            return map;
        }
    };

    /**
     * Returns a ResultSet mapper for getSetIdByUserId; yields the first set id or null.
     */
    protected static final ResultSetMapper userMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            // Only the first matching set is returned, even if the user has more than one.
            if (rs.next()) {
                return rs.getLong("id");
            }
            return null;
        }
    };

    /**
     * Gets the maximum capacity of the internal map(s) in this DAO. Value will be either positive
     * (indicating an actual capacity) or -1 (indicating no limit).
     */
    protected int getCapacity() {
        return capacity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);

        boolean reinit = false;
        // Starts at 1 to match the field's initial capacity, so an absent cachesize rule does not
        // by itself force a reinit.
        int bestCacheValue = 1;
        boolean bestDynFieldsValue = false;

        for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
            // Rule keys are matched case-insensitively, so "CacheSize" and "cachesize" are treated
            // the same.
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                // Determine "best fit" capacity
                for (String value : entry.getValue()) {
                    // A non-numeric value throws NumberFormatException out of this method.
                    int cap = Integer.parseInt(value);
                    // Any zero or negative value means no limit, overrides all other values and
                    // ends the scan. For example, values "50" and "200" give 200, while "50" and
                    // "0" give -1.
                    if (cap <= 0) {
                        bestCacheValue = -1;
                        break;
                    }
                    // Once the limit is -1, later values cannot bring it back, and otherwise the
                    // largest value wins.
                    if (bestCacheValue != -1 && cap > bestCacheValue) {
                        bestCacheValue = cap;
                    }
                }
            } else if ("dynfields".equals(entry.getKey().toLowerCase())) {
                // Determine "best fit" dynFields value
                for (String value : entry.getValue()) {
                    // A single "true" among the values is enough to turn dynamic fields on.
                    if (Boolean.parseBoolean(value)) {
                        bestDynFieldsValue = true;
                        break;
                    }
                }

            }
            else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }

        // Which if any of the best values is different than existing?
        if (bestCacheValue != capacity) {
            if (log.isFineEnabled()) {
                log.fine("Setting FlexCache capacity to " + bestCacheValue);
            }
            capacity = bestCacheValue;
            reinit = true;
        }

        if (bestDynFieldsValue != dynFields) {
            if (log.isFineEnabled()) {
                log.fine("Setting dynamic fields to " + bestDynFieldsValue);
            }
            dynFields = bestDynFieldsValue;
            reinit = true;
        }

        // Reinit only when a value actually changed and the DAO has already loaded data; before
        // that, init() will pick up the new values.
        if (reinit && !uninitialized()) {
            reinit();
        }
    }

    /**
     * Allows testing to hook and override return value of this method
     */
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }

    /**
     * initialize internal data structures, and restore data from storage
     */
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + this.getClass().getSimpleName());
        }
        FlexCache<Long, Long> setSurvivableMapTMP;

        try {
            Object[] params = new Object[] {};
            // The cast relies on the mapper always returning a HashMap.
            @SuppressWarnings("unchecked")
            HashMap<Long, Long> setSurvivableMapQueryResults = (HashMap<Long, Long>) dataSource.executeQuery(
                    getCapacity() >= 0 ? getLocalSetSurvivables : getSetSurvivables, params, mapper);
            // The new cache is built outside the lock so that readers keep using the old map
            // during the query.
            setSurvivableMapTMP = new FlexCache<Long, Long>(getCapacity(), setSurvivableMapQueryResults, true);
            setStatus(DataMgr.Status.OKAY);
        }
        catch (DMException e) {
            // On failure the previous map stays in place and status is FAIL.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        if (okay()) {
            try {
                // Swap under the write lock so readers see either the old map or the complete new
                // one, never a partial one.
                lock.acquireWriteLock();
                setSurvivableMap = setSurvivableMapTMP;
            }
            finally {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * Updates internal structures given dependent table change event. On any error the DAO is
     * re-initialized.
     * <p>
     * 
     * @param event the DAOTableEvent object
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();
        // cshandle is still listed by getDependentTables() but its events are dropped here.
        if ("cshandle".equals(tableName)) { // Modifications to the cshandle table do not
                                            // affect the local cache, so skip them.
            return;
        }
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }

        boolean lockHeld = false;
        Object[] params = new Object[] { id };

        try {
            if ("csuser".equals(tableName)) {
                // If CSUser object modified or deleted, look up the set mapped to that user id
                // and conform the map to it
                Long setId = (Long) dataSource.executeQuery(getSetIdByUserId, params, userMapper);
                if (setId != null) {
                    // there is a set id that maps to this UserId. Otherwise nothing in the map
                    // is affected, so nothing needs to be done.
                    if (getCapacity() >= 0) {
                        lock.acquireWriteLock();
                        lockHeld = true;
                        setSurvivableMap.remove(setId);
                    }
                    else {
                        // Standard behavior; pull DB results into local cache
                        params = new Object[] { setId };
                        @SuppressWarnings("unchecked")
                        Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
                        lock.acquireWriteLock();
                        lockHeld = true;
                        if (map.isEmpty()) {
                            setSurvivableMap.remove(setId);
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + setId
                                        + " no longer maps to a Survivability Server");
                            }
                        }
                        else {
                            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                                setSurvivableMap.put(entry.getKey(), entry.getValue());
                                if (log.isFinestEnabled()) {
                                    log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey()
                                            + " now maps to Survivability Server " + entry.getValue());
                                }
                            }
                        }
                    }

                }
            }
            else if ("cscommprofileset".equals(tableName)) {

                // Limited cache: drop the entry rather than query now.
                if (getCapacity() >= 0) {
                    lock.acquireWriteLock();
                    lockHeld = true;
                    // Cache is limited; purge existing entry so it can get recalculated when
                    // someone asks.
                    setSurvivableMap.remove(id);
                }
                else {
                    // Standard behavior; pull DB results into local cache
                    @SuppressWarnings("unchecked")
                    Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    // No rows left means the set no longer maps to a server, for example because
                    // its user was deleted.
                    if (map.isEmpty()) {
                        setSurvivableMap.remove(id);
                        if (log.isFinestEnabled()) {
                            log.finest(logTag(operation, tableName, id) + "Set " + id
                                    + " no longer maps to a Survivability Server");
                        }
                    }
                    else {
                        for (Map.Entry<Long, Long> entry : map.entrySet()) {
                            setSurvivableMap.put(entry.getKey(), entry.getValue());
                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey()
                                        + " now maps to Survivability Server " + entry.getValue());
                            }
                        }
                    }
                }
            }
            else if ("cscommprofile".equals(tableName)) {

                // An unlimited cache takes every set here; a limited one only refreshes sets it
                // already holds.
                {
                    // Standard behavior; pull DB results into local cache
                    @SuppressWarnings("unchecked")
                    Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(csIdStatement, params, mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        if (getCapacity() < 0 || setSurvivableMap.containsKey(entry.getKey())) {
                            setSurvivableMap.put(entry.getKey(), entry.getValue());

                            if (log.isFinestEnabled()) {
                                log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey()
                                        + " now maps to Survivability Server " + entry.getValue());
                            }
                        }
                    }
                }
            }
            else if ("dyn_asmcommprofile".equals(tableName) || "asmcommprofile".equals(tableName)) {

                // Standard behavior; pull DB results into local cache
                @SuppressWarnings("unchecked")
                Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(asmIdStatement, params, mapper);
                lock.acquireWriteLock();
                lockHeld = true;
                // In a limited cache only sets that are already cached are refreshed, so change
                // events do not fill the cache with unrequested entries. Empty results remove
                // nothing here.
                for (Map.Entry<Long, Long> entry : map.entrySet()) {
                    if (getCapacity() < 0 || setSurvivableMap.containsKey(entry.getKey())) {
                        setSurvivableMap.put(entry.getKey(), entry.getValue());

                        if (log.isFinestEnabled()) {
                            log.finest(logTag(operation, tableName, id) + "Set " + entry.getKey()
                                    + " now maps to Survivability Server " + entry.getValue());
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // clean up if something went wrong and re-init
            if (lockHeld) {
                // Release before reinit() so the write lock is not held while reloading, and clear
                // the flag so the finally block does not release it a second time.
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error(logTag(operation, tableName, id) + "Error updating " + this.getClass().getSimpleName()
                    + " object; re-initializing", e);
            reinit();
            // A failed reinit returns without the success log; a successful one falls through and
            // logs success.
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        }
        finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }
        }
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "update successful");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getDependentTables() {
        ArrayList<String> list = new ArrayList<String>();
        list.add("csuser");
        list.add("cscommprofileset");
        list.add("cscommprofile");
        // Only one of the two profile tables is followed, depending on dynFields, matching the
        // column the mapper reads.
        list.add(dynFields ? "dyn_asmcommprofile" : "asmcommprofile");
        list.add("cshandle");
        return list;
    }

    @Override
    protected Object getMainCollection() {
        return setSurvivableMap;
    }

    /**
     * Returns the survivable id for a set id
     */
    public Long getSurvivabilityServerId(Long setId) {
        // A null set id never reaches the cache or the database.
        if (setId == null)
            return null;
        Long survId = null;

        try {
            lock.acquireReadLock();
            survId = setSurvivableMap.get(setId);
        }
        finally {
            lock.releaseReadLock();
        }

        // A miss in an unlimited cache means no mapping exists and returns null with no database
        // query. A miss in a limited cache may only mean the entry was never loaded or was
        // evicted.
        if (survId == null && getCapacity() >= 0) {
            // Cache is limited, so try reading from db
            try {
                Object[] params = new Object[] { setId };
                @SuppressWarnings("unchecked")
                Map<Long, Long> map = (Map<Long, Long>) dataSource.executeQuery(setIdStatement, params, mapper);
                if (log.isFinerEnabled()) {
                    log.finer("Read object(s) into FlexCache: " + map);
                }
                if (map != null) {
                    survId = map.get(setId);
                }
            }
            catch (DMException e) {
                // log the error
                log.error("Error reading Database for " + setId, e);
            }
            // Null results are not cached, so a set without a server is queried again on every
            // call.
            if (survId != null) {
                // Synch up FlexCache (If set actually even has a survivability Server ID)
                try {
                    lock.acquireWriteLock();
                    setSurvivableMap.put(setId, survId);
                }
                finally {
                    lock.releaseWriteLock();
                }
            }
            return survId;
        }
        return survId;
    }

    @SMConsole(description = "Print a map of CommProfileSet IDs to Survivability Server IDs.")
    public Map<Long, Long> getSetSurvivableMappings() {
        lock.acquireReadLock();
        try {
            // Returns a copy so callers never hold the live map outside the read lock.
            return setSurvivableMap.getCopyOfInternalMap();
        }
        finally {
            lock.releaseReadLock();
        }

    }

}
