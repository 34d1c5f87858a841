/*
 * Keeps an in-memory index of which SIP-backed objects are hosted locally, keyed by AsmCommProfile
 * ID, and keeps it current from the database. init loads the whole index with a query that the
 * subclass supplies, then swaps it in under the write lock. updateDAO patches the index from
 * csuser, dyn_asmcommprofile and main-table replication events. objectChanged reinitializes when
 * this node's AsmInstance or a populated user community assignment changes. Subclasses supply the
 * SQL and construct the objects that listeners are told have become local or stopped being local.
 * Readers take the read lock and writers take the write lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.OldNewDataDiffs;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;
import com.jaltatia.asm.datamgr.objectapi.UserCommunityAssign;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class helps to keep track of objects that are local based on what we've seen from
 * SIP devices.
 * 
 */
public abstract class LocalSipObjectDAO extends DataAccessObject {

    private final Logger log = AsmLogger.getLogger(LocalSipObjectDAO.class);

    /**
     * Map of AsmCommProfiles whose LocalSipObject is hosted locally to the LocalSipObject ID.
     */
    protected Map<Long, Long> mainCollection = new HashMap<Long, Long>();

    /**
     * Map of local LocalSipObject IDs to Collections of their AsmCommProfiles.
     */
    protected Map<Long, Set<Long>> reverseCollection = new HashMap<Long, Set<Long>>();

    /**
     * Counts the AsmCommProfiles in one user community; objectChanged uses the count to decide
     * whether a UserCommunityAssign change needs a reinit.
     */
    protected static final String getCommunityCount = "SELECT count(*) FROM asmcommprofile WHERE usercommunity_id = ?";

    /**
     * @return The LocalObject for the given ID.
     */
    protected abstract LocalObject construct(long id);

