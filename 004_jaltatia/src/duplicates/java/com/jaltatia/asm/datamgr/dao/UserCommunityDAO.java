/*
 * Keeps an in-memory cache of the asmusercommunityassign rows, each linking an instance id to a
 * user community id with a priority order, and indexes it three ways: by row id, by instance and
 * by community. init loads the whole table into temporary maps and swaps them in under the write
 * lock only when the load succeeded. updateDAO applies single-row replication events by dropping
 * the cached row from all three maps and, for inserts and updates, reloading that row. Readers
 * hold the read lock and get new lists, so callers never hold the cache's own lists. A failed
 * reload during an update rebuilds the cache through reinit before listeners are told of the
 * change.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.UserCommunityAssign;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserCommunityDAO extends DataAccessObject {
    
    private final Logger log = AsmLogger.getLogger(UserCommunityDAO.class);
    /* Map<Key = UserCommunityAssign ID, UserCommunityAssign> */
    protected Map<Long, UserCommunityAssign> assignMap = new HashMap<Long, UserCommunityAssign>();
    /**
     * Instance id to its assignments, in the order they were added; these lists are not sorted.
     */
    protected Map<Long, List<UserCommunityAssign>> instanceAssignMap = new HashMap<Long, List<UserCommunityAssign>>();
    /**
     * Community id to its assignments, kept in priority order: init inserts each row at its sorted
     * position and updateDAO re-sorts after appending.
     */
    protected Map<Long, List<UserCommunityAssign>> communityAssignMap = new HashMap<Long, List<UserCommunityAssign>>();
    
    /* Queries */
    public static final String getUserCommunityAssigns = "SELECT id, asmInstance_id, asmusercommunity_id, priorityorder FROM asmusercommunityassign";
    /**
     * Reuses the full-table query with a key filter, so single-row reloads go through the same
     * mapper and also come back as a map keyed by id.
     */
    public static final String getUserCommunityAssign  = getUserCommunityAssigns + " WHERE id = ?";

    public UserCommunityDAO() {
        super(true);
    }
    
    /**
     * Turns every row into an assignment keyed by its id column; an empty result gives an empty
     * map, and a repeated id keeps only the last row read.
     */
    protected static final ResultSetMapper userCommunityAssignMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, UserCommunityAssign> map = new HashMap<Long, UserCommunityAssign>();
            while (rs.next()) {
                UserCommunityAssign assign = new UserCommunityAssign(rs.getLong("asmInstance_id"), 
                                                                     rs.getLong("asmusercommunity_id"),
                                                                     rs.getInt("priorityorder"));
                map.put(rs.getLong("id"), assign);
            }
            return map;
        }
    };
    
    public synchronized void init() {
        if (log.isFineEnabled()) log.fine("Initializing " + UserCommunityDAO.class.getSimpleName());
        Map<Long, UserCommunityAssign> assignMapTMP;
        Map<Long, List<UserCommunityAssign>> instanceAssignMapTMP;
        Map<Long, List<UserCommunityAssign>> communityAssignMapTMP;
        Object[] params = {};
        try {
            // Results go into temporary maps so that a failing query leaves the live maps and
            // their readers untouched.
            assignMapTMP = (Map<Long, UserCommunityAssign>) dataSource.executeQuery(getUserCommunityAssigns, params, userCommunityAssignMapper);
            /* Create instance and community assignment maps */
            instanceAssignMapTMP = new HashMap<Long, List<UserCommunityAssign>>();
            communityAssignMapTMP = new HashMap<Long, List<UserCommunityAssign>>();
            // Rows come out of a HashMap, so the order of ties in priority and the order of the
            // instance lists are not fixed.
            for (UserCommunityAssign assign : assignMapTMP.values()) {
                Long asmInstanceId = assign.getAsmInstance_id();
                Long userCommunityId = assign.getAsmusercommunity_id();
                if (!instanceAssignMapTMP.containsKey(asmInstanceId)) {
                    instanceAssignMapTMP.put(asmInstanceId, new ArrayList<UserCommunityAssign>());
                }
                instanceAssignMapTMP.get(asmInstanceId).add(assign);
                if (!communityAssignMapTMP.containsKey(userCommunityId)) {
                    communityAssignMapTMP.put(userCommunityId, new ArrayList<UserCommunityAssign>());
                }
                /* insert at correct location for sorted list */
                int idx = 0;
                List<UserCommunityAssign> assigns = communityAssignMapTMP.get(userCommunityId);
                for (UserCommunityAssign a : assigns) {
                    if (a.getPriorityorder() >= assign.getPriorityorder()) {
                        break;
                    }
                    idx++;
                }
                assigns.add(idx, assign);
            }
            this.setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            this.setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            // On failure the method returns with status FAIL and the previously loaded maps still
            // in place.
            handleFailureEvent(e);
            return;
        }
        if (this.okay()) {
            // only update real map if we successfully initialized
            try {
                // Grab the write lock
                lock.acquireWriteLock();
                // All three references are replaced together under the write lock, so a reader
                // sees either the old set of maps or the new set, never a mix.
                assignMap = assignMapTMP;
                instanceAssignMap = instanceAssignMapTMP;
                communityAssignMap = communityAssignMapTMP;
            } finally {
                // Give up the write lock
                lock.releaseWriteLock();
            }
        }
    }
    
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        boolean locked = false;
        String tableName = event.getTableName();
        // Events for other tables, or with no operation, are ignored without logging.
        if (this.getDependentTables().contains(tableName) && operation != null) {
            Long id = event.getKey();
            if (log.isFineEnabled()) log.fine(UserCommunityDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
            UserCommunityAssign oldAssign = null;
            UserCommunityAssign newAssign = null;
            try {
                lock.acquireWriteLock();
                locked = true;
                try {
                    // Every operation first removes the cached row, so an UPDATE is handled as
                    // removal plus reload and a DELETE ends here. Both index lists exist for any
                    // row in assignMap because they are filled alongside it.
                    oldAssign = assignMap.remove(id);
                    if (oldAssign != null) {
                        Long instanceId = oldAssign.getAsmInstance_id();
                        Long communityId = oldAssign.getAsmusercommunity_id();
                        List<UserCommunityAssign> assigns = instanceAssignMap.get(instanceId);
                        assigns.remove(oldAssign);
                        if (assigns.isEmpty()) {
                            instanceAssignMap.remove(instanceId);
                        }
                        assigns = communityAssignMap.get(communityId);
                        assigns.remove(oldAssign);
                        if (assigns.isEmpty()) {
                            communityAssignMap.remove(communityId);
                        }
                    } else if (operation != DAOReplicationEvent.OperationType.INSERT) {
                        log.warn("AssignList was null for " + operation + "; we are probably out of sync");
                    }
                    if (operation == DAOReplicationEvent.OperationType.INSERT || operation == DAOReplicationEvent.OperationType.UPDATE) {
                        Object[] params = {id};
                        Map<Long, UserCommunityAssign> map = (Map<Long, UserCommunityAssign>)
                            dataSource.executeQuery(getUserCommunityAssign, params, userCommunityAssignMapper);
                        newAssign = map.get(id);
                        if (newAssign != null) {
                            if (log.isFinerEnabled()) log.finer("Retrieved new community assignment " + newAssign);
                            assignMap.put(id, newAssign);
                            Long instanceId = newAssign.getAsmInstance_id();
                            Long userCommunityId = newAssign.getAsmusercommunity_id();
                            if (!instanceAssignMap.containsKey(instanceId)) {
                                instanceAssignMap.put(instanceId, new ArrayList<UserCommunityAssign>());
                            }
                            instanceAssignMap.get(instanceId).add(newAssign);
                            if (!communityAssignMap.containsKey(userCommunityId)) {
                                communityAssignMap.put(userCommunityId, new ArrayList<UserCommunityAssign>());
                            }
                            communityAssignMap.get(userCommunityId).add(newAssign);
                            // Appends and then re-sorts the whole list, unlike init's positional
                            // insert.
                            Collections.sort(communityAssignMap.get(userCommunityId), new UserCommunityAssign.PriorityComparator());                         
                        } else {
                            // A missing row for an INSERT or UPDATE is treated like a query
                            // failure and leads to a full re-initialization.
                            throw new DMException("Data does not exist for " + operation + " event");
                        }
                    }
                } catch (DMException e) {
                    // The write lock is released before reinit, and locked is cleared so the
                    // finally block does not release it a second time.
                    if (locked) {
                        lock.releaseWriteLock();
                        locked =false;
                    }
                    log.error("Error updating " + UserCommunityDAO.class.getSimpleName() + " object; re-initializing", e);
                    this.reinit();
                    // When reinit succeeds, execution continues and listeners are still told about
                    // whatever old and new rows were found before the failure.
                    if (!this.okay()) {
                        // re-init failed; listeners are not notified
                        log.error(this.getClass().getSimpleName() + " Update NOT successful!");
                        return;
                    }
                }
            } finally {
                if (locked) {
                    lock.releaseWriteLock();
                    locked =false;
                }
            }
            // Listeners are only called when a row was removed from or added to the cache.
            if (oldAssign != null || newAssign != null) {
                updateListeners(oldAssign, newAssign);
            }
            if (log.isFineEnabled()) log.fine(UserCommunityDAO.class.getSimpleName() + " update successful");
        }
    }

    /**
     * A new list on each call; updateDAO checks event table names against it.
     */
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("asmusercommunityassign");
        return list;
    }
    
    @SMConsole(parameterNames = "instanceId", description = "Get the IDs of User Communities that the given instance belongs to.")
    public List<Long> getUserCommunityIds(long instanceId) {
        List<Long> returnList = new ArrayList<Long>();
        lock.acquireReadLock();
        try {
            List<UserCommunityAssign> assigns = instanceAssignMap.get(instanceId);
            if (assigns != null) {
                for (UserCommunityAssign assign : assigns) {
                    returnList.add(assign.getAsmusercommunity_id());
                }
            }
        } finally {
            lock.releaseReadLock();
        }
        return returnList;
    }

    @SMConsole(description = "Get the IDs of all User Communities containing this Session Manager")
    public List<Long> getMyUserCommunityIds() {
        List<Long> ids = new ArrayList<Long>();
        // If the local instance id is not known, the initial empty list is returned.
        Long instanceId = ((AsmInstanceDAO)getDataMgr(AsmInstanceDAO.class)).getMyInstanceId();
        if (instanceId != null) {
            ids = this.getUserCommunityIds(instanceId);
        }
        return ids;
    }
 
    @SMConsole(parameterNames = "userCommunityId", description = "Get the IDs of Session Managers in the given User Community.")
    public List<Long> getUserCommAsmInstanceIds(Long userCommunityId) {
        List<Long> returnList = new ArrayList<Long>();
        lock.acquireReadLock();
        try {
            List<UserCommunityAssign> assigns = communityAssignMap.get(userCommunityId);
            if (assigns != null) {
                for (UserCommunityAssign assign : assigns) {
                    returnList.add(assign.getAsmInstance_id());
                }
            }
        } finally {
            lock.releaseReadLock();
        }
        return returnList;
    }

    @SMConsole(parameterNames = "userCommunityId", description = "Get the ASM instances of Session Managers in the given User Community.")
    public List<UserCommunityAssign> getUserCommAsmInstances(Long userCommunityId) {
        lock.acquireReadLock();
        try {
            List<UserCommunityAssign> assigns = communityAssignMap.get(userCommunityId);
            if (assigns != null) {
                // Returns a copy of the list held in communityAssignMap. A community with no
                // assignments gets a new empty list.
                return new ArrayList<UserCommunityAssign>(assigns);
            }
        } finally {
            lock.releaseReadLock();
        }
        return new ArrayList<UserCommunityAssign>();
    }


    /**
     * Called by other DAOs that this DAO listens to when object changes occur.
     * @param oldObject what used to exist
     * @param newObject what should replace the old object; null if deleted
     */
    public void objectChanged(Object oldObject, Object newObject) {
        // Changes where either side is an AsmInstance are ignored here; any other change rebuilds
        // the whole cache.
        if (!(oldObject instanceof AsmInstance) && !(newObject instanceof AsmInstance)) {
            log.warn("Received unexpected change alert for " + oldObject + " changing to " + newObject + "; re-initializing");
            this.reinit();
        }
    }
    
    /**
     * Returns the live id map itself, not a copy, so callers see later swaps only if they fetch it
     * again.
     */
    protected Object getMainCollection() {
        return assignMap;
    }
    
    protected void handleFailureEvent(Exception e) {
        // Hands the failure from init to the shared alarm handler, passing this DAO as the source.
        GenericAlarmHandler.handleFailureEvent(this, e);
    }
    
}
