/*
 * Keeps an in-memory list of the asmcommprofile IDs that count as local to this server's own
 * AsmInstance, and keeps it current from replication events and change notices. Locality is
 * decided by one of two queries, chosen once at class load. On a branch, a profile is local when
 * its survivability server is this instance's SIP entity; otherwise it is local when its user
 * community is assigned to this instance. Either way, profiles of deleted users are left out. init
 * loads the whole list, updateDAO adds or removes single IDs under the write lock and then tells
 * listeners, and objectChanged falls back to reinit when an AsmInstance or community assignment
 * change can't be applied in place; isLocal and getLocalAsmCommProfileIDs read it under the read
 * lock.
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
 * For simplicity and efficiency, the collection managed by this DAO contains only the asmcommprofile ID values.
 * 
 * Furthermore, it adds a listener to UserCommunityDAO, because every row added or deleted in the asmusercommunityassign
 * table will generate a call to our objectChanged() method. Since we don't actually care about assignments of non-local
 * user communities to our local AsmInstance, this listener simply checks to make sure no actual AsmCommProfiles are in
 * the UserCommunityAssign being modified, and if it finds that it's being called for something else, ignores it.
 */
public class LocalAsmCommProfileDAO extends IsDeletedHandler {

    private final Logger              log                          = AsmLogger
                                                                           .getLogger(LocalAsmCommProfileDAO.class);

    /**
     * Holds plain IDs, not objects; construct builds a LocalAsmCommProfile only when a change has
     * to be reported. init replaces the whole list and updateDAO changes it in place, both while
     * holding the write lock.
     */
    protected Collection<Long>        mainCollection               = new ArrayList<Long>();


    /**
     * Read once when the class loads, so the SM or BSM form of every query below is fixed for the
     * life of the JVM.
     */
    static boolean                    isBranch                     = DMUtilities.isBranch();

    /**
     * Shared head of both ID queries. It ends with a comma so that each variant can append its own
     * fourth table.
     */
    private static String             getLocalAsmCommProfileIDs_select
                                                                           = "SELECT asm.id FROM asmcommprofile"
                                                                                   + " asm, cscommprofile"
                                                                                   + " cs, cscommprofileset"
                                                                                   + " set, ";

    /**
     * SM form: a profile is local when its user community is assigned to the instance bound to the
     * single placeholder. Users listed by the isDeletedCsUserId subquery are excluded.
     */
    private static String             getLocalAsmCommProfileIDs_SM = getLocalAsmCommProfileIDs_select
                                                                           + "asmusercommunityassign"
                                                                           + " uca"
                                                                           + " WHERE asm.id = cs.id"
                                                                           + " AND cs.cscommprofilesetid = set.id"
                                                                           + " AND set.csuserid NOT IN ("
                                                                           + isDeletedCsUserId
                                                                           + ")"
                                                                           + " AND uca.asmusercommunity_id"
                                                                           + " = asm.usercommunity_id"
                                                                           + " AND uca.asminstance_id"
                                                                           + " = ?";

    /**
     * BSM form: a profile is local when its survivability server is the SIP entity of the instance
     * bound to the placeholder.
     */
    private static String             getLocalAsmCommProfileIDs_BSM = getLocalAsmCommProfileIDs_select + "asminstance"
                                                                           + " ai"
                                                                           + " WHERE asm.id = cs.id"
                                                                           + " AND cs.cscommprofilesetid = set.id"
                                                                           + " AND set.csuserid NOT IN ("
                                                                           + isDeletedCsUserId
                                                                           + ")"
                                                                           + " AND asm."
                                                                           + "survivability_server_id"
                                                                           + " = ai.sipentity_id"
                                                                           + " AND ai.id=?";

    /**
     * Takes exactly one parameter, the instance ID, which getAllParams supplies.
     */
    public static final String        getLocalAsmCommProfileIDs    = isBranch ? getLocalAsmCommProfileIDs_BSM
                                                                           : getLocalAsmCommProfileIDs_SM;

