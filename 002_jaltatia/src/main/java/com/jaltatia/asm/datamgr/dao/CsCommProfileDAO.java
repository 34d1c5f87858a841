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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@ConsumesLoadRules(key = CacheSize.class)
public class CsCommProfileDAO extends IsDeletedHandler {

    private final Logger                             log                                              = AsmLogger
                                                                                                              .getLogger(CsCommProfileDAO.class);

    public CsCommProfileDAO() {
        super(false);
        // Returns each profile id together with its user's isdeleted flag, for one user id.
        getIdsByUserId = 
        	   "SELECT cs.id, u.isdeleted FROM cscommprofile cs, csuser u, cscommprofileset set " +
	           "WHERE cs.cscommprofilesetid=set.id AND set.csuserid=u.id " +
	           "AND u.id = ?";
    }

    protected Map<Long,CsCommProfile>                csCommProfileMap                                              = new ConcurrentHashMap<Long, CsCommProfile>();

    protected FlexCache<Long, Set<Long>> setIdMap = new FlexCache<Long, Set<Long>>();      // K=setId, V = set(commProfileIDs)

    public static final String getCsCommProfiles =
            "SELECT cs.id, cs.commprofiletype, cs.cscommprofilesetid, cs.preferredhandleid " +
            "FROM cscommprofile cs " + "WHERE cs.cscommprofilesetid NOT IN (" + isDeletedCommProfileSetId + ")";

    /**
     * Selects every profile of each set that has at least one local profile, so whole sets are
     * cached together.
     */
    public static final String getLocalCsCommProfiles =
            "SELECT outercs.id, outercs.commprofiletype, outercs.cscommprofilesetid, outercs.preferredhandleid " +
            "FROM cscommprofile outercs " + 
            "WHERE outercs.cscommprofilesetid IN " + 
            "(SELECT cs.cscommprofilesetid " + 
            "FROM cscommprofile cs JOIN asmcommprofile asm ON cs.id=asm.id JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id " +
            "JOIN cscommprofileset set ON set.id = cs.cscommprofilesetid " +
            "WHERE dasm.is_local = true) " +
            "AND outercs.cscommprofilesetid NOT IN (" + isDeletedCommProfileSetId + ")";


    /**
     * Profiles of soft-deleted users are excluded.
     */
    public static final String getCsCommProfileBase =
        "SELECT cs.id, cs.commprofiletype, cs.cscommprofilesetid, cs.preferredhandleid " +
        "FROM cscommprofile cs, cscommprofileset set, csuser u " +
        "WHERE cs.cscommprofilesetid = set.id AND set.csuserid=u.id AND u.isdeleted=false";

    public static final String getCsCommProfile =
        getCsCommProfileBase + " AND cs.id = ?";
    
    public static final String getCsCommProfileBySetId =
        getCsCommProfileBase + " AND set.id = ?";

    private int                                               capacity                                         = 1;

