/*
 * Keeps an in-memory cache of cscommprofile rows, reachable by profile ID and grouped by set ID,
 * to answer a set's profiles and the preferred handle for a profile type. The cachesize load rule
 * sets the mode. A negative capacity loads every profile whose set is not flagged deleted, and a
 * cache miss never queries. A capacity of zero or more loads only sets tied to this instance's SIP
 * entity and reads other sets on demand into the bounded FlexCache. Replication events keep both
 * maps in step, and profiles of evicted sets are purged; all access goes through the inherited
 * read/write lock.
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
import com.jaltatia.asm.datamgr.objectapi.CsCommProfile;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * This class manages a memory cache for CS_COMMPROFILE to preferred handle references
 */
@ConsumesLoadRules(key = CacheSize.class)
public class CsCommProfileDAO extends IsDeletedHandler {
    
    private final Logger log = AsmLogger.getLogger(CsCommProfileDAO.class);
    
    public CsCommProfileDAO() {
        super(false);
        // Sets the inherited per-user query, which returns each profile ID and that user's
        // isdeleted flag for one csuser ID, joined through the profile set.
        getIdsByUserId = "SELECT cs.id, u.isdeleted FROM cscommprofile cs, csuser u, cscommprofileset set " +
                "WHERE cs.cscommprofilesetid=set.id AND set.csuserid=u.id AND u.id = ?";
    }

    /** forward reference of cached CsCommProfile entities by their ID value */
    protected Map<Long, CsCommProfile> csCommProfileMap = new HashMap<Long, CsCommProfile>();
    
    /** forward reference of cached CsCommProfile IDs, by their set's ID value */
    protected FlexCache<Long, Set<Long>> setIdMap = new FlexCache<Long, Set<Long>>();

    /**
     * Full load used only when capacity is negative; profiles whose set matches the inherited
     * deleted-set subquery are excluded.
     */
    public static final String getCsCommProfiles =
            "SELECT cs.id, cs.commprofiletype, cs.cscommprofilesetid, cs.preferredhandleid " +
            "FROM cscommprofile cs " +
            "WHERE cs.cscommprofilesetid NOT IN (" + isDeletedCommProfileSetId + ")";
    
    /**
     * Selects every profile of any set that holds at least one profile whose asmcommprofile row
     * names the given survivability server, so whole sets are cached rather than only the matching
     * profiles.
     */
    public static final String getCsCommProfilesBySurvivableId =
            "SELECT outercs.id, outercs.commprofiletype, outercs.cscommprofilesetid, outercs.preferredhandleid " +
            "FROM cscommprofile outercs " +
            "WHERE outercs.cscommprofilesetid IN " +
            "(SELECT cs.cscommprofilesetid FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id " +
            "JOIN cscommprofileset set ON set.id = cs.cscommprofilesetid WHERE asm.survivability_server_id = ?) " +
            "AND outercs.cscommprofilesetid NOT IN (" + isDeletedCommProfileSetId + ")";

    /**
     * Keeps only profiles whose set belongs to a csuser with isdeleted false; the two queries
     * below each append one bound ID parameter.
     */
    public static final String getCsCommProfileBase =
            "SELECT cs.id, cs.commprofiletype, cs.cscommprofilesetid, cs.preferredhandleid " +
            "FROM cscommprofile cs, cscommprofileset set, csuser u " +
            "WHERE cs.cscommprofilesetid = set.id AND set.csuserid=u.id AND u.isdeleted=false";
    
    public static final String getCsCommProfile =
            getCsCommProfileBase + " AND cs.id = ?";
    
    public static final String getCsCommProfileBySetId =
            getCsCommProfileBase + " AND set.id = ?";
    
