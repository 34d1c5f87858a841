/*
 * Abstract base for caches of one communication-profile type, keyed by profile id in
 * csCommProfileMap, with a second map from profile set id to profile id. init loads every matching
 * row with a query chosen by localOnly and swaps both maps in under the write lock. updateDAO then
 * applies replication events for the main table or cscommprofileset: it re-queries the affected
 * row, edits both maps, and notifies listeners with the old and new profile. localOnly comes from
 * the "local" load rule, and while it is set objectChanged turns added or removed
 * LocalCommProfileSets into cscommprofileset events.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.Local;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.asm.datamgr.objectapi.LocalCommProfileSet;
import com.jaltatia.common.logging.client.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Abstract class for extracting subclasses of CsCommProfile from the database.
 *
 * Whether locality is determined through a join with the asmcommprofile
 * table is controlled by joinAsmCommProfile().
 *
 */

@ConsumesLoadRules (key=Local.class)
public abstract class CommProfileDAO extends IsDeletedHandler {

    private final Logger log =  AsmLogger.getLogger(CommProfileDAO.class);

    // Both maps are replaced together in init and edited together under the write lock in
    // updateDAO, so each set id in setIdMap is kept pointing at a profile id held in
    // csCommProfileMap.
    protected ConcurrentMap<Long, CsCommProfile> csCommProfileMap = new ConcurrentHashMap<Long, CsCommProfile>();
    protected Map<Long, Long> setIdMap = new HashMap<Long, Long>();
    
    protected boolean localOnly = true;
    protected boolean isBranch = DMUtilities.isBranch();

    private List<String> dependentTables = null;
    private String className = null;
    
    // These strings are built during construction, before any subclass field is initialized, so
    // getSelectFields, getCommProfileType and joinAsmCommProfile must return values that do not
    // depend on subclass instance state. The inherited isDeleted values are pasted into the NOT IN
    // lists.
    protected final String getAllProfiles = getSelectFields() + " WHERE cs.cscommprofilesetid NOT IN (" + isDeletedCommProfileSetId + ") AND cs.commprofiletype = '" + getCommProfileType() + "'";
    // With joinAsmCommProfile, locality comes from another profile of the same set: cs_a is joined
    // through asmcommprofile to its dyn_asmcommprofile row, and the local queries require cs_a to
    // be SIP and dasm.is_local to be true. Without it no table beyond the set is joined, so the
    // dasm alias that the local queries filter on has to come from getSelectFields.
    protected final String joinLocalCommon = " JOIN cscommprofileset set ON cs.cscommprofilesetid = set.id" + (joinAsmCommProfile() ? " JOIN cscommprofile cs_a ON cs_a.cscommprofilesetid = set.id " + " JOIN asmcommprofile asm ON asm.id = cs_a.id JOIN dyn_asmcommprofile dasm ON dasm.id = asm.id" : "");
    protected final String whereIsLocal = " AND dasm.is_local = true";
    protected final String getAllLocalProfiles = getSelectFields() + joinLocalCommon  + " WHERE set.csuserid NOT IN (" + isDeletedCsUserId + ") AND cs.commprofiletype = '" + getCommProfileType() + "'" + (joinAsmCommProfile() ? " AND cs_a.commprofiletype = 'SIP'" : "") + " AND dasm.is_local = true";
    
    // This base drops profiles whose owning csuser has isdeleted set, instead of using the
    // isDeleted id lists; getProfile and getProfilesBySetId each add one id placeholder to it.
    protected final String getProfileBase = getSelectFields() + " JOIN cscommprofileset set ON set.id = cs.cscommprofilesetid JOIN csuser u ON u.id = set.csuserid WHERE cs.commprofiletype = '" + getCommProfileType() + "' AND u.isdeleted = false";
    protected final String getProfile = getProfileBase + " AND cs.id = ?";

    protected final String getLocalProfileBase = getSelectFields() + joinLocalCommon + " JOIN csuser u ON u.id = set.csuserid WHERE u.isdeleted = false AND cs.commprofiletype = '" + getCommProfileType() + "'" + (joinAsmCommProfile() ? " AND cs_a.commprofiletype = 'SIP'" : "") + " AND dasm.is_local = true";
    protected final String getLocalProfile = getLocalProfileBase + " AND cs.id = ?";

    protected final String getProfilesBySetId = getProfileBase + " AND cs.cscommprofilesetid = ?";
    protected final String getLocalProfilesBySetId = getLocalProfileBase + " AND cs.cscommprofilesetid = ?";

