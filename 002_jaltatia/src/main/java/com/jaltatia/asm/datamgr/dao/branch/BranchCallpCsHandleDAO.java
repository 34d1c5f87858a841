/*
 * Keeps an in-memory set of enterprise SIP handle strings for a branch and uses it to decide
 * whether a lookup that misses the flex cache is worth a database query. init loads the set after
 * the parent's init. updateDAO adds to or removes from it when csuser rows are updated or cshandle
 * rows are inserted or updated, and falls back to reinit on a database error. getEnterpriseHandle
 * tries the parent's getHandle, then the flex cache, then the set and the database, moving each
 * hit to the head of the cache. A string that no domain still has is dropped lazily during lookup.
 */
package com.jaltatia.asm.datamgr.dao.branch;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.CallpCsHandleDAO;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.IsDeletedHandler;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.loadrulekeys.FilterSurvivabilityServer;
import com.jaltatia.asm.datamgr.loadrulekeys.HandleTypes;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Overrides {@link CsHandleDAO} functionality for a branch installation.
 * 
 * The set of enterprise SIP handles (SIP handles with SIP comm profiles whose comm profile
 * set is not deleted) is kept in memory. {@link CsHandle}s for these handles are retrieved
 * at runtime and cached in the LRU flex cache, as is done in {@link CallpCsHandleDAO}.
 */
@ConsumesLoadRules(key = {FilterSurvivabilityServer.class, HandleTypes.class})
public class BranchCallpCsHandleDAO extends CallpCsHandleDAO {

    private final Logger log = AsmLogger.getLogger(BranchCallpCsHandleDAO.class);
    // Holds handle strings only, without a domain, so a string found here may still have no row in
    // a given domain.
    protected Set<String> enterpriseSipHandles = new HashSet<>();

    // Keeps handles of type sip that have a SIP comm profile in a comm profile set not returned by
    // the deleted-set subquery. A handle with several such profiles yields several rows, which the
    // set mapper collapses into one.
    protected static final String getAllEnterpriseSipHandles = "SELECT h.handle FROM cshandle h,"
            + " cscommprofile cs, cscommprofileset cps WHERE h.cscommprofilesetid=cps.id AND"
            + " cps.id=cs.cscommprofilesetid AND h.cshandletypeid=(SELECT id FROM cshandletypeenum"
            + " WHERE name='sip') AND cs.commprofiletype='SIP' AND cs.cscommprofilesetid NOT IN ("
            + IsDeletedHandler.isDeletedCommProfileSetId + ")";

    // The same set narrowed to one handle string, in any domain.
    protected static final String getEnterpriseSipHandle = getAllEnterpriseSipHandles
            + " AND h.handle=?";
    
    // Unlike the query above, this one does not filter deleted sets; during a csuser update, the
    // per-set deleted flag decides whether these handles are added or removed.
    protected static final String getSipHandlesBySetId = "SELECT cshandle.handle FROM cshandle JOIN"
            + " cscommprofile ON cshandle.cscommprofilesetid=cscommprofile.cscommprofilesetid JOIN"
            + " asmcommprofile ON asmcommprofile.id=cscommprofile.id WHERE cshandle.cshandletypeid"
            + "=(SELECT id FROM cshandletypeenum WHERE name='sip') AND cscommprofile.commprofiletype"
            + "='SIP'  AND cscommprofile.cscommprofilesetid=?";
    
    // Also requires the owning user not to be deleted, so a handle id whose user is deleted or
    // whose profile is not SIP yields no row.
    protected static final String getHandleByHandleId = "SELECT cshandle.handle, cshandle.id FROM cshandle JOIN"
            + " cscommprofile ON cshandle.cscommprofilesetid=cscommprofile.cscommprofilesetid JOIN"
            + " cscommprofileset ON cscommprofile.cscommprofilesetid=cscommprofileset.id JOIN"
            + " csuser ON cscommprofileset.csuserid=csuser.id JOIN"
            + " asmcommprofile ON asmcommprofile.id=cscommprofile.id WHERE cshandle.cshandletypeid"
            + "=(SELECT id FROM cshandletypeenum WHERE name='sip') AND cscommprofile.commprofiletype"
            + "='SIP' AND csuser.isdeleted=false AND cshandle.id=?";
    
