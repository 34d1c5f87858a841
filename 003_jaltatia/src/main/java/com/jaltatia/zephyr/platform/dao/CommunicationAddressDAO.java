/*
 * Caches, per user ID, every communication address (handle) produced by joining user, profile-set,
 * handle and domain rows, plus a map from domain ID to domain name. init fills both caches with
 * full-table queries and swaps them in under the inherited write lock. updateDAO then takes
 * CSHANDLE and CSDOMAIN table events, re-reads the one affected row, patches the cache and passes
 * the old and new values to updateListeners. getCommAddresses reads both maps under the read lock
 * to build "handle" or "handle@domain" strings. Every swap, patch and read shown here holds the
 * inherited lock.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.CommunicationAddress;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * This DAO stores all communication addresses of Zephyr users and their corresponding domains
 * 
 */
public class CommunicationAddressDAO extends DataAccessObject
{

    private final Logger log = AsmLogger.getLogger(CommunicationAddressDAO.class);
    //tables
    private static final String CSDOMAIN = "CSDOMAIN";
    /**
     * These names are matched case-insensitively against incoming table events and, lower-cased,
     * form the dependent table list.
     */
    private static final String CSHANDLE = "CSHANDLE";

    /**
     * Inner join: a handle appears only if its profile set links to a user and its domain row
     * exists. The column aliases, with DOMIANID spelled as it is, are the labels the mappers read,
     * so an alias renamed here must be renamed in the mappers too.
     */
    private static final String GET_COMM_ADDRESSES =
        "SELECT CSUSER.ID as USERID, CSHANDLE.ID AS HANDLEID, CSHANDLE.HANDLE, CSDOMAIN.ID AS DOMIANID, CSHANDLE.CSHANDLESUBTYPEID, CSHANDLE.CSHANDLETYPEID, CSCOMMPROFILESET.ID AS CSCOMMPROFILESETID FROM CSUSER, CSCOMMPROFILESET, CSHANDLE, CSDOMAIN WHERE CSUSER.ID=CSCOMMPROFILESET.CSUSERID AND CSHANDLE.CSCOMMPROFILESETID=CSCOMMPROFILESET.ID AND CSHANDLE.CSDOMAINID=CSDOMAIN.ID";

    /**
     * The same join narrowed to one handle row; both the insert and the update event paths use it.
     */
    private static final String GET_COMM_ADDRESSES_BY_HANDLE_ID =
        "SELECT CSUSER.ID as USERID, CSHANDLE.ID AS HANDLEID, CSHANDLE.HANDLE, CSDOMAIN.ID AS DOMIANID, CSHANDLE.CSHANDLESUBTYPEID, CSHANDLE.CSHANDLETYPEID, CSCOMMPROFILESET.ID AS CSCOMMPROFILESETID FROM CSUSER, CSCOMMPROFILESET, CSHANDLE, CSDOMAIN WHERE CSUSER.ID=CSCOMMPROFILESET.CSUSERID AND CSHANDLE.CSCOMMPROFILESETID=CSCOMMPROFILESET.ID AND CSHANDLE.CSDOMAINID=CSDOMAIN.ID AND CSHANDLE.ID=?";

    private static final String GET_DOMAINS_BY_ID = "SELECT ID, DOMAINNAME FROM CSDOMAIN WHERE ID=?";
    private static final String GET_DOMAINS = "SELECT ID, DOMAINNAME FROM CSDOMAIN";

    /**
     * Map for storing UserID associated with list of all the communications address under it
     */
    private Map<Long, List<CommunicationAddress>> userIdTocommAddressMap =
        new ConcurrentHashMap<Long, List<CommunicationAddress>>();
    /**
     * Domain ID to domain name; getCommAddresses reads it to build the domain part.
     */
    private Map<Long, String> domains = new ConcurrentHashMap<Long, String>();

    /**
     * Mapper for CommunicationAddress
     * 
     */
    public static class CommunicationAddressMapper implements ResultSetMapper
    {