    /** Used to transform a ResultSet into a data object */
    protected static final ResultSetMapper csCommProfileMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long,CsCommProfile> profileMap = new ConcurrentHashMap<Long,CsCommProfile>();
            while (rs.next()) {
               long id = rs.getLong("id");
               // getObject keeps a SQL NULL set id or handle id as null instead of turning it into
               // 0.
               profileMap.put(id,new CsCommProfile(id,
                    rs.getString("commprofiletype"),
                    (Long) rs.getObject("cscommprofilesetid"),
                    (Long) rs.getObject("preferredhandleid")));
            }
            return profileMap;
        }
    };

    /**
     * Search for all commProfileIds related to setIds and delete them
     *
     * @param idsEvicted Set<EvictEntry<Long,Set<Long>>>
     */
    public void setIdsDeleted(Set<FlexCache.EvictEntry<Long,Set<Long>>> idsEvicted ) {
        // if no evictIds, then nothing to do
        if ( idsEvicted.size() == 0) {
            return;
        }

        try {
            lock.acquireWriteLock();
            for (FlexCache.EvictEntry<Long,Set<Long>> evictEntry : idsEvicted) {
                for (Long evictedIds : evictEntry.getValue()) {
                    csCommProfileMap.remove(evictedIds);
                }
            }
        }
        finally {
            lock.releaseWriteLock();
        }
    }

    protected int getCapacity() {
        return capacity;
    }

    /**
     * Capacity normally comes only from load rules. Setting it directly is allowed only under
     * JUnit.
     */
    protected void setCapacity(int capacity) {
        if (! AsmCommon.jUnitEnvironment)
           throw new IllegalStateException("Attempt to directly set Load Rule!");
        this.capacity = capacity;
    }


    /**
     * Sets the load rules for this object based on the application load rules. If there are multiple values for a single
     * Load Rule key, the appropriate rule for this application is chosen. In some cases, this may require a need to
     * "merge" rules appropriately.
     * <p>
     * In this case:
     * <ul>
     * <li>capacity: This is an attempt to maintain compatibility with old method of enabling/disabling this cache. We
     * would prefer to have this value set to an even sane value to positive infinity. Instead, if any rule has a
     * capacity of zero or less, we will treat this as disabled, and if not, they we will set the capacity to the largest
     * seen so far.</li>
     * </ul>
     *
     * @param appLoadRules
     *            Collection<LoadRule>
     */
    @Override
    protected void setLoadRules(Collection<LoadRule> appLoadRules) {
        super.setLoadRules(appLoadRules);
        boolean reinit = false;

        // With no cachesize rule this stays 1, which matches the initial capacity, so nothing is
        // reinitialised.
        int bestCacheValue = 1; // current default value

        for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                for (String value : entry.getValue()) {
                    // A value that is not a number throws NumberFormatException. Example: values
                    // {"5","20"} give 20, while {"5","0","20"} give -1, meaning load everything.
                    // Once -1 is set, later values cannot raise it.
                    int cap = Integer.parseInt(value);
                    // special case: if any rule specifies register all, we
                    // will not accept any other stray load rules.
                    if (cap <= 0) {
                        bestCacheValue = -1;
                        break;
                    }
                    // no need to check it we've set our value to register all... impossible to exceed that value.
                    if (bestCacheValue != -1) {
                        if (cap > bestCacheValue) bestCacheValue = cap;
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

        // Reload only if the data has already been loaded once. Before that, init() picks up the
        // new capacity anyway.
        if (reinit && ! uninitialized()) reinit();

    }

    protected AsmInstanceDAO getAsmInstanceDAO() {
    	return DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }

    protected UserCommunityDAO getUserCommunityDAO() {
        return DMFactory.getInstance().getDataMgr(UserCommunityDAO.class);
    }

    @Override
    public void init() {
        if (log.isFineEnabled()) log.fine("Initializing " + this.getClass().getSimpleName());

        FlexCache<Long, Set<Long>> setIdMapTMP = new FlexCache<Long, Set<Long>>();

        Object[] params = {};
        Map<Long,CsCommProfile> csCommProfileMapTMP = null;
        try {
            HashMap<Long, Set<Long>> profileIdsBySetId  = new HashMap<Long, Set<Long>>();
            // A partial cache starts with only the sets that own at least one local profile. A
            // full load (capacity below zero) reads every set that is not deleted.
            if (getCapacity() >= 0)
                csCommProfileMapTMP = (Map<Long,CsCommProfile>) dataSource.executeQuery(getLocalCsCommProfiles, params, csCommProfileMapper);
            else
                csCommProfileMapTMP = (Map<Long,CsCommProfile>) dataSource.executeQuery(getCsCommProfiles, params, csCommProfileMapper);

            for ( CsCommProfile profile : csCommProfileMapTMP.values()) {
                Long setId = profile.getCsCommProfileSetId();
                // Add entry to the set if necessary
                if ( !profileIdsBySetId.containsKey(setId)) {
                    profileIdsBySetId.put(setId, new HashSet<Long>());
                }
                profileIdsBySetId.get(setId).add(profile.getId());
            }

            setIdMapTMP = new FlexCache<Long, Set<Long>>(getCapacity(), profileIdsBySetId, true);

            setStatus(DataMgr.Status.OKAY);

        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        catch (Exception e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // OKAY? replace the old data structures with the updated ones
        if (okay()) {
            try {
                lock.acquireWriteLock();
                csCommProfileMap = csCommProfileMapTMP;
                setIdMap = setIdMapTMP;
            }
            finally {
                lock.releaseWriteLock();
            }
        }

    }

    @Override
    public void updateDAO(DAOTableEvent event) {

        final DAOReplicationEvent.OperationType operation = event.getOperation();
        final String tableName = event.getTableName();
        final Long id = event.getKey();

        // because of soft deletes, the `csuser` table defies our normal assumptions for how we process
        // table update events.  If an event is received for the `csuser` table, it suffices to simply call
        // updateDAO() in the superclass... that's where we'll take the proper steps to handle this.
        if ("csuser".equals(tableName)) {
        	super.updateDAO(event);
        	return;
        }
        
        if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id) );

        CsCommProfile newProfile = null;
        boolean lockHeld = false;
        try {

            if (getMainTable().equals(tableName)) {

                // Any event other than DELETE re-reads the changed row. With a partial cache the
                // new profile is added only if its set is already cached; otherwise the set is read
                // lazily by getCsCommProfiles(Long). On DELETE, newProfile stays null, so the entry
                // is only dropped here. The query runs before
                // the write lock is taken, so the database read never holds the lock.
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    Object[] params = new Object[] { id };
                    Map<Long,CsCommProfile> map = (Map<Long,CsCommProfile>) dataSource.executeQuery(getCsCommProfile, params, csCommProfileMapper);
                    newProfile = map.get(id);
                }

                lock.acquireWriteLock();
                lockHeld = true;

                // Find old profile by id
                CsCommProfile oldProfile =  csCommProfileMap.remove(id);

                // If there is an old one, remove it from the setId map
                if ( oldProfile != null) {
                    Long setId = oldProfile.getCsCommProfileSetId();
                    // Safe only while every profile in csCommProfileMap has its set id in
                    // setIdMap. setIdsDeleted() keeps that true by dropping the profiles of any
                    // evicted set.
                    setIdMap.get(setId).remove(id);
                    // Remove the key if entry now empty
                    if ( setIdMap.get(setId).isEmpty()) {
                        setIdMap.remove(setId);
                    }
                }

                // If there is a new profile, add it to the map
                if ( newProfile != null && (getCapacity() < 0 || setIdMap.containsKey(newProfile.getCsCommProfileSetId())) ) {
                    csCommProfileMap.put(id, newProfile);

                    Long setId = newProfile.getCsCommProfileSetId();

                    if (!setIdMap.containsKey(setId)) {
                        // Adding a set can evict other sets from the FlexCache. Their profiles
                        // must also leave csCommProfileMap, or the invariant used above breaks.
                        Set<FlexCache.EvictEntry<Long, Set<Long>>> evicted = setIdMap.putReportEviction(setId,
                                new HashSet<Long>());
                        setIdsDeleted(evicted);
                    }
                    setIdMap.get(setId).add(newProfile.getId());

                }

            }

        }
        catch (Exception e) {
            // Release the write lock before reinit() and clear lockHeld, so the finally block does
            // not release it a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id)
                            + "Error updating " + this.getClass().getSimpleName() + " object; re-initializing", e);
            reinit();

            if (! okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }

        }
        finally {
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

    @Override
    public List<String> getDependentTables() {
        List<String> list = super.getDependentTables();
        // Partial loading depends on dyn_asmcommprofile.is_local, so changes to that table must
        // also be watched.
        if (getCapacity() >= 0)
            list.add("dyn_asmcommprofile");
        return list;
    }

    public CsCommProfile getCsCommProfile (Long commProfileId) {
        try {
            lock.acquireReadLock();
            return csCommProfileMap.get(commProfileId);
        }
        finally {
            lock.releaseReadLock();
        }
    }

    public Set<CsCommProfile> getCsCommProfiles(Long setId) {

        Set<CsCommProfile> retVal = new HashSet<CsCommProfile>();
        if (setId == null) return retVal;

        Set<Long> profileIds = null;

        // short cut read lock out of necessity
        try {
            lock.acquireReadLock();

            profileIds = setIdMap.get(setId);


            if ( profileIds != null ) {
                for (Long id : profileIds) {
                    retVal.add(csCommProfileMap.get(id));
                }
            }

        }
        finally {
            lock.releaseReadLock();
        }

        // A hit returns the cached profiles. A miss on a full-load cache means the set does not
        // exist, so no query is made.
        if (profileIds != null)
            return retVal;
        else {
            if (getCapacity() < 0) {
                // full load; if it's not there it never will be.
                return retVal;
            }
        }


        Map<Long,CsCommProfile> mapProfiles = null;

        // The database is read without holding any lock. The result is stored afterwards under the
        // write lock.
        try {
            Object[] params = new Object[] { setId };
            mapProfiles = (Map<Long,CsCommProfile>) dataSource.executeQuery(getCsCommProfileBySetId, params, csCommProfileMapper);

            profileIds = new HashSet<Long>();
            if (log.isFinerEnabled())
               log.finer("Read object(s) into FlexCache: " + mapProfiles);

            for (CsCommProfile entry : mapProfiles.values()) {
                retVal.add(entry);
                profileIds.add(entry.getId());
            }

        }
        catch(Exception e) {
            log.error("Error reading CommProfiles into cache for commProfileSetID " + setId, e);
        }

        // Only a non-empty result is cached, so an unknown or empty set is queried again on every
        // call. If the query fails, nothing is stored.
        if (profileIds != null && profileIds.size() > 0) {
            try {
                lock.acquireWriteLock();

                csCommProfileMap.putAll(mapProfiles);
                Set<FlexCache.EvictEntry<Long,Set<Long>>> evicted = setIdMap.putReportEviction(setId,profileIds);
                setIdsDeleted(evicted);
            }
            finally {
                lock.releaseWriteLock();
            }
        }

        // at end of the day return the retVal object constructed above.
        return retVal;
    }

    /**
     * Returns Preferred Handle Id given parameters.
     *
     * @param commProfileSetId Long
     * @param commProfileType String
     * @return Long Preferred Handle Id
     */
    @SMConsole(parameterNames = {"commProfileSetId","commProfileType"},
                description = "Get the Preferred Handle ID given the parameters.")
    public Long getPreferredHandleId(Long commProfileSetId, String commProfileType) {
        // get the comm profiles to ensure data is read into cache if missing
        getCsCommProfiles(commProfileSetId);

        try {
            lock.acquireReadLock();

            Set<Long> profileIds = setIdMap.get(commProfileSetId);

            Long id;
            CsCommProfile profile;

            if ( profileIds != null ) {
                for (Iterator i = profileIds.iterator(); i.hasNext();) {
                    id = (Long) i.next();
                    profile = csCommProfileMap.get(id);
                    if (profile.getType().equals(commProfileType)) {
                        return profile.getPreferredHandleId();
                    }
                }
            }
        }
        finally {
            lock.releaseReadLock();
        }

        // nothing found, so return null
        return null;
    }


    /**
     * This is a read-only view of the current map, not a copy. After init() replaces the field, a
     * view taken earlier still shows the old map.
     */
    public Map<Long, CsCommProfile> getCsCommProfileMap() {
        return Collections.unmodifiableMap(csCommProfileMap);
    }

    /**
     * Holds the read lock for the whole dump, so it shows one consistent state of both maps.
     */
    @SMConsole(description = "Show all CsCommProfiles loaded into memory, which may or may not be all data in the database")
    public String getCsCommProfiles(){
        try {
            lock.acquireReadLock();
            StringBuilder gather = new StringBuilder("setIdMap: {");
            boolean first = true;
            for (Map.Entry<Long,Set<Long>> ids : setIdMap.entrySet()) {
                if (!first) gather.append(", ");
                gather.append(ids.getKey());
                gather.append("=");
                gather.append(ids.getValue());
                first = false;
            }
            gather.append("}");
            gather.append("\n\ncsCommProfileMap: {");
            first = true;
            for (Map.Entry<Long,CsCommProfile> profiles : csCommProfileMap.entrySet()) {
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
     * Prints the generated SQL statements.
     */
    public static void main(String[] args) {
        System.out.println("getCsCommProfiles=" + getCsCommProfiles);
        System.out.println("getLocalCsCommProfiles=" + getLocalCsCommProfiles);
        System.out.println("getCsCommProfile=" + getCsCommProfileBase + " AND cs.id = ?");
        System.out.println("getCsCommProfileBySetId=" + getCsCommProfileBase + " AND set.id = ?");
        CsCommProfileDAO dao = new CsCommProfileDAO();
        System.out.println("getIdsByUserId=" + dao.getIdsByUserId);
    }

}