    protected static final ResultSetMapper enterpriseSipHandleMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            Set<String> set = new HashSet<>();
            while (rs.next())
                set.add(rs.getString("handle"));
            return set;
        }
    };
    
    // Yields the handle of the first row, or null when the query returns no row.
    protected static final ResultSetMapper handleStringMapper = new ResultSetMapper() {
        
        public Object mapResults(ResultSet rs) throws SQLException {
            if (rs.next())
                return rs.getString("handle");
            return null;
        }
    };
    
    @Override
    public void init() {
        if (log.isFineEnabled())
            log.fine("Initializing " + BranchCallpCsHandleDAO.class.getSimpleName());
        // The parent's init runs first, and the status is then set again from the outcome of this
        // query.
        super.init();
        Set<String> enterpriseSipHandlesTMP = new HashSet<>();
        Object[] params = new Object[0];
        
        // Perform the queries
        try {
            enterpriseSipHandlesTMP = (Set<String>) dataSource.executeQuery(
                    getAllEnterpriseSipHandles, params, enterpriseSipHandleMapper);
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName() + ": " + e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        
        // The new set replaces the old one only on success; on failure the earlier set stays in
        // use.
        if (okay()) {
            try {
                lock.acquireWriteLock();
                enterpriseSipHandles = enterpriseSipHandlesTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }
    
    @Override
    public void updateDAO(DAOTableEvent event) {
        // The parent handles the event first; the rest reacts only to dependent tables with a
        // non-null operation.
        super.updateDAO(event);
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String tableName = event.getTableName();
        if (!getDependentTables().contains(tableName) || operation == null)
            return;

        Long id = event.getKey();
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id));
        boolean locked = false;

        try {
            if ("csuser".equals(tableName)) {
                // Only updates of a user matter here. The user's comm profile sets come back with
                // their deleted flags, and each set's SIP handles go into the removal batch or the
                // addition batch. Removals are applied before additions, so a handle in both a
                // deleted and a live set stays: sets 8 (deleted) and 9 (live) that both hold
                // "1001" leave "1001" in the set.
                if (operation == DAOReplicationEvent.OperationType.UPDATE) {
                    Object[] params = { id };
                    Map<Long, Boolean> userMap = (Map<Long, Boolean>) dataSource
                            .executeQuery(getIdsByUserId, params, userMapper);
                    if (log.isFinestEnabled()) {
                        log.finest(logTag(operation, tableName, id) + "CsCommProfileSets for user now have deleted state: "
                                + userMap);
                    }
                    Set<String> addedHandles = new HashSet<>();
                    Set<String> deletedHandles = new HashSet<>();
                    for (Map.Entry<Long, Boolean> entry : userMap.entrySet()) {
                        params = getHandleParam(entry.getKey());
                        Set<String> handleSet = (Set<String>) dataSource
                                .executeQuery(getSipHandlesBySetId, params, enterpriseSipHandleMapper);
                        if (handleSet != null) {
                            if (entry.getValue())
                                deletedHandles.addAll(handleSet);
                            else
                                addedHandles.addAll(handleSet);
                        }
                    }
                    // The database work is done before the write lock is taken; locked records
                    // that this path holds the lock, so the catch and finally blocks release it
                    // exactly once.
                    lock.acquireWriteLock();
                    locked = true;
                    enterpriseSipHandles.removeAll(deletedHandles);
                    enterpriseSipHandles.addAll(addedHandles);
                }
            } else if ("cshandle".equals(tableName)) {
                String newHandle = null;
                // A DELETE of a handle row is not applied here; the string stays until
                // getEnterpriseHandle finds that no domain still has it.
                if (operation == DAOReplicationEvent.OperationType.INSERT 
                        || operation == DAOReplicationEvent.OperationType.UPDATE) {
                    Object[] params = getHandleParam(id);
                    newHandle = (String) dataSource.executeQuery(getHandleByHandleId, 
                            params, handleStringMapper);
                    if (newHandle != null) {
                        if (log.isFinerEnabled()) {
                            log.finer(logTag(operation, tableName, id) + "Retrieved new Handle " 
                                    + newHandle);
                        }
                        lock.acquireWriteLock();
                        locked = true;
                        enterpriseSipHandles.add(newHandle);
                    }
                }
            }
        } catch (DMException e) {
            // The lock is released before reinit, and locked is cleared so that finally does not
            // release it a second time. If reinit also fails, the method returns without logging
            // success.
            if (locked) {
                lock.releaseWriteLock();
                locked = false;
            }
            log.error(logTag(operation, tableName, id) + "Error updating "
                    + CsHandleDAO.class.getSimpleName() + " object; re-initializing", e);
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Update NOT successful!");
                return;
            }
        } finally {
            if (locked)
                lock.releaseWriteLock();
        }
        if (log.isFineEnabled())
            log.fine(logTag(operation, tableName, id) + "Update successful");
    }
    
    
    @Override
    public CsHandle getEnterpriseHandle(String handleString, long csDomainId) {
        CsHandle csHandle = getHandle(handleString, csDomainId);
        if (csHandle != null)
            return csHandle;

        CsHandle retVal = null;

        // Scan flexCache
        try {
            lock.acquireReadLock();
            for (CsHandle handle : flexCache) {
                if (handle.getCsDomainId() == csDomainId) {
                    // For a foreign domain, compare ignoring case and then check that the
                    // handle matches.
                    if (isForeignDomain(csDomainId)) {
                        if (handle.getHandle().equalsIgnoreCase(handleString) && 
                                handleMatches(handle, handleString)) {
                            retVal = handle;
                            break;
                        }
                    } else {
                        if (handle.getHandle().equals(handleString)) {
                            retVal = handle;
                            break;
                        }
                    }
                }
            }
        } finally {
            lock.releaseReadLock();
        }

        // If the handle was found in the flex cache, acquire the write lock and move it to the head
        // of the cache list
        if (retVal != null) {
            try {
                // The read lock was released before this point, so remove may find nothing;
                // addFirst still puts the handle at the head as the most recently used entry.
                lock.acquireWriteLock();
                flexCache.remove(retVal);
                flexCache.addFirst(retVal);
                pruneFlexCache();
            } finally {
                lock.releaseWriteLock();
            }
            return retVal;
        }

        // Handle was not part of the cache. Check whether it's part of the enterpriseSipHandles
        // set. If not, return null. Otherwise, query the database for the specific handles,
        // and add the matching one to the flexCache.
        boolean known;
        try {
            lock.acquireReadLock();
            known = enterpriseSipHandles.contains(handleString);
        } finally {
            lock.releaseReadLock();
        }
        if (!known)
            return null;
        Object[] params = { csDomainId, handleString };
        Map<Long, CsHandle> map = null;
        try {
            // A query failure is only logged; map stays null and the method returns null without
            // touching the set.
            map = (Map<Long, CsHandle>) dataSource.executeQuery(getHandleByHandle, params,
                    handleMapper);
        } catch (DMException e) {
            log.warn("Exception querying for handle with parameters " + handleString + " "
                    + csDomainId);
        }
        if (map != null) {
            try {
                lock.acquireWriteLock();
                // The first handle that handleMatches accepts is returned; returning inside the
                // try still releases the write lock in finally.
                for (CsHandle handle : map.values()) {
                    if (handleMatches(handle, handleString)) {
                        flexCache.remove(handle);
                        flexCache.addFirst(handle);
                        pruneFlexCache();
                        return handle;
                    }
                }
            } finally {
                lock.releaseWriteLock();
            }
            //No matching handle was found in this domain; remove it from the
            //enterpriseSipHandles set unless another domain still has it
            Set<String> owners = null;
            try {
                owners = (Set<String>) dataSource.executeQuery(getEnterpriseSipHandle,
                        new Object[] { handleString }, enterpriseSipHandleMapper);
            } catch (DMException e) {
                log.warn("Exception querying for handle " + handleString + " in any domain");
            }
            // An empty result means no domain has the string any more, so it is removed and later
            // lookups for it return null without a query. A null result, from a failed query,
            // leaves the set as it is. Example: with "alice" in the set, no matching row in domain
            // 5 and none in any domain, "alice" is removed.
            if (owners != null && owners.isEmpty()) {
                try {
                    lock.acquireWriteLock();
                    enterpriseSipHandles.remove(handleString);
                } finally {
                    lock.releaseWriteLock();
                }
            }
        }
        return null;
    }
    
    @SMConsole (description = "Get all enterprise Sip Handles on a BSM.")
    public Set<String> getAllEnterpriseSipHandles() {
        lock.acquireReadLock();
        try {
            return new HashSet<>(enterpriseSipHandles);
        } finally {
            lock.releaseReadLock();
        }
    }
    
    @SMConsole (description = "Get flexCache.")
    public LinkedList<CsHandle> getFlexCache() {
        lock.acquireReadLock();
        try {
            return flexCache;
        } finally {
            lock.releaseReadLock();
        }
    }
}