    /**
     * Appends the profile ID as a second placeholder, so it needs the {instanceId, profileId}
     * order that getSingleParams gives. booleanMapper turns the result into true when any row
     * comes back.
     */
    protected static String           isLocal                      = getLocalAsmCommProfileIDs
                                                                           + " AND asm.id = ?";


    /**
     * The user-keyed queries return u.isdeleted and asm.id, the two column labels userMapper
     * reads. The constructor installs one of them into the inherited getIdsByUserId.
     */
    private static String             getIdsByUserId_base
                                                                           = "SELECT u.isdeleted, asm.id FROM csuser u, cscommprofileset set, cscommprofile cs, "
                                                                                   + "asmcommprofile"
                                                                                   + " asm, ";

    /**
     * Placeholders in order are the instance ID, then the user ID, which matches
     * getSingleParams(userId).
     */
    private static String             getIdsByUserId_SM            = getIdsByUserId_base
                                                                           + "asmusercommunityassign"
                                                                           + " uca"
                                                                           + " WHERE set.csuserid = u.id"
                                                                           + " AND cs.cscommprofilesetid = set.id"
                                                                           + " AND asm.id = cs.id"
                                                                           + " AND uca.asmusercommunity_id"
                                                                           + " = asm.usercommunity_id"
                                                                           + " AND uca.asminstance_id"
                                                                           + " = ?"
                                                                           + " AND u.id = ?";

    /**
     * Same parameter order as the SM form, with locality taken from the survivability server
     * instead of a community assignment.
     */
    private static String             getIdsByUserId_BSM           = getIdsByUserId_base
                                                                           + " asminstance"
                                                                           + " ai"
                                                                           + " WHERE set.csuserid = u.id"
                                                                           + " AND cs.cscommprofilesetid = set.id"
                                                                           + " AND asm.id = cs.id"
                                                                           + " AND asm."
                                                                           + "survivability_server_id"
                                                                           + " = ai.sipentity_id"
                                                                           + " AND ai.id=?"
                                                                           + " AND u.id = ?";


    /**
     * Counts the profiles in one user community. objectChanged uses a count above zero to decide
     * whether an assignment change matters.
     */
    protected static final String     getCommunityCount            = "SELECT count(*) FROM "
                                                                           + "asmcommprofile"
                                                                           + " WHERE usercommunity_id"
                                                                           + " = ?";


    public LocalAsmCommProfileDAO() {
        // Passing true enables listener support, which updateDAO needs for updateListeners.
        super(true);
        // getIdsByUserId is an instance field of the superclass, so the branch choice for it is
        // made per object here rather than in a static initializer.
        if (isBranch) {
            getIdsByUserId = getIdsByUserId_BSM;
        } else {
            getIdsByUserId = getIdsByUserId_SM;
        }
    }


    protected LocalObject construct(long id) {
        // Returns a new wrapper object on each call; it is used for diffs and listener notices.
        return new LocalAsmCommProfile(id);
    }


    /**
     * Reads the id column of every row into a new list, keeping rows as returned, repeats
     * included. An empty result gives an empty list, not null.
     */
    protected static final ResultSetMapper collectionMapper = new ResultSetMapper() {
                                                                public Object mapResults(ResultSet rs)
                                                                        throws SQLException {
                                                                    Collection<Long> retVal = new ArrayList<Long>();
                                                                    while (rs.next()) {
                                                                        long id = rs.getLong("id");
                                                                        retVal.add(id);
                                                                    }
                                                                    return retVal;
                                                                }
                                                            };

    /**
     * True when the query returns at least one row; the contents of the row are not read.
     */
    protected static final ResultSetMapper booleanMapper    = new ResultSetMapper() {
                                                                public Object mapResults(ResultSet rs)
                                                                        throws SQLException {
                                                                    return rs.next();
                                                                }
                                                            };


    /**
     * When no local AsmInstance exists yet, the ID falls back to 0. The queries still run with a
     * bound value rather than null, and they then match only an instance whose ID is 0.
     */
    protected Object[] getAllParams() {
        Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
        if (myAsmInstanceId == null) {
            myAsmInstanceId = 0L;
        }
        return new Object[] { myAsmInstanceId };
    }