    /**
     * Starts at 1 until load rules arrive; any negative value switches every method to the fully
     * loaded mode, where a set missing from setIdMap is taken to have no live profiles.
     */
    private int capacity = 1;
    protected static final ResultSetMapper csCommProfileMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, CsCommProfile> profileMap = new HashMap<Long, CsCommProfile>();
            while (rs.next()) {
                long id = rs.getLong("id");
                // A duplicate ID keeps the last row. The set and handle IDs are read with
                // getObject so a SQL NULL stays null instead of becoming the 0 that getLong
                // returns.
                profileMap.put(id, new CsCommProfile(id, rs.getString("commprofiletype"), (Long) rs.getObject("cscommprofilesetid"), (Long) rs.getObject("preferredhandleid")));
            }
            return profileMap;
        }};
    
    /**
     * Drops from csCommProfileMap the profile IDs held by each evicted set entry, so every ID left
     * in setIdMap still resolves to a profile; the callers in this class already hold the write
     * lock when they call it.
     */
    public void setIdsDeleted(Set<FlexCache.EvictEntry<Long, Set<Long>>> deleted) {
        if (deleted.size() == 0) return;
        try {
            lock.acquireWriteLock();
            for (FlexCache.EvictEntry<Long, Set<Long>> entry : deleted) {
                for (Long profileId : entry.getValue()) csCommProfileMap.remove(profileId);
            }
        } finally {
            lock.releaseWriteLock();
        }
    }
    
    protected int getCapacity() {
        return capacity;
    }
    
    // This setter exists to facilitate Unit Testing
    protected void setCapacity(int capacity) {
        // Outside the jUnitEnvironment flag the capacity may only come from load rules.
        if (!AsmCommon.jUnitEnvironment) {
            throw new IllegalStateException("Attempt to directly set Load Rule!");
        }
        this.capacity = capacity;
    }
    
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);
        boolean reinit = false;
        // Picks the largest positive cachesize value, and any value of zero or below forces -1,
        // which no later value replaces. Example: values 50 and 200 give 200; values 50 and 0 give
        // -1 in either order. With no cachesize rule the result is 1. A non-numeric value makes
        // parseInt throw NumberFormatException.
        int bestCacheValue = 1;
        for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                for (String value : entry.getValue()) {
                    int cap = Integer.parseInt(value);
                    if (cap <=0) {
                        bestCacheValue = -1;
                        break;
                    } else if ((bestCacheValue != -1) && cap > bestCacheValue) {
                        bestCacheValue = cap;
                    }
                }
            } else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }
        if (bestCacheValue != capacity) {
            if (log.isFineEnabled()) log.fine("Setting FlexCache capacity to " + bestCacheValue);
            capacity = bestCacheValue;
            reinit = true;
        }
        // A changed capacity rebuilds an already initialized cache so the new mode and bound take
        // effect; before the first init there is nothing to rebuild.
        if (reinit && !uninitialized()) this.reinit();
    }
    
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return (AsmInstanceDAO) DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }

    protected UserCommunityDAO getUserCommunityDAO() {
        return (UserCommunityDAO) DMFactory.getInstance().getDataMgr(UserCommunityDAO.class);
    }
    
    @Override
    public void init() {
        if (log.isFineEnabled()) log.fine("Initializing " + this.getClass().getSimpleName());
        // Both maps are built in locals outside the lock and swapped in together only after a
        // successful load, so readers never see a half-built cache and a failed load leaves the
        // previous one in place.
        FlexCache<Long, Set<Long>> setIdMapTMP = new FlexCache<Long, Set<Long>>();
        Map<Long, CsCommProfile> csCommProfileMapTMP = new HashMap<Long, CsCommProfile>();
        try {
            HashMap<Long, Set<Long>> profileIdsBySetId = new HashMap<Long, Set<Long>>();
            if (getCapacity() >= 0) {
                Long myEntityId = getAsmInstanceDAO().getMySIPEntityId();
                // With a bounded cache and no SIP entity ID nothing is queried and the cache
                // starts empty.
                if (myEntityId != null) {
                    Object[] params = new Object[] {myEntityId};
                    csCommProfileMapTMP = (Map<Long, CsCommProfile>) dataSource.executeQuery(getCsCommProfilesBySurvivableId, params, csCommProfileMapper);
                }
            } else {
                Object[] params = new Object[]{};
                csCommProfileMapTMP = (Map<Long, CsCommProfile>) dataSource.executeQuery(getCsCommProfiles, params, csCommProfileMapper);
            }
            // Groups the loaded IDs by set; profiles 7 and 8 in set 3 give {3=[7, 8]}.
            for (CsCommProfile profile : csCommProfileMapTMP.values()) {
                Long setId = profile.getCsCommProfileSetId();
                if (!profileIdsBySetId.containsKey(setId)) profileIdsBySetId.put(setId, new HashSet<Long>());
                profileIdsBySetId.get(setId).add(profile.getId());
            }
            setIdMapTMP = new FlexCache<Long, Set<Long>>(getCapacity(), profileIdsBySetId, true);
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            // On failure the status becomes FAIL, an alarm is raised and the method returns before
            // the swap.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        } catch (Exception e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (okay()) try {
            lock.acquireWriteLock();
            csCommProfileMap = csCommProfileMapTMP;
            setIdMap = setIdMapTMP;
        } finally {
            lock.releaseWriteLock();
        }
    }
    
    /**
     * csuser events go to the parent handler. With capacity zero or more, the changed row is
     * re-read but only kept when its set is already cached; other sets are fetched on demand.
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        Long id = event.getKey();
        if ("csuser".equals(tableName)) {
            super.updateDAO(event);
            return;
        } 
        if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id));
        CsCommProfile newProfile = null;
        boolean lockHeld = false;
        try {
            // The row is re-read through the deleted-user filter before the lock is taken, so a
            // profile whose user is now deleted comes back null and is dropped just as a DELETE
            // would be.
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = new Object[] { id };
                Map<Long, CsCommProfile> map =
                    (Map<Long, CsCommProfile>) dataSource.executeQuery(getCsCommProfile, params, csCommProfileMapper);
                
                newProfile = map.get(id);
            }
            lock.acquireWriteLock();
            lockHeld = true;
            // The old entry is always removed first, which handles moves between sets: profile 7
            // moving from set 3 to set 5 leaves set 3, and set 3's entry goes too if that leaves
            // it empty.
            CsCommProfile oldProfile = csCommProfileMap.remove(id);
            if (oldProfile != null) {
                Long setId = oldProfile.getCsCommProfileSetId();
                setIdMap.get(setId).remove(id);
                if (setIdMap.get(setId).isEmpty()) setIdMap.remove(setId);
            }
            if (newProfile != null && (getCapacity() < 0 || setIdMap.containsKey(newProfile.getCsCommProfileSetId()))) {
                csCommProfileMap.put(id, newProfile);
                Long setId = newProfile.getCsCommProfileSetId();
                // In the negative-capacity mode a profile of a set not yet in setIdMap creates the
                // set entry; that insert can evict other sets, whose profiles are then purged.
                if (!setIdMap.containsKey(setId)) {
                    Set<FlexCache.EvictEntry<Long,Set<Long>>> evicted = setIdMap.putReportEviction(setId, new HashSet<Long>());
                    setIdsDeleted(evicted);
                }
                setIdMap.get(setId).add(newProfile.getId());
            }
        } catch (Exception e) {
            // The lock is released and lockHeld cleared first, so the lock is not held while
            // reinit runs and the finally block does not release it a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating "
                      +  this.getClass().getSimpleName() + " object; re-initializing", e);
            this.reinit();
            if (!this.okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }
        }
        if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id) + "update successful");
    }

    @Override
    public String getMainTable() {
        return "cscommprofile";
    }

    @Override
    protected Object getMainCollection() {
        return csCommProfileMap;
    }
    
    /**
     * Retrieve the set of CsCommProfiles with the given set ID.
     */
    public Set<CsCommProfile> getCsCommProfiles(Long setId) {
        Set<CsCommProfile> retVal = new HashSet<CsCommProfile>();
        // A null set ID yields an empty set without touching the cache or the database.
        if (setId == null) return retVal;
        
        // Attempt to retrieve the profiles' IDs
        Set<Long> profileIds = null;
        try {
            lock.acquireReadLock();
            if ((profileIds = setIdMap.get(setId)) != null) {
                for (Long id : profileIds) retVal.add(csCommProfileMap.get(id));
            }
        } finally {
            lock.releaseReadLock();
        }
        
        // if found in cache, return; else continue below.
        if (profileIds != null) return retVal;
        // In the fully loaded mode a miss means the set has no live profiles, so no query is made.
        if (getCapacity() < 0) return retVal;
        
        // Read CsCommProfiles from DB into cache
        Map<Long, CsCommProfile> mapProfiles = null;
        try {
            Object[] params = new Object[] {setId};
            Map<Long, CsCommProfile> tmpMap = 
                (Map<Long, CsCommProfile>) dataSource.executeQuery(getCsCommProfileBySetId, params, csCommProfileMapper);
            mapProfiles = tmpMap;
            profileIds = new HashSet<Long>();
            if (log.isFinerEnabled()) log.finer("Read object(s) into FlexCache: " + mapProfiles);
            for (CsCommProfile entry : mapProfiles.values()) {
                retVal.add(entry);
                profileIds.add(entry.getId());
            }
        } catch (Exception e) {
            // A failed query is only logged; profileIds stays null, nothing is cached and the
            // caller gets an empty set.
            log.error("Error reading CommProfiles into cache for commProfileSetID " + setId, e);
        }
        // record the profiles in the cache
        if ((profileIds != null) && (profileIds.size() > 0)) try {
            lock.acquireWriteLock();
            csCommProfileMap.putAll(mapProfiles);
            Set<FlexCache.EvictEntry<Long,Set<Long>>> evicted = setIdMap.putReportEviction(setId, profileIds);
            setIdsDeleted(evicted);
        } finally {
            lock.releaseWriteLock();
        }
        
        // return results
        return retVal;
    }

    /**
     * Retrieve the preferred handle ID of the profile with the given type in the given CsCommProfile set
     */
    @SMConsole(parameterNames = {"commProfileSetId", "commProfileType"}, description = "Get the Preferred Handle ID given the parameters.")
    public Long getPreferredHandleId(Long commProfileSetId, String commProfileType) {
        // Ensure profiles are in Memory, and return value.
        getCsCommProfiles(commProfileSetId);
        try {
            lock.acquireReadLock();
            // Read again under the lock because the set may have been evicted since the load
            // above, giving null as for an unknown set. When several profiles share the type, the
            // first in set iteration order wins.
            Set<Long> profileIds = setIdMap.get(commProfileSetId);
            if (null == profileIds)
                return null;
            for (Long id : profileIds) {
                CsCommProfile profile = csCommProfileMap.get(id);
                if (profile.getType().equals(commProfileType))
                    return profile.getPreferredHandleId();
            }
        } finally {
            lock.releaseReadLock();
        }
        return null;
    }
    
    @SMConsole(description = "Show all CsCommProfiles loaded into memory, which may or may not be all data in the database")
    public String getCsCommProfiles() {
        try {
            lock.acquireReadLock();
            // Produces text such as "setIdMap: {3=[7, 8]}" followed by a blank line and the
            // profile map in the same key=value form.
            StringBuilder gather = new StringBuilder("setIdMap: {");
            boolean first = true;
            for (Map.Entry<Long, Set<Long>> ids : setIdMap.entrySet()) {
                if (!first) gather.append(", ");
                gather.append(ids.getKey());
                gather.append("=");
                gather.append(ids.getValue());
                first = false;
            }
            gather.append("}");
            gather.append("\n\ncsCommProfileMap: {");
            first = true;
            for (Map.Entry<Long, CsCommProfile> profiles : csCommProfileMap.entrySet()) {
                if (!first) gather.append(", ");
                gather.append(profiles.getKey());
                gather.append("=");
                gather.append(profiles.getValue());
                first = false;
            }
            gather.append("}");
            return gather.toString();
        } finally {
            lock.releaseReadLock();
        }
    }
    /**
     * Prints each composed SQL string, including the per-user query that only exists once the
     * constructor has run.
     */
    public static void main(String[] args) {
        System.out.println("getCsCommProfiles=" + getCsCommProfiles);
        System.out.println("getCsCommProfilesBySurvivableId=" + getCsCommProfilesBySurvivableId);
        System.out.println("getCsCommProfile=" + getCsCommProfile);
        System.out.println("getCsCommProfileBySetId=" + getCsCommProfileBySetId);
        CsCommProfileDAO dao = new CsCommProfileDAO();
        System.out.println("getIdsByUserId=" + dao.getIdsByUserId);
    }
}
