/*
 * Caches, per CommProfile set id, the id of the Survivability Server its comm profiles point to,
 * and keeps that cache in step with database replication events. The cachesize load rule picks
 * between two modes: a limited cache that init fills only with sets served by this instance's own
 * SIP entity and that getSurvivabilityServerId fills on demand, or an unlimited cache that init
 * fills with every set of a non-deleted user. updateDAO patches single entries as csuser,
 * cscommprofileset, cscommprofile and asmcommprofile rows change, and falls back to a full reinit
 * on any error. Readers and writers share setSurvivableMap under the inherited read/write lock.
 */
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
 * Stores mappings from CommProfile Sets to Survivability Servers.  A
 * non-positive cache size load rule translates to a container of unlimited size.
 */
@ConsumesLoadRules( key = CacheSize.class )
public class SetSurvivableDAO extends DataAccessObject {
    private final Logger log = AsmLogger.getLogger(SetSurvivableDAO.class);

    public SetSurvivableDAO() {
        super(false);
    }

    /**
     * Cache mode switch read through getCapacity: a non-negative value means a bounded cache
     * filled lazily, -1 means unlimited and fully preloaded; setLoadRules never produces 0 because
     * any non-positive rule becomes -1.
     */
    private int capacity = 1;

    /**
     * Test-only hook: outside the JUnit environment it throws, and unlike setLoadRules it does not
     * reinit the cache.
     */
    protected void setCapacity(int capacity) {
        if (!AsmCommon.jUnitEnvironment)
            throw new IllegalStateException("Attempt to directly set Load Rule!");
        this.capacity = capacity;
    }

    /**
     * Replaced wholesale by init under the write lock, so references taken before a reinit keep
     * pointing at the old cache.
     */
    protected FlexCache<Long, Long> setSurvivableMap = new FlexCache<Long, Long>();

    /**
     * Full preload used in unlimited mode; every query here joins comm profile, ASM profile, set
     * and user, and skips sets of deleted users.
     */
    public static final String getSetSurvivables = "SELECT set.id, asm.survivability_server_id " +
            "FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id " +
            "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
            "JOIN csuser u ON set.csuserid=u.id " +
            "WHERE u.isdeleted=false";

    /**
     * Limited-mode preload: only sets whose profiles name the given Survivability Server, which
     * init passes as this instance's SIP entity id.
     */
    public static final String getSetSurvivablesBySurvivableId = "SELECT set.id, asm.survivability_server_id " +
            "FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id " +
            "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
            "JOIN csuser u ON set.csuserid=u.id " +
            "WHERE u.isdeleted=false " +
            "AND asm.survivability_server_id = ?";

    /**
     * Looks up one set; an empty result means the set has no live mapping, e.g. its user is now
     * deleted.
     */
    public static final String setIdStatement = "SELECT set.id, asm.survivability_server_id " +
            "FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id " +
            "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
            "JOIN csuser u ON set.csuserid=u.id " +
            "WHERE u.isdeleted=false " +
            "AND set.id = ?";

    public static final String csIdStatement = "SELECT set.id, asm.survivability_server_id " +
            "FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id " +
            "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
            "JOIN csuser u ON set.csuserid=u.id " +
            "WHERE u.isdeleted=false " +
            "AND cs.id = ?";

    public static final String asmIdStatement = "SELECT set.id, asm.survivability_server_id " +
            "FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id " +
            "JOIN cscommprofileset set ON set.id=cs.cscommprofilesetid " +
            "JOIN csuser u ON set.csuserid=u.id " +
            "WHERE u.isdeleted=false " +
            "AND asm.id = ?";

    /**
     * Unlike the other queries this one does not filter on isdeleted, so a deleted user still
     * yields its set id and the follow-up setIdStatement lookup comes back empty, which removes
     * the set.
     */
    public static final String getSetIdByUserId = "SELECT set.id " +
            "FROM cscommprofileset set " +
            "JOIN csuser u ON set.csuserid=u.id " +
            "WHERE u.id = ?";