    protected Object[] getSingleParams(Long id) {
        // Same fallback as getAllParams. The instance ID comes first because each two-placeholder
        // query here binds it before the row or user ID.
        Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
        if (myAsmInstanceId == null) {
            myAsmInstanceId = 0L;
        }
        return new Object[] { myAsmInstanceId, id };
    }


    /**
     * Returns the first column of the first row as an Integer, or null when there is no row;
     * objectChanged treats null as nothing to do.
     */
    protected static final ResultSetMapper communityMapper = new ResultSetMapper() {
                                                               public Object mapResults(ResultSet rs)
                                                                       throws SQLException {
                                                                   if (rs.next()) {
                                                                       return rs.getInt(1);
                                                                   }
                                                                   return null;
                                                               }
                                                           };


    protected AsmInstanceDAO getAsmInstanceDAO() {
        return (AsmInstanceDAO) getDataMgr(AsmInstanceDAO.class);
    }


    protected UserCommunityDAO getUserCommunityDAO() {
        return (UserCommunityDAO) getDataMgr(UserCommunityDAO.class);
    }


    /**
     * Hands out the live list itself, not a copy.
     */
    protected Object getMainCollection() {
        return mainCollection;
    }


    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + this.getClass().getSimpleName());
        }

        // We need the local AsmInstance in order to know if the AsmCommProfile
        // is local
        // Note that if the AsmInstance doesn't exist yet, that's not currently
        // an error
        getAsmInstanceDAO();

        // we need UserCommunityDAO for the misdirected notifications
        if (!DMUtilities.isBranch()) {
            // Only the SM form depends on community assignments, so a branch skips this lookup.
            getUserCommunityDAO();
        }

        Collection<Long> mainCollectionTMP = null;
        try {
            // The new list is built outside the lock; if the query fails, the current list stays
            // as it was.
            mainCollectionTMP = (Collection<Long>) dataSource.executeQuery(getLocalAsmCommProfileIDs, getAllParams(),
                    collectionMapper);
            setStatus(DataMgr.Status.OKAY);
        }

        catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            // We can't run at all without this set, so just signal a total
            // failure
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // okay() reflects the status set just above. The swap under the write lock means readers
        // see either the old list or the complete new one, never a partly filled list.
        if (okay()) {
            try {
                // Grab the lock
                lock.acquireWriteLock();

                // assign temp value to our value
                mainCollection = mainCollectionTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }


    /**
     * Reports removed IDs first as (old, null) pairs, then added IDs as (null, new) pairs; IDs
     * present in both give no entry. Example: old [1,2] and new [2,3] give (1, null) and then
     * (null, 3).
     */
    protected List<OldNewDataDiffs> compareOldNewData(Object oldData, Object newData) {
        List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();

        Collection<Long> oldCollection = (Collection<Long>) oldData;
        Collection<Long> newCollection = (Collection<Long>) newData;

        for (Long id : oldCollection) {
            if (!newCollection.contains(id)) {
                // deleted
                diffList.add(new OldNewDataDiffs(construct(id), null));
            }
        }

        for (Long id : newCollection) {
            if (!oldCollection.contains(id)) {
                // added
                diffList.add(new OldNewDataDiffs(null, construct(id)));
            }
        }

        return diffList;
    }


    public String getMainTable() {
        // Names the table whose row events updateDAO treats as single-profile changes;
        // getDependentTables adds csuser to it.
        return "asmcommprofile";
    }


    /**
     * Replaces the inherited handler. Instead of replaying one event per ID, it applies a user's
     * delete flag to all of that user's local profiles in one pass. It also rechecks locality for
     * asmcommprofile events of any operation type, and ignores events for other tables.
     */
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        long id = event.getKey();
        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id));
        }

        // Create update lists
        boolean lockHeld = false;
        // Parallel lists: position i of oldIds and position i of newIds form one change, with null
        // on the missing side.
        List<Object> oldIds = new ArrayList<Object>();
        List<Object> newIds = new ArrayList<Object>();

        try {
            // For enabling and disabling by user:
            if ("csuser".equals(tableName)) {
                if (operation == DAOReplicationEvent.OperationType.UPDATE) {
                    // Bound as {instanceId, userId}, so only this user's profiles that are local
                    // here come back, keyed by profile ID.
                    Map<Long, Boolean> userMap = (Map<Long, Boolean>) dataSource.executeQuery(getIdsByUserId,
                            getSingleParams(id), userMapper);
                    if (!userMap.isEmpty()) {
                        if (log.isFinestEnabled()) {
                            log.finest(logTag(operation, tableName, id) + "AsmCommProfile deleted state update: "
                                    + userMap);
                        }
                        // All rows belong to the same user, so the flag of the first entry stands
                        // for every row.
                        boolean deleted = userMap.values().iterator().next();
                        // The lock is taken only after the query, so the database call runs
                        // without holding it. lockHeld tells catch and finally whether a release
                        // is due.
                        lock.acquireWriteLock();
                        lockHeld = true;
                        // Example: the map {101=true, 102=true} with only 101 listed removes 101
                        // and records (profile 101, null); 102 produces nothing.
                        if (deleted) {
                            for (Long key : userMap.keySet()) {
                                if (mainCollection.remove(key)) {
                                    oldIds.add(construct(key));
                                    newIds.add(null);
                                }
                            }
                        } else {
                            // User not deleted: each profile not yet listed is added and recorded
                            // as (null, profile).
                            for (Long key : userMap.keySet()) {
                                if (!mainCollection.contains(key)) {
                                    oldIds.add(null);
                                    newIds.add(construct(key));
                                    mainCollection.add(key);
                                }
                            }
                        }
                    }
                }
            } else // we handle a different type of event
            if ("asmcommprofile".equals(tableName)) {
                // Runs for insert, update and delete alike. A deleted row matches nothing, so it
                // is removed if listed; for an inserted or updated row, the current query result
                // decides whether it is added or removed.
                boolean local = (Boolean) dataSource.executeQuery(isLocal, getSingleParams(id), booleanMapper);
                lock.acquireWriteLock();
                lockHeld = true;
                if (local) {
                    if (!mainCollection.contains(id)) {
                        oldIds.add(null);
                        newIds.add(construct(id));
                        mainCollection.add(id);
                    }
                } else {
                    if (mainCollection.remove(id)) {
                        oldIds.add(construct(id));
                        newIds.add(null);
                    }
                }
            }

        } catch (Exception e) {
            // Released here before reinit, and the flag is cleared so that finally does not
            // release a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating " + this.getClass().getSimpleName()
                    + " object; re-initializing", e);
            // If reinit fails, the call ends without telling listeners.
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                return;
            }
        } finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }
        }

        // Listeners are told only after the lock is released, and only when at least one ID
        // changed.
        if (!oldIds.isEmpty()) {
            updateListeners(oldIds, newIds);

        }

        if (log.isFineEnabled()) {
            log.fine(logTag(operation, tableName, id) + "update successful");
        }
    }


    /**
     * Handles change notices for AsmInstance and UserCommunityAssign objects; anything it can't
     * apply in place becomes a full reinit.
     */
    public void objectChanged(Object oldObject, Object newObject) {
        if (log.isFinestEnabled()) {
            log.finest("objectChanged: " + oldObject + " became " + newObject);
        }

        // handle AsmInstance change
        if ((oldObject instanceof AsmInstance) || (newObject instanceof AsmInstance)) {
            // With no local instance yet there is nothing to compare against, so the notice is
            // dropped.
            AsmInstance curInstance = getAsmInstanceDAO().getMyAsmInstance();
            if (curInstance == null) {
                return;
            }
            // identity check: only react to changes of our own AsmInstance
            AsmInstance newInstance = (AsmInstance) newObject;
            // A null newObject, as for a deletion, never matches here because curInstance is not
            // null.
            if (curInstance == newInstance) {
                // a newly created local AsmInstance requires a re-init
                AsmInstance oldInstance = (AsmInstance) oldObject;
                if (oldInstance != null) {
                    if (log.isFinestEnabled()) {
                        log.finest("Doing nothing as result of " + AsmInstance.class.getSimpleName() + " change.");
                    }
                    // (currently we don't need to do anything here)
                } else {
                    log.fine("Reinitializing because we have a new AsmInstance identity");
                    reinit();
                }
            } else {
                if (log.isFinestEnabled()) {
                    log.finest("Doing nothing as result of " + AsmInstance.class.getSimpleName() + " change.");
                }
            }
        }
        // community assignment changes only matter if the community holds
        // AsmCommProfiles and the assignment involves our own instance
        else if ((oldObject instanceof UserCommunityAssign) || (newObject instanceof UserCommunityAssign)) {
            Integer count = null;
            Object[] params = null;
            try {
                // The community ID comes from the old assignment when there is one, so removals
                // and updates both use the value before the change.
                if (oldObject != null) {
                    params = new Object[] { ((UserCommunityAssign) oldObject).getAsmusercommunity_id() };
                } else {
                    params = new Object[] { ((UserCommunityAssign) newObject).getAsmusercommunity_id() };
                }

                count = (Integer) dataSource.executeQuery(getCommunityCount, params, communityMapper);
            } catch (Exception e) {
                // A failed count leaves count as null, so the notice is ignored rather than
                // triggering a reinit.
                log.warn(e + " - while querying for number of AsmCommProfiles in community "
                        + Arrays.toString(params));
            }

            // Example: a community with 3 profiles, plus an assignment that names this instance on
            // either side, leads to a reinit; with 0 profiles the change is ignored.
            if ((count != null) && (count > 0)) {
                AsmInstance myInstance = getAsmInstanceDAO().getMyAsmInstance();
                if (myInstance != null) {
                    UserCommunityAssign oldAssign = (UserCommunityAssign) oldObject;
                    UserCommunityAssign newAssign = (UserCommunityAssign) newObject;
                    if (((oldAssign != null) && (myInstance.getId() == oldAssign.getAsmInstance_id()))
                            || ((newAssign != null) && (myInstance.getId() == newAssign.getAsmInstance_id()))) {
                        // This is a significant change involving us! Reinit
                        log.error("A User Community that we are a member of was modified even though there are AsmCommProfiles assigned to it. This should never happen! Reinitializing, since we can't handle this in-line.");
                        reinit();
                        return;
                    }
                }
            }

            if (log.isFinestEnabled()) {
                log.finest("Doing nothing as result of " + UserCommunityAssign.class.getSimpleName() + " change.");
            }
        }
        // unexpected notification; reinit out of safety
        else {
            log.warn("Received unexpected change alert for " + oldObject + " changing to " + newObject
                    + "; re-initializing");
            reinit();
        }
    }


    public boolean isLocal(long id) {
        // Answers from memory only, under the read lock, with no database call.
        lock.acquireReadLock();
        try {
            return mainCollection.contains(id);
        } finally {
            lock.releaseReadLock();
        }
    }


    @SMConsole(description = "Print a list of all local AsmCommProfile IDs.")
    public Collection<Long> getLocalAsmCommProfileIDs() {
        lock.acquireReadLock();
        try {
            // Copies the list under the read lock and wraps the copy, so callers get a snapshot
            // that they can't modify and that later updates don't change.
            return Collections.unmodifiableCollection(new ArrayList<Long>(mainCollection));
        } finally {
            lock.releaseReadLock();
        }
    }

    // This doesn't need to be a test case, it's just for a quick sanity-verify
    public static void main(String[] args) {
        // An object is needed because the constructor sets getIdsByUserId per object, while the
        // other two queries are static.
        LocalAsmCommProfileDAO dao = new LocalAsmCommProfileDAO();
        System.out.println("getLocalAsmCommProfileIDs=" + getLocalAsmCommProfileIDs);
        System.out.println("isLocal=" + isLocal);
        System.out.println("getIdsByUserId=" + dao.getIdsByUserId);
    }
}
