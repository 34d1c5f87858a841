/*
 * Keeps an in-memory two-way index between users and their communication profile sets: set id to
 * user id, and user id to that user's set ids. The index is loaded from the database and kept
 * current by table change events. A load rule sets the cache capacity. A negative value loads
 * every non-deleted user's sets at init and never queries on a miss. Zero or more loads only sets
 * with a local dyn_asmcommprofile row and fills misses on demand in getUserId and getSetIds.
 * Readers take the inherited read lock and every change to either map is made under the write
 * lock, so the two maps stay in step; a failed event update falls back to a full reinit.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ConsumesLoadRules(key= CacheSize.class)
public class UserSetDAO extends DataAccessObject {
    
private final Logger log = AsmLogger.getLogger( UserSetDAO.class );

/**
 * Here be some configurable stuff.  This marks the size of the query fetch
 * used when (re)initializing the DAO.
 */
protected final int queryFetchSize = 10000;

    public UserSetDAO() {
        super(false);
    }

    /**
     * Starts at 1 and is normally set by setLoadRules. A negative value selects the full load in
     * init, turns off database lookups on cache misses and drops dyn_asmcommprofile from the
     * dependent tables.
     */
    private int capacity = 1;

    /**
     * Allowed only when the JUnit flag is set; anywhere else it throws IllegalStateException, so
     * at runtime capacity comes only from load rules.
     */
    protected void setCapacity(final int capacity) {
        if (! AsmCommon.jUnitEnvironment) throw new IllegalStateException("Attempt to directly set Load Rule!");
        this.capacity = capacity;
    }

    /**
     * Reverse index from set id to owning user id, rebuilt from userSetMap in init and changed
     * together with it everywhere else.
     */
    private Map< Long, Long > setUserMap = new HashMap< Long, Long >();
    /**
     * Maps a user id to that user's set ids, held in a FlexCache built with the current capacity;
     * when it evicts users, the callers remove those users' set ids from setUserMap.
     */
    private FlexCache< Long, Collection< Long > > userSetMap = new FlexCache< Long, Collection< Long > >();

    /**
     * Selects every set whose user is not matched by the deleted-user subquery; init uses it only
     * when capacity is negative.
     */
    public final static String getUserSets =
        "SELECT set.id AS setid, set.csuserid AS id " + 
            "FROM cscommprofileset set " + 
            "WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ")";

    public final static String getSingleUserSetsBase =
        "SELECT set.id AS setid, u.id " +
            "FROM cscommprofileset set " +
            "JOIN csuser u " +
            "ON set.csuserid=u.id ";

    /**
     * Base for the two single-id lookups below, which each append one AND clause with a bound id;
     * a deleted user yields no rows.
     */
    public final static String getNonDeletedSingleUserSetsBase =
        getSingleUserSetsBase + "WHERE u.isdeleted=false";

    public final static String getUserSetBySetId = getNonDeletedSingleUserSetsBase + " AND set.id = ?";

    public final static String getUserSetByUserId = getNonDeletedSingleUserSetsBase + " AND set.csuserid = ?";

    /**
     * The query init uses when capacity is zero or more: it joins down to dyn_asmcommprofile and
     * keeps only sets that have an is_local row.
     */
    public final static String getLocalUserSets =
        "SELECT set.id AS setid, set.csuserid AS id " +
        "FROM cscommprofileset set " +
        "JOIN cscommprofile cs ON set.id=cs.cscommprofilesetid " +
        "JOIN asmcommprofile asm ON cs.id=asm.id " +
        "JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id " +
        "WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ") AND dasm.is_local = true";

    /**
     * Groups rows by user id. For example, rows (setid 10, id 1), (11, 1) and (12, 2) give {1=[10,
     * 11], 2=[12]}; an empty result gives an empty map.
     */
    protected final static ResultSetMapper mapper = new ResultSetMapper() {
        public Object mapResults( ResultSet rs ) throws SQLException {
            Map< Long, Collection< Long > > map = new HashMap< Long, Collection< Long > >();

            while( rs.next() ) {
                long userId = rs.getLong( "id" );

                Collection< Long > collection = map.get( userId );

                if( collection == null ) {
                    collection = new ArrayList< Long >();

                    map.put( Long.valueOf( userId ), collection );
                }

                collection.add( rs.getLong( "setid" ) );
            }

            return map;
        }
    };

    protected int getCapacity() {
        return capacity;
    }

    /**
     * Takes the largest cachesize value across all load rules, but any value of zero or below
     * forces -1. For example, 500 and 2000 give 2000, 500 and 0 give -1, and no cachesize rule
     * leaves 1. Other keys are logged and ignored, and a value that is not an integer makes
     * parseInt throw.
     */
    @Override
    protected void setLoadRules(Collection< LoadRule > appLoadRules) {
        super.setLoadRules(appLoadRules);

        boolean reinit = false;
        int bestCacheValue = 1;

        for (Map.Entry< String, Set< String > > entry : loadRules.entrySet()) {
            if ("cachesize".equals(entry.getKey().toLowerCase())) {
                for (String value : entry.getValue()) {
                    int cap = Integer.parseInt(value);

                    if (cap <= 0) {
                        bestCacheValue = -1;
                        break;
                    }

                    if (bestCacheValue != -1 && cap > bestCacheValue) bestCacheValue = cap;
                }
            }
            else {
                log.warn("Unrecognized Load Rule detected; ignoring: " + entry.getKey());
            }
        }

        // A changed capacity reloads the maps only when uninitialized() reports false; before the
        // first init, the new value is just stored for it to use.
        if (bestCacheValue != capacity) {
            if (log.isFineEnabled()) log.fine("Setting FlexCache capacity to " + bestCacheValue);
            capacity = bestCacheValue;
            reinit = true;
        }

        if (reinit && ! uninitialized()) reinit();
    }

    @Override
    protected Object getMainCollection() { return userSetMap; }

    /**
     * Builds both maps in local variables and swaps them in together under the write lock, so a
     * reader never sees one new map beside an old one. On a DMException the status becomes FAIL,
     * an alarm is raised and the current maps are kept.
     */
    @Override
    public void init() {
        if (log.isFineEnabled()) log.fine("Initializing " + getClass().getSimpleName());

        Map< Long, Long > setUserMapTMP = new HashMap< Long, Long >();
        FlexCache< Long, Collection< Long > > userSetMapTMP;

        try {
            Object[] params = new Object[0];

// query only local records when the cache is bounded; load all users when capacity is negative
            HashMap< Long, Collection< Long > > queryResults = (HashMap< Long, Collection< Long > >)dataSource
                    .executeChunkedQuery( getCapacity() >= 0 ? getLocalUserSets : getUserSets, params, mapper, queryFetchSize );

            // The reverse map is filled from the FlexCache's entries rather than from
            // queryResults, so setUserMap holds sets only for users the cache kept.
            userSetMapTMP = new FlexCache< Long, Collection< Long > >( getCapacity(), queryResults, true );

            for( Map.Entry< Long, Collection< Long > > entry : userSetMapTMP.entrySet() ) {
                for( Long setId : entry.getValue() ) {
                    setUserMapTMP.put( setId, entry.getKey() );
                }
            }

            setStatus(DataMgr.Status.OKAY);
        }

        catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);

            GenericAlarmHandler.handleFailureEvent(this, e);
            
            return;
        }

        if (! okay()) return;

        try {
            lock.acquireWriteLock();

            setUserMap = setUserMapTMP;
            userSetMap = userSetMapTMP;
        }

        finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * dyn_asmcommprofile is listed only when capacity is zero or more, which matches the
     * local-only query init uses in that case.
     */
    @Override
    public List< String > getDependentTables() {
        ArrayList<String> list = new ArrayList< String >();

        list.add( "csuser" );
        list.add( "cscommprofileset" );
        
// don't include dyn_asmcommprofile if capacity is negative - we won't be using it
        if ( getCapacity() >= 0 )
            list.add( "dyn_asmcommprofile" );

        return list;
    }

    /**
     * For csuser the event key is a user id; for cscommprofileset it is a set id. Stale mappings
     * for that key are dropped and, only when capacity is zero or below, reloaded from the
     * database. With a positive capacity the entry is only dropped, and the next getUserId or
     * getSetIds call reloads it. Any exception triggers reinit.
     */
    @Override
    public void updateDAO( DAOTableEvent event ) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();

        if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id));

        Object[] params   = new Object[] { id };
        boolean lockHeld = false;

        try {

            if( "csuser".equals( tableName ) ) {
// this is user update, id is user id
                Map< Long, Collection< Long > > map = null;
// db query only if capacity is not positive - we won't use it otherwise
                if( getCapacity() <= 0 ) {
                    // The database query runs before the write lock is taken, so readers are not
                    // blocked during the call.
                    map = (Map<Long, Collection<Long>>) dataSource.executeQuery(getUserSetByUserId, params, mapper);
                }

                lock.acquireWriteLock();
                lockHeld = true;
// clear the stale data, not sure we need to remove and re-add setId mapping, 
// but that's much less work then looking for old values and replacing them
                Collection< Long > setIds = userSetMap.remove(Long.valueOf(id));

                if( setIds != null ) {
                    for( Long setId : setIds )
                        setUserMap.remove( setId );
                }
// may need to add entry back to userSet and tag setIds back to userId
                if( map != null ) {
                    // A deleted user gives an empty map, because the query requires
                    // isdeleted=false, so that user stays removed from both maps.
                    for( Map.Entry< Long, Collection< Long > > entry : map.entrySet() ) {
                        userSetMap.put( entry.getKey(), entry.getValue() );

                        for( Long setId : entry.getValue() ) {
                            setUserMap.put( setId, id );
                        }
                    }
                }
            } else if( "cscommprofileset".equals( tableName ) ) {
// this is profileset update, id is set id
                Map< Long, Collection< Long > > map = null;
// db query only if capacity is not positive
                if( getCapacity() <= 0 ) {
                    map = (Map<Long, Collection<Long>>) dataSource.executeQuery(getUserSetBySetId, params, mapper);
                }

                lock.acquireWriteLock();
                lockHeld = true;
// need to remove this profileset id from previously associated userId - might be null if user already gone
                Long userId = setUserMap.remove( Long.valueOf( id ) );
                if( userId != null ) {
// if not null, the userId will have setIds collection already associated with
                    userSetMap.get(userId).remove(id);

                    if( userSetMap.get( userId ).isEmpty() ) userSetMap.remove( userId );
                }
// may need to add entry back to userSet and tag setId back to userId
                if( map != null ) {
                    for( Map.Entry< Long, Collection< Long > > entry : map.entrySet() ) {
                        // The list is created when the user has no entry, and a set id already in
                        // it is not added again, so repeated events for one set do not duplicate
                        // it.
                        if( !userSetMap.containsKey( entry.getKey() ) ) {
                            userSetMap.put(entry.getKey(), new ArrayList<Long>());
                        }

                        for( Long setId : entry.getValue() ) {
                            setUserMap.put( setId, entry.getKey() );

                            if( !userSetMap.get( entry.getKey() ).contains(setId) )
                                userSetMap.get( entry.getKey() ).add(setId);
                        }
                    }
                }
            }
        }


        catch( Exception e ) {
            // The write lock is released and lockHeld cleared before reinit, because init takes
            // the write lock itself; clearing the flag stops the finally block from releasing it a
            // second time.
            if( lockHeld ) {
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName() + " object; re-initializing", e);
            
            reinit();

            if (! okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        }

        finally {
            if (lockHeld) lock.releaseWriteLock();
        }

        if (log.isFineEnabled()) log.fine( logTag(operation, tableName, id) + "update successful");
    }