    /**
     * Builds a HashMap from set id to server id; a set with several comm profiles returns several
     * rows and the last row read wins. init casts the result to HashMap, so the map type here must
     * stay HashMap.
     */
    protected static final ResultSetMapper mapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, Long> map = new HashMap<Long, Long>();
            while (rs.next()) {
                // getObject keeps a SQL NULL server id as a null value instead of the 0 getLong
                // would give.
                map.put(rs.getLong("id"), (Long)rs.getObject("survivability_server_id"));
            }
            return map;
        }
    };

    /**
     * Returns the first row's set id, or null when the user has no set.
     */
    protected static final ResultSetMapper userMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            if (rs.next()) {
                return rs.getLong("id");
            }
            return null;
        }
    };

    protected int getCapacity() {return capacity;}

    /**
     * Chooses the largest cachesize value, but any non-positive value forces -1 (unlimited).
     * Example: values {"50","200"} give 200; {"50","0"} give -1; with no cachesize rule the result
     * is 1.
     */
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);
        boolean reinit = false;
        int bestCacheValue = 1;
        for ( Map.Entry<String, Set<String>> entry : loadRules.entrySet() ) {
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                for ( String value : entry.getValue() ) {
                    int cap = Integer.parseInt(value);
                    if (cap <= 0) {
                        bestCacheValue = -1;
                        break;
                    }
                    // Once -1 is reached, the guard keeps later positive values from undoing the
                    // unlimited choice.
                    if (bestCacheValue != -1 && cap > bestCacheValue)
                        bestCacheValue = cap;
                }
            }
            else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }
        if (bestCacheValue != capacity) {
            if (log.isFineEnabled())
                log.fine("Setting FlexCache capacity to " + bestCacheValue);
            capacity = bestCacheValue;
            reinit = true;
        }
        // A cache that was never initialized is left alone; the new capacity takes effect when
        // init runs.
        if (reinit && ! uninitialized())
            reinit();
    }

    protected AsmInstanceDAO getAsmInstanceDAO() {
        return (AsmInstanceDAO)DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }

    @Override
    public void init() {
        if (log.isFineEnabled())
            log.fine("Initializing " + getClass().getSimpleName());
        FlexCache<Long, Long> setSurvivableMapTMP;
        try {
            Map<Long, Long> setSurvivableMapQueryResults = null;
            // Limited mode: if this instance has no SIP entity id the results stay null and the
            // cache is built from a null map.
            if (getCapacity() >= 0 ) {
                Long myEntityId = getAsmInstanceDAO().getMySIPEntityId();
                if (myEntityId != null) {
                    Object[] params = new Object[] { myEntityId };
                    setSurvivableMapQueryResults =
                            (Map<Long, Long>)dataSource.executeQuery(getSetSurvivablesBySurvivableId, params, mapper);
                }
            } else {
                Object[] params = new Object[] { };
                setSurvivableMapQueryResults =
                        (Map<Long, Long>)dataSource.executeQuery(getSetSurvivables, params, mapper);
            }

            // The new cache is built outside the lock so readers keep using the old one while the
            // query runs.
            setSurvivableMapTMP = new FlexCache<Long, Long>(getCapacity(),
                    (HashMap<Long, Long>)setSurvivableMapQueryResults, true);
            setStatus(DataMgr.Status.OKAY);
        }
        catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // On DMException the method has already returned, so a failed load leaves the previous
        // cache in place with status FAIL.
        if (okay()) {
            try {
                lock.acquireWriteLock();
                setSurvivableMap = setSurvivableMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();
        // cshandle is in getDependentTables but changes to it never affect this cache.
        if ("cshandle".equals(tableName))
            return;

        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id));

        Object[] params = new Object[] { id };
        boolean lockHeld = false;
        try {
            // Every database query in the branches below runs before the write lock is taken, so
            // the lock is held only for the cache edit; lockHeld tracks whether the finally or
            // catch must release it.
            if ("csuser".equals(tableName)) {
                Long setId = (Long)dataSource.executeQuery(getSetIdByUserId, params, userMapper);
                if (setId != null) {
                    // Limited mode just evicts the set; the next getSurvivabilityServerId call
                    // reloads it from the database.
                    if(getCapacity() >= 0) {
                        lock.acquireWriteLock();
                        lockHeld = true;
                        setSurvivableMap.remove(setId);
                    }
                    else {
                        params = new Object[] { setId };
                        Map<Long, Long> map = (Map<Long, Long>)dataSource.executeQuery(setIdStatement, params, mapper);
                        lock.acquireWriteLock();
                        lockHeld = true;
                        // An empty result means the set no longer has a live mapping (deleted user
                        // or removed profile), so the entry is dropped.
                        if (map.isEmpty()) {
                            setSurvivableMap.remove(setId);
                            if (log.isFinestEnabled())
                                log.finest(logTag(operation, tableName, id) +
                                        "Set " + setId + " no longer maps to a Survivability Server");
                        }
                        else {
                            for (Map.Entry<Long, Long> entry : map.entrySet()) {
                                setSurvivableMap.put(entry.getKey(), entry.getValue());
                                if (log.isFinestEnabled())
                                    log.finest(logTag(operation, tableName, id) +
                                            "Set " + entry.getKey() + " now maps to Survivability Server " +
                                            entry.getValue());
                            }
                        }
                    }
                }
            }
            else if ("cscommprofileset".equals(tableName)) {
                // Here the event key is itself the set id, so it is removed or re-queried
                // directly.
                if (getCapacity() >= 0) {
                    lock.acquireWriteLock();
                    lockHeld = true;
                    setSurvivableMap.remove(id);
                }
                else {
                    Map<Long, Long> map = (Map<Long, Long>)dataSource.executeQuery(setIdStatement, params, mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;
                    if (map.isEmpty()) {
                        setSurvivableMap.remove(id);
                        if (log.isFinestEnabled())
                            log.finest(logTag(operation, tableName, id) +
                                    "Set " + id + " no longer maps to a Survivability Server");
                    }
                    else {
                        for (Map.Entry<Long, Long> entry : map.entrySet()) {
                            setSurvivableMap.put(entry.getKey(), entry.getValue());
                            if (log.isFinestEnabled())
                                log.finest(logTag(operation, tableName, id) +
                                        "Set " + entry.getKey() + " now maps to Survivability Server " +
                                        entry.getValue());
                        }
                    }
                }
            }
            else if ("cscommprofile".equals(tableName)) {
                // In limited mode cscommprofile changes are ignored, so the capacity test inside
                // the loop is always false for this branch.
                if (getCapacity() < 0) { // only covers the unlimited capacity case
                    Map<Long, Long> map = (Map<Long, Long>)dataSource.executeQuery(csIdStatement, params, mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;

                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        if (getCapacity() >= 0 && !setSurvivableMap.containsKey(entry.getKey()))
                            continue;
                        setSurvivableMap.put(entry.getKey(), entry.getValue());
                        if (log.isFinestEnabled())
                            log.finest(logTag(operation, tableName, id) +
                                    "Set " + entry.getKey() + " now maps to Survivability Server " +
                                    entry.getValue());
                    }
                }
            }
            else if ("asmcommprofile".equals(tableName)) {
                { // with a limited capacity, only sets already cached are refreshed
                    // The asm id can match rows of several sets; each returned set is written,
                    // subject to the cached-only rule in limited mode.
                    Map<Long, Long> map = (Map<Long, Long>)dataSource.executeQuery(asmIdStatement, params, mapper);
                    lock.acquireWriteLock();
                    lockHeld = true;

                    for (Map.Entry<Long, Long> entry : map.entrySet()) {
                        if (getCapacity() >= 0 && !setSurvivableMap.containsKey(entry.getKey()))
                            continue;
                        setSurvivableMap.put(entry.getKey(), entry.getValue());
                        if (log.isFinestEnabled())
                            log.finest(logTag(operation, tableName, id) +
                                    "Set " + entry.getKey() + " now maps to Survivability Server " +
                                    entry.getValue());
                    }
                }
            }
        }
        catch (Exception e) {
            // The flag is cleared after releasing so the finally block does not release the write
            // lock a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName() + " object; re-initializing", e);
            // A full reload from the database replaces whatever partial edits were made; if it
            // fails, the success log below is skipped.
            reinit();
            if (! okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        }
        finally {
            if (lockHeld)
                lock.releaseWriteLock();
        }

        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id) + "update successful");
    }

    @Override
    public List<String> getDependentTables() {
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
        return setSurvivableMap;
    }

    /**
     * Returns null for a null set id or an unknown set. In unlimited mode a cache miss is final
     * because init loaded every set; in limited mode a miss queries setIdStatement and, on a hit,
     * caches the answer. A stored null server id also counts as a miss and triggers the query
     * again.
     */
    public Long getSurvivabilityServerId(Long setId) {
        if (setId == null) {
        	return null;
        }
        Long survId = null;
        try {
            lock.acquireReadLock();
            survId = setSurvivableMap.get(setId);
        }
        finally {
            lock.releaseReadLock();
        }

        if (survId == null && getCapacity() >= 0 ) {
            try {
                Object[] params = new Object[] { setId };
                Map<Long, Long> map =
                        (Map<Long, Long>)dataSource.executeQuery(setIdStatement, params, mapper);
                if (log.isFinerEnabled())
                    log.finer("Read object(s) into FlexCache: " + map);
                if (map != null)
                    survId = map.get(setId);
            }
            catch (DMException e) {
                // A database error is logged and the caller gets null, as for an unknown set.
                log.error("Error reading Database for " + setId, e);
            }

            // The read lock is released before the write lock is taken, so another thread may
            // already have cached the same pair; put just overwrites it with the same value.
            if (survId != null) {
                try {
                    lock.acquireWriteLock();
                    setSurvivableMap.put(setId, survId);
                }
                finally {
                    lock.releaseWriteLock();
                }
            }
            return survId;

        } else {
            return survId;
        }

    }

    @SMConsole(description = "Print a map of CommProfileSet IDs to Survivability Server IDs.")
    public Map<Long, Long> getSetSurvivableMappings() {
        lock.acquireReadLock();
        try {
            return setSurvivableMap.getCopyOfInternalMap();
        } finally {
            lock.releaseReadLock();
        }
    }
}