    // Sets the inherited per-user query to list every profile id of one user along with that
    // user's isdeleted flag, and keeps the runtime subclass name for log messages.
    public CommProfileDAO() {
        super(true);
        getIdsByUserId = "SELECT cs.id, u.isdeleted FROM cscommprofile cs JOIN cscommprofileset set ON cs.cscommprofilesetid=set.id JOIN csuser u ON set.csuserid=u.id WHERE u.id = ?";
        className = getClass().getSimpleName();
    }
    
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);
        // Locality
        boolean reinit = false;
        boolean bestCacheValue = true;
        // Any key equal to "local" ignoring case, with any value that does not parse as true,
        // turns the filter off; values {"true", "no"} give false. With no local rule the filter
        // stays on. The break leaves only the value loop.
        for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
            if ("local".equals(entry.getKey().toLowerCase())) {
                for (String value : entry.getValue()) {
                    if (!Boolean.parseBoolean(value)) {
                        bestCacheValue = false;
                        break;
                    }
                }
            }
            else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }

        if (bestCacheValue != localOnly) {
            if (log.isFineEnabled()) {
                log.fine("Setting Locality filter to " + bestCacheValue);
            }
            localOnly = bestCacheValue;
            reinit = true;
        }

        // Reloads only when the value changed and uninitialized() is false; otherwise the next
        // init picks up the new value.
        if (reinit && !uninitialized()) {
            reinit();
        }
    }

    // For unit testing only
    protected void setLocalOnly(boolean value) {
        // Outside the JUnit flag this throws, so other code can change the filter only through
        // load rules; it does not reload the cache.
        if (AsmCommon.jUnitEnvironment) {
            localOnly = value;
        }
        else {
            throw new IllegalStateException("Attempt to directly set Load Rule!");
        }
    }

    protected abstract String getSelectFields();
    
    protected abstract String getCommProfileType();
    
    protected boolean joinAsmCommProfile() {
        return true;
    }

    protected abstract ResultSetMapper getMapper();

    // Chosen on every call from the current localOnly, so a changed load rule takes effect on the
    // next query without rebuilding any string.
    protected String getInitQuery() {
        return localOnly ? getAllLocalProfiles : getAllProfiles;
    }

    protected String getUpdateQuery() {
        return localOnly ? getLocalProfile : getProfile;
    }
    
    protected String getSetQuery() {
        return localOnly ? getLocalProfilesBySetId : getProfilesBySetId;
    }
   
    protected Object[] getInitParams() {
        return new Object[]{};
    }

    // The single element fills the one placeholder of the by-id and by-set queries, so updateDAO
    // passes either a profile id or a set id here.
    protected Object[] getUpdateParams(Object id) {
        return new Object[]{id};
    }

    protected LocalCommProfileSetDAO getLocalCommProfileSetDAO() {
        return getDataMgr(LocalCommProfileSetDAO.class);
    }

    protected Object getMainCollection() {
        return csCommProfileMap;
    }

    @SuppressWarnings("unchecked")
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + className);
        }

        // The returned DAO is not kept; the call is made only for what getDataMgr does when
        // obtaining it.
        if (localOnly) {
            getLocalCommProfileSetDAO();
        }

        ConcurrentMap<Long, CsCommProfile> csCommProfileMapTMP = new ConcurrentHashMap<Long, CsCommProfile>();
        Map<Long, Long> setIdMapTMP = new HashMap<Long, Long>();
        Object[] params = getInitParams();

        try  {
            // get all communication profile data from database
            csCommProfileMapTMP = (ConcurrentMap<Long, CsCommProfile>) dataSource.executeQuery(getInitQuery(), params, getMapper());
            // One set id maps to one profile id; if two loaded profiles share a set, whichever is
            // iterated last wins.
            for (CsCommProfile profile : csCommProfileMapTMP.values()) {
                setIdMapTMP.put(profile.getCsCommProfileSetId(),profile.getId());
            }
           
            setStatus(DataMgr.Status.OKAY);
            log.info(className + " DAO loaded successfully, setIdMap size=" + setIdMapTMP.size());
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + className, e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        } catch (Exception e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + className, e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        if (okay()) {
            // swap in the new data
            try {
                // Both maps are swapped under one write lock so a reader holding the read lock
                // never sees a new profile map paired with an old set map.
                lock.acquireWriteLock();

                csCommProfileMap = csCommProfileMapTMP;
                setIdMap = setIdMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    public List<String> getDependentTables() {
        if (dependentTables != null) {
            return dependentTables;
        }

        // Computed once and reused, so the dyn_asmcommprofile entry reflects localOnly at the
        // first call. The superclass list is extended in place, and names already present are
        // skipped.
        dependentTables = super.getDependentTables();
        if (!dependentTables.contains("cscommprofileset")) {
            dependentTables.add("cscommprofileset");
        }

        if (!dependentTables.contains(getMainTable())) {
            dependentTables.add(getMainTable());
        }

        if (localOnly) {
            if (!dependentTables.contains("dyn_asmcommprofile")) {
                dependentTables.add("dyn_asmcommprofile");
            }
        }
        // commprofiles are pulled from the other endpoint admin DAOs which also
        // have dependencies on cshandle, so we need to make that an additional
        // dependent table of this DAO to make sure all the replication events coming
        // in for a particular commProfile are specifically ordered.
        if (!dependentTables.contains("cshandle")) {
            dependentTables.add("cshandle");
        }
        if (!dependentTables.contains("cscommprofile")) {
            dependentTables.add("cscommprofile");
        }
        return dependentTables;
    }

    @SuppressWarnings("unchecked")
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        Long id = event.getKey();
        // With the filter on, user changes reach this DAO as LocalCommProfileSet changes through
        // objectChanged, so csuser events are dropped here; with it off they go to the superclass.
        if ("csuser".equals(tableName)) {
            // When local-only, csuser updates arrive through
            // LocalCommProfileSet changes instead.
            if (!localOnly) {
                super.updateDAO(event);
            }
            return;
        }

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id.longValue()));
        }

        boolean locked = false;
        CsCommProfile oldProfile = null;
        CsCommProfile newProfile = null;
        try {
            // dyn_asmcommprofile events count too when the main table is asmcommprofile, since
            // locality is stored there. For events other than deletes, the row is re-read with the
            // locality-aware query before the lock is taken, so a row that no longer qualifies
            // yields null and is evicted.
            if (getMainTable().equals(tableName) ||
                    ("asmcommprofile".equals(getMainTable()) && "dyn_asmcommprofile".equals(tableName))) {
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    Map<Long, CsCommProfile> map = (Map<Long, CsCommProfile>) dataSource.executeQuery(getUpdateQuery(), getUpdateParams(id), getMapper());
                    newProfile = map.get(id); 
                }
                lock.acquireWriteLock();
                locked = true;
                // The old set mapping is removed before the new one is added, so a profile that
                // moved from set 7 to set 9 leaves no entry for set 7.
                oldProfile = csCommProfileMap.remove(id);
                if (oldProfile != null) {
                    setIdMap.remove(oldProfile.getCsCommProfileSetId());
                }
                if (newProfile != null) {
                    csCommProfileMap.put(id, newProfile);
                    setIdMap.put(newProfile.getCsCommProfileSetId(), newProfile.getId());
                }
            } else if ("cscommprofileset".equals(tableName)) {
                Map<Long, CsCommProfile> map = null;
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    map = (Map<Long, CsCommProfile>) dataSource.executeQuery(getSetQuery(), getUpdateParams(id), getMapper());
                }
                lock.acquireWriteLock();
                locked = true;
                Long oldProfileId = setIdMap.remove(id);
                if (oldProfileId != null) {
                    oldProfile = csCommProfileMap.remove(oldProfileId);
                }
                if (map != null && !map.isEmpty()) {
                    newProfile = map.values().iterator().next();
                    csCommProfileMap.put(newProfile.getId(), newProfile);
                    setIdMap.put(id, newProfile.getId());
                }
            }
        } catch (DMException e) {
            // The lock is released before reinit so the reload does not run while this thread
            // holds the write lock. locked is cleared so the finally block does not release it
            // again. Clearing both profiles keeps listeners from hearing of a partial change.
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }
            oldProfile = null;
            newProfile = null;
            log.error(logTag(operation, tableName, id.longValue()) + "Error updating " + className + " object; re-initializing", e);
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id.longValue()) + "Reinit NOT successful!");
                return;
            }
        } finally {
            if (locked) {
                lock.releaseWriteLock();
            }
        }
        // Listeners run after the lock is released and only when something was removed or added;
        // events for any other table change nothing and notify no one.
        if (oldProfile != null || newProfile != null) {
            updateListeners(oldProfile, newProfile);
        }
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id.longValue()) + "update successful");
        }
    }

    // Only additions and removals become cscommprofileset INSERT or DELETE events keyed by the set
    // id, and a change with both objects present is ignored. With the filter off these changes are
    // dropped and not passed to the superclass.
    public void objectChanged(Object oldObject, Object newObject) {
        if (oldObject instanceof LocalCommProfileSet || newObject instanceof LocalCommProfileSet) {
            // Ignore if not loading LocalCommProfileSets
            if (!localOnly) {
                return;
            }
            if (newObject == null) {
                long setId = ((LocalCommProfileSet) oldObject).getId();
                updateDAO(new DAOTableEvent("cscommprofileset", DAOReplicationEvent.OperationType.DELETE, setId));
            }
            else if (oldObject == null) {
                long setId = ((LocalCommProfileSet) newObject).getId();
                updateDAO(new DAOTableEvent("cscommprofileset", DAOReplicationEvent.OperationType.INSERT, setId));
            }
            return;
        }
        super.objectChanged(oldObject, newObject);
    }

    // Prints both the filtered and unfiltered variants, since the strings are built at
    // construction and do not depend on localOnly.
    protected void printQueries() {
        System.out.println("getAllProfiles=" + getAllProfiles);
        System.out.println("getAllLocalProfiles=" + getAllLocalProfiles);
        System.out.println("getProfile=" + getProfile);
        System.out.println("getLocalProfile=" + getLocalProfile);
        System.out.println("getProfilesBySetId=" + getProfilesBySetId);
        System.out.println("getLocalProfilesBySetId=" + getLocalProfilesBySetId);
    }
}