        /**
         * Groups rows by user: a user's first row creates its list and later rows append to it.
         * Example: rows (user 7, handle 1), (user 7, handle 2), (user 9, handle 3) give {7=[1,2],
         * 9=[3]}.
         */
        public Map<Long, List<CommunicationAddress>> mapResults(ResultSet results) throws SQLException,
            DMException
        {
            Map<Long, List<CommunicationAddress>> userIdTocommAddressMapTmp =
                new ConcurrentHashMap<Long, List<CommunicationAddress>>();
            while (results.next()) {
                Long id = (Long) results.getObject("USERID");

                CommunicationAddress commAddress =
                    new CommunicationAddress(results.getLong("HANDLEID"), results.getString("HANDLE"),
                        results.getLong("USERID"), results.getLong("DOMIANID"));

                List<CommunicationAddress> commAddresses = userIdTocommAddressMapTmp.get(id);
                if (commAddresses == null || commAddresses.isEmpty()) {
                    commAddresses = new ArrayList<CommunicationAddress>();
                    commAddresses.add(commAddress);
                    userIdTocommAddressMapTmp.put(id, commAddresses);
                } else {
                    commAddresses.add(commAddress);
                }
            }

            // Returns null, not an empty map, when the query yields no rows.
            if (!userIdTocommAddressMapTmp.isEmpty())
                return userIdTocommAddressMapTmp;
            else
                return null;
        }
    }

    protected final ResultSetMapper getCommunicationAddressMapperByHandleId()
    {

        return new ResultSetMapper() {

            // Reads at most the first row. A handle that no longer satisfies the join yields null,
            // and callers then leave the cache alone.
            public CommunicationAddress mapResults(ResultSet results) throws SQLException, DMException
            {
                if (results.next()) {

                    return new CommunicationAddress(results.getLong("HANDLEID"), results.getString("HANDLE"),
                            results.getLong("USERID"), results.getLong("DOMIANID"));
                } else {
                    return null;
                }
            }
        };

    }

    protected ResultSetMapper getDomainMapper()
    {
        return new ResultSetMapper() {

            public Map<Long, String> mapResults(ResultSet results) throws SQLException, DMException
            {
                // An empty CSDOMAIN gives null, not an empty map; init then substitutes an empty
                // map.
                Map<Long, String> domainsTmp = new HashMap<Long, String>();
                while (results.next()) {
                    domainsTmp.put(results.getLong("ID"), results.getString("DOMAINNAME"));
                }
                if (!domainsTmp.isEmpty())
                    return domainsTmp;
                else
                    return null;
            }
        };
    }

    protected final ResultSetMapper getDomainMapperByID()
    {
        return new ResultSetMapper() {

            public String mapResults(ResultSet results) throws SQLException, DMException
            {
                // Returns the first non-null DOMAINNAME among the rows, or null when there is
                // none, so a row whose name is null is never cached.
                while (results.next()) {
                    if (results.getString("DOMAINNAME") != null) {
                        return results.getString("DOMAINNAME");
                    }
                }
                return null;
            }
        };
    }

    public void init()
    {
        CommunicationAddressMapper commAddressMapper = new CommunicationAddressMapper();
        Map<Long, List<CommunicationAddress>> userIdTocommAddressMapTmp;
        Map<Long, String> domainsTmp;
        try {
            Object[] params = {};
            userIdTocommAddressMapTmp =
                (Map<Long, List<CommunicationAddress>>) dataSource.executeQuery(GET_COMM_ADDRESSES, params,
                    commAddressMapper);

            domainsTmp = (Map<Long, String>) dataSource.executeQuery(GET_DOMAINS, params, getDomainMapper());

        } catch (DMException e) {
            // A failed query sets FAIL and returns before the swap, so the previously loaded
            // caches stay in use.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            return;
        }
        // Both queries must succeed before either cache is replaced. Both maps are assigned under
        // one write lock, so getCommAddresses never sees new addresses paired with old domains.
        setStatus(DataMgr.Status.OKAY);
        lock.acquireWriteLock();
        try {
            // An empty table makes the mapper return null; the cache is then replaced by an empty
            // one.
            userIdTocommAddressMap = userIdTocommAddressMapTmp != null ? userIdTocommAddressMapTmp
                : new ConcurrentHashMap<Long, List<CommunicationAddress>>();
            domains = domainsTmp != null ? domainsTmp : new ConcurrentHashMap<Long, String>();
        } finally {
            lock.releaseWriteLock();
        }

    }