/**
 * This is not replication update, this is runtime db query if the object needed and not in the cache.
 */
    public Long getUserId( Long setId ) {
        if( setId == null )
            return null;

        Long retval = null;

        // A hit is served under the read lock alone. A miss queries the database only when
        // capacity is zero or more; with a negative capacity the full load is taken as complete
        // and null is returned.
        lock.acquireReadLock();

        try {
            retval = setUserMap.get( setId );
        }

        finally {
            lock.releaseReadLock();
        }

        if( retval == null  && getCapacity() >= 0 ) {
            Map< Long, Collection< Long > > map = null;

            try {
                map = ( Map )dataSource.executeQuery(getUserSetBySetId, new Object[] { setId }, mapper );
            }

            catch( DMException e ) {
                log.error( "Error reading Database for " + setId, e );
            }

            // A database error or a set with no non-deleted user returns null and leaves both maps
            // untouched.
            if( ( map == null ) || map.isEmpty() )
                return retval;

            try {
                lock.acquireWriteLock();

                // An eviction report exists only when a new user key was inserted. It lists the
                // users the FlexCache pushed out, and their set ids are removed from setUserMap so
                // no set points at a user the cache no longer holds.
                Set< FlexCache.EvictEntry< Long, Collection< Long > > > evictedEntries = null;

                for( Map.Entry< Long, Collection< Long > > entry : map.entrySet() ) {
// need to put this data into caches
                    if( !userSetMap.containsKey( entry.getKey() ) ) {
                        evictedEntries = userSetMap.putReportEviction(entry.getKey(), new ArrayList<Long>());
                    }

                    setUserMap.put(setId, entry.getKey());
                    userSetMap.get(entry.getKey()).add(setId);
                }
// we obtained user Id and set Id here, and added (set Id, user Id) to the cache quietly
// eviction report has been made above, let's clean up the cache 
                if( evictedEntries != null ) {

                    for( FlexCache.EvictEntry< Long, Collection< Long > > entry : evictedEntries ) {
                        for( Long evictedSetId : entry.getValue() )
                            setUserMap.remove( evictedSetId );
                    }
                }
                // Read back from setUserMap, so the result is whatever is now stored for this set.
                retval = setUserMap.get( setId );
            }

            finally {
                lock.releaseWriteLock();
            }

            return retval;
        }

        return retval;
    }