    /**
     * Builds a map from the asmid column to the id column, one entry per row; if two rows share an
     * asmid, the later row wins. This gives AsmCommProfile ID to local object ID, the same shape
     * as mainCollection.
     */
    protected static final ResultSetMapper localMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, Long> map = new HashMap<Long, Long>();
            while (rs.next()) {
                map.put(rs.getLong("asmid"), rs.getLong("id"));
            }
            return map;
        }
    };

    /**
     * One row of the deleted-by-user query: the local object ID, one of its AsmCommProfile IDs,
     * and the object's deleted flag.
     */
    protected static class DeletedState {
        public final long id;
        public final long asmId;
        public final boolean isDeleted;

        public DeletedState(long id, long asmId, boolean isDeleted) {
            this.id = id;
            this.asmId = asmId;
            this.isDeleted = isDeleted;
        }

        @Override
        public String toString() {
            return "DeletedState[" + "id=" + id + ", asmId=" + asmId + ", isDeleted=" + isDeleted
                    + "]";
        }
    }

    /**
     * Collects every row as a DeletedState, in result order, for the csuser update path of
     * updateDAO.
     */
    protected final ResultSetMapper deletedMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Collection<DeletedState> collection = new ArrayList<DeletedState>();
            while (rs.next()) {
                collection.add(new DeletedState(rs.getLong("id"), rs.getLong("asmid"), rs
                        .getBoolean("isdeleted")));
            }
            return collection;
        }
    };

    /**
     * Returns the first column of the first row as an Integer, or null when the query returns no
     * rows.
     */
    protected static final ResultSetMapper communityMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            if (rs.next()) {
                return rs.getInt(1);
            }
            return null;
        }
    };

    /**
     * Parameters for getLocalIDsQuery, which takes none.
     */
    protected Object[] getAllParams() {
        return new Object[0];
    }

    /**
     * Binds the single placeholder of the per-ID queries to the given ID.
     */
    protected Object[] getSingleParams(final Long id) {
        return new Object[] { id };
    }

    protected AsmInstanceDAO getAsmInstanceDAO() {
        return getDataMgr(AsmInstanceDAO.class);
    }

    protected UserCommunityDAO getUserCommunityDAO() {
        return getDataMgr(UserCommunityDAO.class);
    }

    protected abstract String getLocalIDsQuery();

    protected abstract String isLocalQuery();
    
    protected abstract String getDeletedByUserIdQuery();

    public LocalSipObjectDAO() {
        super(true);
    }

    @Override
    protected Object getMainCollection() {
        return mainCollection;
    }

    /**
     * Rebuilds both indexes from scratch. The local-IDs query gives the forward map, and the
     * reverse map is built by grouping its keys by value: for example, {10->1, 11->1, 12->2} gives
     * {1->{10,11}, 2->{12}}. On a DMException the status becomes FAIL, an alarm is raised, and the
     * existing indexes stay in place.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void init() {
        if (log.isFineEnabled())
            log.fine("Initializing " + getClass().getSimpleName());

        /** Ensure that asmInstanceDAO and UserCommunityDAO are initialized */
        getAsmInstanceDAO();
        // Do not initialize UserCommunityDAO on branch
        if (!DMUtilities.isBranch()) {
            getUserCommunityDAO();
        }
        
        /** Use temp collections so no locks are needed */
        Map<Long, Set<Long>> reverseCollectionTMP = new HashMap<Long, Set<Long>>();
        Map<Long, Long> mainCollectionTMP;
        try {
            // The query runs without any lock held, so readers keep seeing the previous maps until
            // the swap below.
            mainCollectionTMP = (Map<Long, Long>) dataSource.executeQuery(getLocalIDsQuery(),
                    getAllParams(), localMapper);
            for (Map.Entry<Long, Long> entry : mainCollectionTMP.entrySet()) {
                Long cpId = entry.getKey();
                Long id = entry.getValue();
                Set<Long> cpIds = reverseCollectionTMP.get(id);
                if (cpIds == null) {
                    cpIds = new HashSet<Long>();
                    reverseCollectionTMP.put(id, cpIds);
                }
                cpIds.add(cpId);
            }
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        // Switch out the collections under the write lock
        if (okay()) {
            try {
                // Both references are replaced under one write lock, so a reader never sees a new
                // forward map paired with an old reverse map.
                lock.acquireWriteLock();
                mainCollection = mainCollectionTMP;
                reverseCollection = reverseCollectionTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }

    /**
     * Compares two forward maps by their values only, that is, by the set of local object IDs.
     * Example: old {10->1, 11->1, 12->2} and new {10->1, 13->3} give value sets {1,2} and {1,3},
     * so the result is (object 2, null) for the removal and (null, object 3) for the addition.
     * Moving profiles between objects that stay local yields no diffs.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected List<OldNewDataDiffs> compareOldNewData(Object oldData, Object newData) {
        List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
        Set<Long> oldCollection = new HashSet<Long>(((Map<?, Long>) oldData).values());
        Set<Long> newCollection = new HashSet<Long>(((Map<?, Long>) newData).values());

        for (Long id : oldCollection) {
            if (!newCollection.contains(id)) {
                diffList.add(new OldNewDataDiffs(construct(id), null));
            }
        }
        for (Long id : newCollection) {
            if (!oldCollection.contains(id)) {
                diffList.add(new OldNewDataDiffs(null, construct(id)));
            }
        }
        return diffList;
    }

    /**
     * Names the table whose events updateDAO passes to updateMainTable; getDependentTables also
     * adds it to the dependency list.
     */
    protected abstract String getMainTable();

    /**
     * The main table is appended only when it is not already listed, so a subclass whose main
     * table is csuser gets no duplicate entry.
     */
    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("dyn_asmcommprofile");
        list.add("csuser");
        list.add("cshandle");
        list.add("cscommprofile");
        list.add("cscommprofileset");
        list.add("pscommprofile");
        list.add("cmcommprofile");
        list.add("zr_commprofile");
        if (!(list.contains(getMainTable()))) {
            list.add(getMainTable());
        }
        return list;
    }

    /**
     * Hook for main-table events, called with the write lock held. It may append to oldObjects and
     * newObjects in pairs, which updateDAO later sends to listeners. The base version does
     * nothing.
     */
    protected void updateMainTable(DAOReplicationEvent.OperationType operation, long id,
            List<Object> oldObjects, List<Object> newObjects) throws DMException {
    }

    /**
     * Reconstruct the lists of DAO if a modification is received
     * 
     * csuser updates add or remove the user's AsmCommProfiles depending on the deleted state,
     * dyn_asmcommprofile changes add or remove the AsmCommProfile depending on whether it is
     * local, and main table changes are passed to updateMainTable. Other tables are ignored.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id));
        // Records whether this call holds the write lock, so that exactly one of the catch or
        // finally blocks releases it.
        boolean  isWriteLockHeld = false;
        // Parallel lists: each index pairs an old object with a new one, with null on the missing
        // side, as updateListeners receives them.
        List<Object> oldObjects = new ArrayList<Object>();
        List<Object> newObjects = new ArrayList<Object>();
        try {
            if ("csuser".equals(tableName)) {
                // Only updates of csuser rows are handled; inserts and deletes of users fall
                // through without any change.
                if(operation == DAOReplicationEvent.OperationType.UPDATE){
                    // The query runs before the write lock is taken, so the lock is held only
                    // while the maps change.
                    Collection<DeletedState> collection = (Collection<DeletedState>)dataSource.executeQuery(getDeletedByUserIdQuery(), getSingleParams(id), deletedMapper);
                    if(!collection.isEmpty()){
                         if (log.isFinestEnabled())
                              log.finest(logTag(operation, tableName, id) + "User Deleted state update: " + collection);
                         // The deleted flag is read from the first row and applied to every row in
                         // the collection.
                         boolean deleted = collection.iterator().next().isDeleted;
                         lock.acquireWriteLock();
                         isWriteLockHeld = true;
                         if(deleted){
                             // Just remove mapping from these user's AsmCommProfiles to their LocalSipObject ID.
                             for(DeletedState state : collection){
                                 // Each profile is detached from its object. The object is
                                 // reported as no longer local only when its last profile is
                                 // removed: an object with profiles {10,11} is reported after the
                                 // row for 11, not after the row for 10.
                                 Long oldId = mainCollection.remove(state.asmId);
                                 Set<Long> cpIds = reverseCollection.get(oldId);
                                 boolean removed = false;
                                 if(cpIds != null) {
                                     cpIds.remove(state.asmId);
                                     if(cpIds.size() == 0) {
                                         reverseCollection.remove(oldId);
                                         removed = true;
                                     }
                                 }
                                 // A null oldId means the profile was not in the index, so there
                                 // is nothing to report.
                                 if(oldId != null && removed) {
                                     oldObjects.add(construct(oldId));
                                     newObjects.add(null);
                                 }
                             }
                         }
                         else{
                             // Add any missing entries for user.
                             for(DeletedState state : collection){
                                 //If it is already there in the collection, just ignore.
                                 if(!mainCollection.containsKey(state.asmId)){
                                     // A listener event is produced only when an object gets its
                                     // first profile; profiles added to an object that is already
                                     // local change the maps silently.
                                     Set<Long> cpIds = reverseCollection.get(state.id);
                                     if(cpIds == null){
                                         cpIds = new HashSet<Long>();
                                         reverseCollection.put(state.id,cpIds);
                                         // Listeners are told about the newly local object.
                                         oldObjects.add(null);
                                         newObjects.add(construct(state.id));
                                     }
                                     mainCollection.put(state.asmId, state.id);
                                     cpIds.add(state.asmId);  
                                }
                             }
                         }
                    }
                }
            }
            else if ("dyn_asmcommprofile".equals(tableName)) {
                // A DELETE leaves map null, so the profile is treated as not local and is removed
                // below without a query.
                Map<Long, Long> map = null;
                if(operation != DAOReplicationEvent.OperationType.DELETE){
                    // The profile counts as local only if the map returned by this per-profile
                    // query has the profile's ID as a key.
                    map = (Map<Long, Long>) dataSource.executeQuery(isLocalQuery(), getSingleParams(id), localMapper);
                }
                lock.acquireWriteLock();
                isWriteLockHeld = true;
                if(map != null && map.containsKey(id)){
                    // AsmCommProfile is hosted on this AsmInstance. Add entry if not already there.
                    if(!mainCollection.containsKey(id)){
                        Long localId = map.get(id);
                        Set<Long> cpIds = reverseCollection.get(localId);
                        if(cpIds == null){
                            cpIds = new HashSet<Long>();
                            reverseCollection.put(localId,cpIds);
                            oldObjects.add(null);
                            newObjects.add(construct(localId));
                        }
                        mainCollection.put(id,localId);
                        cpIds.add(id);
                    }
                }
                else{
                    //AsmCommProfile is not hosted on this AsmInstance - remove from collection.
                    Long oldId = mainCollection.remove(id);
                    // Same removal rule as for deleted users: the object is reported only when its
                    // set of profiles becomes empty.
                    Set<Long> cpIds = reverseCollection.get(oldId);
                    boolean removed = false;
                    if(cpIds != null){
                            cpIds.remove(id);
                            if(cpIds.size() == 0){
                                reverseCollection.remove(oldId);
                                removed = true;
                            }
                    }
                    if(oldId != null && removed){
                        oldObjects.add(construct(oldId));
                        newObjects.add(null);
                    }
                }
            }
            else if(tableName.equals(getMainTable())) {
                // The write lock is held across the hook so that it can change both maps directly.
                lock.acquireWriteLock();
                isWriteLockHeld = true;
                updateMainTable(operation, id, oldObjects, newObjects);
            }
        } catch (Exception e) {
            // On any failure, including a failed query or cast, the partial event lists are
            // cleared so listeners hear nothing from this event, and the DAO is rebuilt with
            // reinit. If the status is still not okay afterwards, the method returns without the
            // success log.
            if (isWriteLockHeld) {
                /* Release the lock before performing the re-init. */
                lock.releaseWriteLock();
                /* Explicitly set it to false, so that the finally block will NOT release the lock. */
                isWriteLockHeld = false;
            }
            oldObjects.clear();
            newObjects.clear();
            log.error(logTag(operation, tableName, id) + "Error updating "
                    + getClass().getSimpleName() + " object; re-initializing", e);
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        } finally {
            if (isWriteLockHeld) {
                lock.releaseWriteLock();
            }
        }
        // Listeners are notified after the write lock has been released, and only when some object
        // became local or stopped being local.
        if (!oldObjects.isEmpty()) {
            updateListeners(oldObjects, newObjects);
        }
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id) + "update successful");
    }

    /**
     * Handles changes to other DAOs' objects in three cases: AsmInstance, UserCommunityAssign, and
     * anything else, which always triggers a reinit.
     */
    @Override
    public void objectChanged(Object oldObjectParam, Object newObjectParam) {
        if (log.isFinestEnabled())
            log.finest("objectChanged: " + oldObjectParam + " became " + newObjectParam);

        Object oldObject = oldObjectParam;
        Object newObject = newObjectParam;

        if ((oldObject instanceof AsmInstance) || (newObject instanceof AsmInstance)) {
            // Without this node's own instance there is nothing to compare against, so the change
            // is ignored.
            AsmInstance myInstance = getAsmInstanceDAO().getMyAsmInstance();
            if (myInstance == null) {
                if (log.isFinestEnabled())
                    log.finest("My instance is null - doing nothing as result of "
                            + AsmInstance.class.getSimpleName() + " change");
                return;
            }
            AsmInstance newInstance = (AsmInstance) newObject;
            // Uses a reference comparison, so only a change whose new object is the very instance
            // returned as mine counts. It reinitializes when that instance has just appeared (old
            // is null) or its management host name changed, and otherwise ignores the update.
            if (myInstance == newInstance) {
                AsmInstance oldInstance = (AsmInstance) oldObject;
                if (oldInstance == null) {
                    if (log.isFineEnabled())
                        log.fine("Reinitializing because my instance became non-null");
                    reinit();
                } else if (!IPAddress.areEqual(oldInstance.getManagementAccessPointHostName(),
                        newInstance.getManagementAccessPointHostName())) {
                    if (log.isFineEnabled())
                        log.fine("Reinitializing because my instance's address changed");
                    reinit();
                } else {
                    if (log.isFinestEnabled())
                        log.finest("My instance was updated - doing nothing as result of "
                                + AsmInstance.class.getSimpleName() + " change");
                    return;
                }
            } else {
                if (log.isFinestEnabled())
                    log.finest("New instance is not my instance - doing nothing as result of "
                            + AsmInstance.class.getSimpleName() + " change");
                return;
            }

        } else if ((oldObject instanceof UserCommunityAssign)
                || (newObject instanceof UserCommunityAssign)) {
            /*
             * This case is a special one because any modification (i.e. update or delete) of a
             * user community assign that has AsmCommProfiles under it is not allowed. Thus, it is
             * safe to ignore this case if there are no AsmCommProfiles under it. On the other hand
             * it is not safe to blindly reinitialize because there are scenarios when you have
             * cascaded deletes that cannot be simulated in-line.
             */
            Integer count = null;
            Object[] params = null;
            try {
                // The community ID is taken from the old assignment when there is one, otherwise
                // from the new one.
                if (oldObject != null) {
                    params = new Object[] { ((UserCommunityAssign) oldObject).getAsmusercommunity_id() };
                } else {
                    params = new Object[] { ((UserCommunityAssign) newObject)
                            .getAsmusercommunity_id() };
                }
                count = (Integer) dataSource.executeQuery(getCommunityCount, params,
                        communityMapper);
            } catch (Exception e) {
                // A failed query leaves count null, which falls through to doing nothing.
                log.warn(e + " - while querying for number of AsmCommProfiles in community "
                        + Arrays.toString(params));
            }
            // Reinitializes only when the community has profiles and either side of the assignment
            // names this node's AsmInstance. A null own instance or an assignment on another
            // instance is ignored.
            if (count != null && count > 0) {
            	// Do not do anything if the community assignment is not on this ASM
            	AsmInstance myInstance = getAsmInstanceDAO().getMyAsmInstance();
                if(myInstance != null){
                	UserCommunityAssign oldAssign = (UserCommunityAssign) oldObject;
                	UserCommunityAssign newAssign = (UserCommunityAssign) newObject;
                	if ((oldAssign != null && myInstance.getId() == oldAssign.getAsmInstance_id()) ||
                		(newAssign != null && myInstance.getId() == newAssign.getAsmInstance_id())){
	                    log.error("A User Community that we are a member of was modified even though there are AsmCommProfiles assigned to it. This should never happen! Reinitializing, since we can't handle this in-line.");
	                    reinit();
	                    return;
                	}
                }
            }
            if (log.isFinestEnabled())
                log.finest("Doing nothing as result of " + UserCommunityAssign.class.getSimpleName()
                        + " change.");
            return;

        } else {
            log.warn(getClass().getSimpleName() + ": Received unexpected change alert for "
                    + oldObjectParam + " changing to " + newObjectParam + "; re-initializing");
            reinit();
        }
    }

    /**
     * True when the given local object ID has at least one local AsmCommProfile. init builds
     * non-empty sets and the update paths drop an entry once its set becomes empty, so a key
     * present here has a non-empty set.
     */
    public boolean isLocal(long id) {
        lock.acquireReadLock();
        try {
            return reverseCollection.containsKey(id);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * @return The LocalObject ID that owns the input AsmCommProfile ID.
     */
    public Long getLocalSipObjectId(long asmCommProfileID) {
        lock.acquireReadLock();
        try {
           // Returns null when the profile is not hosted locally.
           return mainCollection.get(asmCommProfileID);
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Returns a copy of the profile IDs, so callers can use it after the read lock is released, or
     * null for an object that is not local.
     */
    public Set<Long> getAsmCommProfileIds(long id){
    	lock.acquireReadLock();
    	try{
    		Set<Long> cpIds = reverseCollection.get(id);
    		return cpIds == null ? null : new HashSet<Long>(cpIds);
    	}
    	finally{
    		lock.releaseReadLock();
    	}
    }
    /**
     * For testing
     */
    protected void printQueries() {
        // Writes the three subclass queries to standard output.
        System.out.println("getLocalIDs=" + getLocalIDsQuery());
        System.out.println("getDeletedByUserId=" + getDeletedByUserIdQuery());
        System.out.println("isLocal=" + isLocalQuery());
    }
}