    public List<String> getDependentTables()
    {
        // The names are lower-cased here; updateDAO compares table names ignoring case.
        return Arrays.asList(CSDOMAIN.toLowerCase(), CSHANDLE.toLowerCase());
    }

    protected Object getMainCollection()
    {
        // Returns the live user map itself, not a copy.
        return userIdTocommAddressMap;
    }

    public void updateDAO(DAOTableEvent tableEvent)
    {
        if (log.isFineEnabled()) {
            log.fine("Communication Address DAO event: " + tableEvent);
        }

        String tableName = tableEvent.getTableName();
        OperationType operation = tableEvent.getOperation();
        Long id = tableEvent.getKey();

        // Events with no operation type are ignored, and events for any other table have no
        // effect.
        if (operation != null) {
            if (tableName.equalsIgnoreCase(CSHANDLE)) {
                updateCsHandle(operation, id);
            }
            if (tableName.equalsIgnoreCase(CSDOMAIN)) {
                updateDomain(operation, id);
            }
        }
    }

    private void updateDomain(OperationType operation, Long id)
    {
        // If both values stay null, nothing changed and the listener call at the end is skipped.
        String oldObject = null;
        String newObject = null;
        // Delete the CSDomain Map
        if (operation.equals(OperationType.DELETE)) {
            try {
                lock.acquireWriteLock();
                oldObject = domains.remove(id);
            } finally {
                lock.releaseWriteLock();
            }

        }
        // Insert or Update the CS Domain map
        if (operation.equals(OperationType.UPDATE) || operation.equals(OperationType.INSERT)) {
            // INSERT and UPDATE are handled alike: the name is re-read and written over any cached
            // value. oldObject stays null here, so on an update listeners receive only the new
            // name. A missing row or a null name leaves the cache untouched and fires no listener.
            try {
                Object[] params = { id };
                newObject = (String) dataSource.executeQuery(GET_DOMAINS_BY_ID, params, getDomainMapperByID());

                if (newObject != null) {
                    lock.acquireWriteLock();
                    try {
                        domains.put(id, newObject);
                    } finally {
                        lock.releaseWriteLock();
                    }
                }
            } catch (DMException e) {
                // A failed query is logged and swallowed; newObject stays null, so no listener is
                // called.
                log.error("Error while updating Cache for table CSDOMAIN " + e.getMessage());
            }
        }

        if ((oldObject != null) || (newObject != null)) {
            updateListeners(oldObject, newObject);
        }
    }

    private void updateCsHandle(OperationType operation, Long id)
    {
        CommunicationAddress oldObject = null;
        CommunicationAddress newObject = null;
        // Delete - Find the deleted (oldObject) CS Handle
        if (operation.equals(OperationType.DELETE)) {
            oldObject = handleCSHandleDelete(id);
        }
        // Update - Find the deleted (oldObject) and updated (newObject) CS Handle
        if (operation.equals(OperationType.UPDATE)) {
            // The handle is re-read first. If it no longer satisfies the join, the cache is not
            // touched and oldObject stays null, so the cached entry stays as it was and no
            // listener fires.
            try {
                Object[] params = { id };
                newObject =
                    (CommunicationAddress) dataSource.executeQuery(GET_COMM_ADDRESSES_BY_HANDLE_ID, params,
                        getCommunicationAddressMapperByHandleId());
                if (newObject != null) {
                    lock.acquireWriteLock();
                    try {

                        // Every user's list is searched for the old entry, since the handle may
                        // have moved to another user. A user with no list yet gets a new one.
                        List<CommunicationAddress> handleToCommAddressList =
                            userIdTocommAddressMap.get(newObject.getUserId());

                        // Removal runs before the add, so when the handle stays with the same
                        // user, its old entry leaves that user's list and the fresh entry is
                        // appended. If several lists held the handle, every copy is removed and
                        // oldObject is the last one found.
                        for (List<CommunicationAddress> userList : userIdTocommAddressMap.values()) {
                            CommunicationAddress deletedHandle = getDeletedHandle(id, userList);
                            if (deletedHandle != null) {
                                userList.remove(deletedHandle);
                                oldObject = deletedHandle;
                            }
                        }
                        if (handleToCommAddressList == null) {
                            handleToCommAddressList = new ArrayList<CommunicationAddress>();
                            userIdTocommAddressMap.put(newObject.getUserId(), handleToCommAddressList);
                        }
                        handleToCommAddressList.add(newObject);
                    } finally {
                        lock.releaseWriteLock();
                    }
                }
            } catch (DMException e) {
                log.error("Error while updating Cache for table CSDOMAIN " + e.getMessage());
            }
        }

        // Insert - Find the new added CS Handle
        if (operation.equals(OperationType.INSERT)) {
            newObject = handleCSHandleInsert(id);
        }

        // Only callListeners if necessary
        if ((oldObject != null) || (newObject != null)) {
            // Listeners receive (old, null) for a delete, (old or null, new) for an update, and
            // (null, new) for an insert.
            updateListeners(oldObject, newObject);
        }
    }

