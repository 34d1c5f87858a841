/*
 * Keeps an in-memory list of the IDs of AsmCommProfiles that count as local to this instance and
 * whose CsUser is not marked deleted, and keeps that list current from replication events and
 * change callbacks. init() loads the whole list with one query keyed by this instance's ID and
 * swaps it in under the write lock. updateDAO() rechecks one profile, or every profile of a
 * changed CsUser, adds or removes IDs, and then passes the old/new pairs to listeners.
 * objectChanged() reacts to AsmInstance, UserCommunityAssign and other changes, in most cases by
 * calling reinit(). The SM or branch (BSM) query set is chosen once from DMUtilities.isBranch(),
 * and readers go through isLocal() and getLocalAsmCommProfileIDs() under the read lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.OldNewDataDiffs;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.LocalAsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.LocalObject;
import com.jaltatia.asm.datamgr.objectapi.UserCommunityAssign;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Identifies all SM or BSM-local AsmCommProfiles. For an SM, SM-local means
 * that the AsmCommProfile's CsUser is hosted by the SM. For a BSM, BSM-local
 * means that the AsmCommProfile is in control by the BSM.
 */
public class LocalAsmCommProfileDAO extends IsDeletedHandler {
    private final Logger log = AsmLogger.getLogger(LocalAsmCommProfileDAO.class);
    /**
     * Holds the local profile IDs. init() replaces it whole and updateDAO() changes it in place,
     * both under the write lock, and it is read under the read lock. As an ArrayList, contains()
     * and remove() scan it from start to end, and only the contains() checks before each add keep
     * duplicates out.
     */
    protected Collection<Long> mainCollection = new ArrayList<Long>();
    /**
     * Evaluated once when the class loads, and it fixes which SQL variant each static query field
     * below is built from; init() asks DMUtilities.isBranch() again on its own.
     */
    static boolean isBranch = DMUtilities.isBranch();
    
    
    /**
     * Shared prefix that ends with a comma, so each variant appends its fourth table and its own
     * WHERE clause.
     */
    private static String getLocalAsmCommProfileIDs_select =
            "SELECT asm.id FROM asmcommprofile asm, cscommprofile cs, cscommprofileset set, ";
    
    /** 
     * List of all AsmCommProfiles where the CsUser is NOT marked for deletion
     * AND the user is hosted by the current SM 
     */
    private static String getLocalAsmCommProfileIDs_SM =
            getLocalAsmCommProfileIDs_select + 
            "asmusercommunityassign uca " +
            "WHERE asm.id = cs.id " +
            "AND cs.cscommprofilesetid = set.id " +
            "AND set.csuserid NOT IN (" + isDeletedCsUserId + ") " +
            "AND uca.asmusercommunity_id = asm.usercommunity_id " +
            "AND uca.asminstance_id = ?"; 
                                        
    /**
     * Branch variant: a profile is local when its survivability server is the SIP entity of the
     * AsmInstance whose ID is the single parameter, rather than through a community assignment.
     */
    private static String getLocalAsmCommProfileIDs_BSM =
		getLocalAsmCommProfileIDs_select + 
		"asminstance ai " +
		"WHERE asm.id = cs.id " +
		"AND cs.cscommprofilesetid = set.id " +
		"AND set.csuserid NOT IN (" + isDeletedCsUserId + ") " +
		"AND asm.survivability_server_id = ai.sipentity_id " +
		"AND ai.id=?";
	
	
    /**
     * Both variants take exactly one parameter, this instance's ID, which getAllParams() supplies.
     */
    public static final String getLocalAsmCommProfileIDs = isBranch ? getLocalAsmCommProfileIDs_BSM : getLocalAsmCommProfileIDs_SM;
    /**
     * Appending the ID filter turns the list query into a membership test with two parameters, the
     * instance ID and then the profile ID, which matches getSingleParams(); booleanMapper reads it
     * as true when any row comes back.
     */
    protected static String isLocal = getLocalAsmCommProfileIDs + " AND asm.id = ?";

    /**
     * Unlike the list queries, these do not filter deleted users out but return the CsUser's
     * isdeleted flag with each profile ID, so updateDAO() can tell whether to add or remove that
     * user's profiles.
     */
    private static String getIdsByUserId_base = "SELECT u.isdeleted, asm.id FROM csuser u, cscommprofileset set, cscommprofile cs, asmcommprofile asm, ";
    /**
     * Find all asmCommProfile's for the specified csuserid that are hosted by
     * the current SM.  The resulting query will also return the isdeleted flag
     * from the CsUser table.
     */
    private static String getIdsByUserId_SM = getIdsByUserId_base +
    		"asmusercommunityassign uca " +
    		"WHERE set.csuserid = u.id " + 
    		"AND cs.cscommprofilesetid = set.id " + 
    		"AND asm.id = cs.id " +
    		"AND uca.asmusercommunity_id = asm.usercommunity_id " +
    		"AND uca.asminstance_id = ? " +
    		"AND u.id = ?";