/**
 * This is not replication update, this is runtime db query if the object needed and not in the cache.
 */
    public Collection<Long> getSetIds( Long userId) {
        if( userId == null )
            return null;

        Collection< Long > retval = null;

        // Follows the same pattern as getUserId but is keyed by user id; on a hit, the cached
        // collection itself is returned.
        lock.acquireReadLock();

        try {
            retval = userSetMap.get( userId );
        }

        finally {
            lock.releaseReadLock();
        }

        if( retval == null && getCapacity() >= 0 ) {
            Map< Long, Collection< Long > > map = null;

            try {
                map = ( Map )dataSource.executeQuery( getUserSetByUserId, new Object[] { userId }, mapper );
            }

            catch( DMException e ) {
                log.error( "Error reading Database for " + userId, e );
            }

            if( ( map == null ) || map.isEmpty() )
                return retval;

            try {
                lock.acquireWriteLock();

                // The query binds a single user id, so the map has at most one key, and its one
                // value holds all that user's set ids.
                Collection< Long > setIds = map.values().iterator().next();

                for( Long setId : setIds ) {
                    setUserMap.put( setId, userId );
                }

                // Unlike getUserId, the collection is put without a containsKey check. The same
                // collection object is stored in the cache and returned to the caller.
                Set< FlexCache.EvictEntry< Long, Collection< Long > > > evictedEntries = userSetMap.putReportEviction(userId, setIds);

                for( FlexCache.EvictEntry< Long, Collection< Long > > entry : evictedEntries ) {
                    for( Long setId : entry.getValue() )
                        setUserMap.remove( setId );
                }

                return setIds;
            }

            finally {
                lock.releaseWriteLock();
            }    
        }

        return retval;
    }

    /**
     * Returns an unmodifiable copy taken under the read lock; later changes are not reflected.
     */
    @SMConsole( description = "Print a map of CommProfileSet IDs to User IDs." )
    public Map< Long, Long > getSetUserMappings() {
        lock.acquireReadLock();

        try {
            return Collections.unmodifiableMap( new HashMap< Long, Long >( setUserMap ) );
        }

        finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Prints the composed SQL strings to standard output and does not touch any DAO state.
     */
    public static void main(String[] args) {
        System.out.println("getUserSets=" + getUserSets);
        System.out.println("getUserSetBySetId=" + getUserSetBySetId);
        System.out.println("getUserSetByUserId=" + getUserSetByUserId);
        System.out.println("getLocalUserSets=" + getLocalUserSets);
        System.out.println("getNonDeletedSingleUserSetsBase=" + getNonDeletedSingleUserSetsBase);
    }

}