    /**
     * Appends the inserted handle to its user's list, creating a list when the user has none or
     * has an empty one. Returns the new entry, or null when the row is missing or the query fails.
     */
    private CommunicationAddress handleCSHandleInsert(Long id)
    {
        CommunicationAddress newObject = null;
        Object[] params = { id };
        try {
            newObject = (CommunicationAddress) dataSource.executeQuery(GET_COMM_ADDRESSES_BY_HANDLE_ID, params,
                getCommunicationAddressMapperByHandleId());

            if (newObject != null) {
                lock.acquireWriteLock();
                try {

                    List<CommunicationAddress> handleToCommAddresses = userIdTocommAddressMap.get(newObject.getUserId());
                    if (handleToCommAddresses == null || handleToCommAddresses.isEmpty()) {
                        // If user's first new address
                        handleToCommAddresses = new ArrayList<CommunicationAddress>();
                        handleToCommAddresses.add(newObject);
                        userIdTocommAddressMap.put(newObject.getUserId(), handleToCommAddresses);
                    } else {
                        // Regular update of the cache
                        handleToCommAddresses.add(newObject);
                    }
                } finally {
                    lock.releaseWriteLock();
                }
            }
        } catch (DMException e) {
            log.error("Error while updating Cache for table CSDOMAIN " + e.getMessage());
        }
        return newObject;
    }

    /**
     * Scans every user's list under the write lock and removes each entry with this handle ID; a
     * list emptied this way stays in the map. Returns the last entry removed, or null if no list
     * held the ID.
     */
    private CommunicationAddress handleCSHandleDelete(Long id)
    {
        CommunicationAddress oldObject = null;
        try {
            lock.acquireWriteLock();
            for (List<CommunicationAddress> handleTocommAddress : userIdTocommAddressMap.values()) {
                CommunicationAddress deletedHandle = getDeletedHandle(id, handleTocommAddress);
                if (deletedHandle != null) {
                    handleTocommAddress.remove(deletedHandle);
                    oldObject = deletedHandle;
                }
            }
        } finally {
            lock.releaseWriteLock();
        }
        return oldObject;
    }

    private CommunicationAddress getDeletedHandle(Long id, List<CommunicationAddress> handleTocommAddress)
    {
        // Linear search that returns the first entry whose handle ID equals id, or null.
        for (CommunicationAddress commAddress : handleTocommAddress) {
            if (commAddress.getHandleId().equals(id)) {
                return commAddress;
            }
        }
        return null;
    }

    @SMConsole(description = "Get comm addresses of user ID")
    public List<String> getCommAddresses(Long userId)
    {
        List<String> commAddresses = new ArrayList<String>();
        lock.acquireReadLock();
        try {
            if (userIdTocommAddressMap.get(userId) == null || userIdTocommAddressMap.get(userId).isEmpty())
                return commAddresses;

            for (CommunicationAddress commAddress : userIdTocommAddressMap.get(userId)) {
                if (!StringUtils.isEmpty(commAddress.getHandleName())) {
                    if (commAddress.getDomainId() == null || (domains == null)
                        || StringUtils.isEmpty(domains.get(commAddress.getDomainId()))
                        || "__foreign__".equalsIgnoreCase(domains.get(commAddress.getDomainId()))) {
                        commAddresses.add(commAddress.getHandleName());
                    } else {
                        commAddresses
                            .add(commAddress.getHandleName() + "@" + domains.get(commAddress.getDomainId()));

                    }
                }
            }
        } finally {
            lock.releaseReadLock();
        }
        return commAddresses;
    }

}