    /**
     * Branch variant of the user lookup; both variants take the instance ID first and the user ID
     * second, which matches getSingleParams(id).
     */
    private static String getIdsByUserId_BSM = getIdsByUserId_base +
		" asminstance ai " +
		"WHERE set.csuserid = u.id " + 
		"AND cs.cscommprofilesetid = set.id " + 
		"AND asm.id = cs.id " +
		"AND asm.survivability_server_id = ai.sipentity_id " +
		"AND ai.id=? " +
		"AND u.id = ?";

    /**
     * Counts the profiles assigned to the one user community given as the parameter;
     * communityMapper reads the count from the first column.
     */
    protected static final String getCommunityCount = "SELECT count(*) FROM asmcommprofile WHERE usercommunity_id = ?";

    
    /**
     * Picks the inherited user lookup query for this object, using the same isBranch choice as the
     * static queries.
     */
    public LocalAsmCommProfileDAO() {
        super(true);
        getIdsByUserId = isBranch ? getIdsByUserId_BSM : getIdsByUserId_SM;
    }


    /**
     * Wraps an ID in the object type that listeners receive as the old or new value of a change.
     */
    protected LocalObject construct(long id) {
        return new LocalAsmCommProfile(id);
    }

    /**
     * Reads the id column of every row into a new list; an empty result gives an empty list, not
     * null.
     */
    @SuppressWarnings("rawtypes")
    protected static final ResultSetMapper collectionMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Collection <Long> list = new ArrayList<Long>();
            while (rs.next ()) {
                list.add(rs.getLong("id"));
            }
            return list;
        }
    };
    
    /**
     * Looks only at whether a first row exists; any rows after it are ignored.
     */
    protected static final ResultSetMapper booleanMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            return rs.next(); // true if the query returned a row
        }
    };
    
    
    protected Object [] getAllParams() {
        Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
        if (myAsmInstanceId == null) {
            myAsmInstanceId = 0L; // No data will be returned
        }
        return new Object[] {myAsmInstanceId};
    }

    
    /**
     * Parameter order matches isLocal and both getIdsByUserId variants: the instance ID first,
     * then the profile or user ID.
     */
    protected Object[] getSingleParams(Long id) {
        Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
        if (myAsmInstanceId == null) {
            myAsmInstanceId = 0L; // No data will be returned
        }        
        return new Object[] { myAsmInstanceId, id };
    }
    
    
    /**
     * Returns the first column of the first row as an Integer; objectChanged() treats a null
     * result as if profiles were assigned.
     */
    protected static final ResultSetMapper communityMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            if (rs.next())
                return rs.getInt(1);
            return null; // can't decide
        }
    };

    
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return getDataMgr(AsmInstanceDAO.class);
    }
    
    protected UserCommunityDAO getUserCommunityDAO() {
        return getDataMgr(UserCommunityDAO.class);
    }
    
    
    @Override
    protected Object getMainCollection() {
        return mainCollection;
    }
    

    @Override
    public void init() {
        if (log.isFineEnabled()) log.fine("Initializing " + getClass().getSimpleName());
        
        // Ensure that all parent DAO's are initialized so that we don't have
        // a circular dependency problem.  Note that this may cause this DAO
        // to be initialized before its potential parent.
        getAsmInstanceDAO();
        // The branch queries do not join community assignments, so only the SM case needs the
        // UserCommunityDAO ready.
        if (!DMUtilities.isBranch()) {
        	getUserCommunityDAO();
        }
        Collection<Long> mainCollectionTMP;
        try {
            // The query fills a temporary list outside the lock, so readers keep the old list
            // until the load succeeds. On a DMException the old list stays in place, the status
            // becomes FAIL and an alarm is raised.
            mainCollectionTMP = (Collection<Long>) dataSource.executeQuery(getLocalAsmCommProfileIDs, getAllParams(), collectionMapper);
            setStatus(DataMgr.Status.OKAY);
        }
        catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }    
        
        // okay() reflects the OKAY status set just above. The swap replaces the reference under
        // the write lock, so readers never see a partly filled list.
        if (okay()) {
            try {
                lock.acquireWriteLock();
                mainCollection = mainCollectionTMP;
            }
            finally {
                lock.releaseWriteLock();
            }
        }
    }

    
    @Override
    protected List<OldNewDataDiffs> compareOldNewData(Object oldData, Object newData) {
        List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
        @SuppressWarnings("unchecked")
        Collection<Long> oldCollection = (Collection<Long> )oldData;
        @SuppressWarnings("unchecked")
        Collection<Long> newCollection = (Collection<Long> )newData;
        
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
    

    @Override
    public String getMainTable() {
        return "asmcommprofile";
    }

    
    @SuppressWarnings("unchecked")
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();
        if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id));
        boolean lockHeld = false;
        List<Object> oldIds = new ArrayList<Object>();
        List<Object> newIds = new ArrayList<Object>();
        try {
            if ("csuser".equals(tableName)) {
                // check deletion of SM-local users
                if (operation == DAOReplicationEvent.OperationType.UPDATE) {
                    // An empty map means the user has no profiles local to this instance, so
                    // nothing changes.
                    Map<Long,Boolean> userMap = (Map<Long,Boolean>) dataSource.executeQuery(getIdsByUserId, getSingleParams(id), userMapper);
                    if (!userMap.isEmpty()) {
                        if (log.isFinestEnabled()) {
                            log.finest(logTag(operation, tableName, id) + "AsmCommProfile deleted state update: " + userMap);
                        }
                        // Every row belongs to the one user given by u.id, so the first flag
                        // stands for all of the entries.
                        boolean deleted = userMap.values().iterator().next(); // just get the boolean
                        lock.acquireWriteLock();
                        lockHeld = true;
                        if (deleted) {
                            for (Long key: userMap.keySet()) {
                                // Only IDs that were actually removed are reported, so a repeated
                                // event produces no second diff.
                                if (mainCollection.remove(key)) {
                                    oldIds.add(construct(key));
                                    newIds.add(null);
                                }
                            }
                        }
                        else {
                            for (Long key: userMap.keySet()) {
                                // The contains() check keeps duplicates out when an undeleted
                                // user's profiles are already in the list.
                                if (!mainCollection.contains(key)) {
                                    oldIds.add(null);
                                    newIds.add(construct(key));
                                    mainCollection.add(key);
                                }
                            }
                        }
                    }
                }
            }
            else if ("asmcommprofile".equals(tableName)) {
                // Any operation on the table, including a delete, is settled by asking the
                // database whether the ID is local now. A deleted row returns no row, so it
                // becomes a removal.
                boolean local = (Boolean) dataSource.executeQuery(isLocal, getSingleParams(id), booleanMapper);
                lock.acquireWriteLock();
                lockHeld = true;
                if (local) {
                    if (!mainCollection.contains(id)) {
                        oldIds.add(null);
                        newIds.add(construct(id));
                        mainCollection.add(id);
                    }
                }
                else {
                    if (mainCollection.remove(id)) {
                        oldIds.add(construct(id));
                        newIds.add(null);
                    }
                }
            }
        }
        catch (Exception e) {
            // The lock is released before reinit() runs, so this thread does not hold the write
            // lock during the reload. lockHeld is cleared so the finally block does not release it
            // a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating " + getClass().getSimpleName() + " object; re-initializing", e);
            reinit();
            // When reinit() fails, the method returns here and listeners are not told about
            // anything.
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
        // Listeners get pairs at matching positions in the two lists, for example (profile 7,
        // null) for a removal and (null, profile 7) for an addition.
        if (!oldIds.isEmpty()) {
            updateListeners(oldIds, newIds);
        }
        if (log.isFineEnabled()) log.fine(logTag(operation, tableName, id) + "update successful");
    }

    
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        if (log.isFinestEnabled()) log.finest("objectChanged: " + oldObject + " became " + newObject);
        if (oldObject instanceof AsmInstance || newObject instanceof AsmInstance) {
            AsmInstance curInstance = getAsmInstanceDAO().getMyAsmInstance();
            if (curInstance == null) {
                // await the local insert that will follow;
                return;
            }
            else {
                AsmInstance newInstance = (AsmInstance)newObject;
                // This is a reference comparison, so only the very object that AsmInstanceDAO now
                // reports as local passes.
                if (curInstance == newInstance) {
                    AsmInstance oldInstance = (AsmInstance)oldObject;
                    if (oldInstance != null) {
                        if (log.isFinestEnabled()) log.finest("Doing nothing as result of " + AsmInstance.class.getSimpleName() + " change.");
                        return;
                    }
                    else {
                        // we now have a new identity because instance we weren't
                        // getting events for now has the same predetermined ID
                        // that we were using before; we'll have to reinit()
                        if (log.isFineEnabled()) log.fine("Reinitializing because we have a new AsmInstance identity");
                        reinit();
                    }
                }
                else {
                    // One of the ASM Instances was changed, but we're looking for the local one.
                    if (log.isFinestEnabled()) log.finest("Doing nothing as result of " + AsmInstance.class.getSimpleName() + " change.");
                }
            }
        }
        else if (oldObject instanceof UserCommunityAssign || newObject instanceof UserCommunityAssign) {
            // Only do something if we have any AsmCommProfiles assigned to the
            // changed community.  If there are none, then we don't care
            // about the UserCommunity change.
            Integer count = null;
            Object [] params = null;
            try {
                // The old assignment supplies the community ID when there is one; the new one is
                // used only when oldObject is null.
                if (oldObject != null) {
                    params =  new Object[]{ ((UserCommunityAssign)oldObject).getAsmusercommunity_id() }; 
                }
                else {
                    params =  new Object[]{ ((UserCommunityAssign)newObject).getAsmusercommunity_id() };
                }
                // If this query fails, count stays null and the change is handled as if profiles
                // were assigned, so a change for this instance still re-initializes.
                count = (Integer) dataSource.executeQuery("SELECT count(*) FROM asmcommprofile WHERE usercommunity_id = ?", 
                            params        
                        , communityMapper);
            }
            catch (Exception e) {
                log.warn(e + " - while querying for number of AsmCommProfiles in community " + Arrays.toString(params));
            }
            
            // Example: a count of 0 returns here, while a count of 3, or a null count from a
            // failed query, goes on to the instance check.
            if (count != null && count <= 0) {
                // no aspers; we're good
                if (log.isFinestEnabled()) log.finest("Doing nothing as result of " + UserCommunityAssign.class.getSimpleName() + " change.");
                return; // Do nothing
            }
            else {
                // we have AsmCommProfiles assigned somewhere, forcing us to
                // treat this as a normally unpermitted change:
                AsmInstance myInstance = getAsmInstanceDAO().getMyAsmInstance();
                if (myInstance == null) {
                    // await the local insert that will follow;
                    if (log.isFinestEnabled()) log.finest("Doing nothing as result of " + UserCommunityAssign.class.getSimpleName() + " change.");
                    return;
                }
                UserCommunityAssign oldAssign = (UserCommunityAssign)oldObject;
                UserCommunityAssign newAssign = (UserCommunityAssign)newObject;
                // Checks the instance of both the old and the new assignment, so an insert, an
                // update or a delete that touches this instance matches.
                if ((oldAssign != null && myInstance.getId() == oldAssign.getAsmInstance_id()) 
                        || (newAssign != null && myInstance.getId() == newAssign.getAsmInstance_id())) {
                    log.error("A User Community that we are a member of was modified even though there are AsmCommProfiles assigned to it. This should never happen! Reinitializing, since we can't handle this in-line.");
                    reinit();
                    return;
                }
                else {
                    // A UserCommunityAssign for another ASM Instance was changed, so we're unaffected.
                    if (log.isFinestEnabled()) log.finest("Doing nothing as result of " + UserCommunityAssign.class.getSimpleName() + " change.");
                }
            }
        }
        else {
            // Changes from any other kind of sender are not handled one by one here, so the method
            // falls back to reinit().
            log.warn("Received unexpected change alert for " + oldObject + " changing to " + newObject + "; re-initializing");
            reinit();
            
        }
    }

    
    /**
     * Answered from memory under the read lock with no database access, by a scan of the list.
     */
    public boolean isLocal(long id) {
        lock.acquireReadLock();
        try {
            return mainCollection.contains(id);
        }
        finally {
            lock.releaseReadLock();
        }
    }
    
    
    /**
     * @return IDs for all locally hosted AsmCommProfiles in an unmodifiable
     * Collection.
     */
    @SMConsole( description ="Print a list of all local AsmCommProfile IDs.")
    public Collection<Long> getLocalAsmCommProfileIDs() {
        // The view wraps a copy taken under the read lock, so later changes do not show in it.
        lock.acquireReadLock();
        try {
            return Collections.unmodifiableCollection(new ArrayList<Long>(mainCollection));
        }
        finally {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Prints the query strings chosen for this process's branch mode; the DAO is constructed only
     * so that its getIdsByUserId is set.
     */
    public static void main(String [] args) {
        LocalAsmCommProfileDAO dao = new LocalAsmCommProfileDAO();
        System.out.println("getLocalAsmCommProfileIDs=" + getLocalAsmCommProfileIDs);
        System.out.println("isLocal=" + isLocal);
        System.out.println("getIdsByUserId=" + dao.getIdsByUserId);
        
        
    }
}
