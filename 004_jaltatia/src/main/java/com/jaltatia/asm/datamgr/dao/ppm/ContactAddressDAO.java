/*
 * Caches two id-to-name lookup tables, contact categories and contact types, in maps held by this
 * DAO. init loads both tables in full. updateDAO then patches one entry at a time as replication
 * events arrive for either table. The two name getters read the maps under the inherited read
 * lock, and init and updateDAO change them under the write lock. A failed patch falls back to a
 * full reinit. getIdsFromCsContactAddressId queries the database directly and never touches the
 * cached maps.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.ppm.ContactAddress;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAddressDAO extends DataAccessObject
{

    private final static Logger                  log                     = AsmLogger.getLogger(ContactAddressDAO.class);

    /**
     * init replaces these maps with new instances rather than clearing them, while updateDAO edits
     * them in place; every access goes through the inherited lock.
     */
    private Map<Long, String>                    contactCategoryNamesMap = new HashMap<Long, String>();
    private Map<Long, String>                    contactTypeNamesMap     = new HashMap<Long, String>();

    /* Parameterized queries */
    public static final String                   getAllContactCategoryNames       = "SELECT id, name FROM cscontactcategoryenum";
    public static final String                   getContactCategoryName           = "SELECT name FROM cscontactcategoryenum WHERE id = ?";
    public static final String                   getAllContactTypeNames           = "SELECT id, name FROM cscontacttypeenum";
    public static final String                   getContactTypeName               = "SELECT name  FROM cscontacttypeenum WHERE id = ?";
    /**
     * Unlike the "?" queries, the ":Id" marker is filled by text replacement in
     * getIdsFromCsContactAddressId, so it is not bound as a parameter.
     */
    public static final String                   getIdsFromContactAddressId       = "SELECT cscontactid, csprivatecontactinfoid from cscontactaddress where id=:Id";

    protected ResultSetMapper getNamesMapper() {
        return namesMapper;
    }

    /**
     * Builds one map from every row. For a duplicate id, the later row wins through HashMap.put,
     * and an empty result gives an empty map. init casts the result to HashMap, so this must keep
     * returning a HashMap.
     */
    private static final ResultSetMapper namesMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(java.sql.ResultSet rs) throws java.sql.SQLException {
            HashMap<Long, String> map = new HashMap<Long, String>();

            while (rs.next()) {
                Long id = rs.getLong("id");
                map.put(id, rs.getString("name"));
            }

            return map;
        }
    };

    protected ResultSetMapper getNameMapper() {
        return nameMapper;
    }

    /**
     * Only the first row is read. No row yields null, which updateDAO treats as nothing to put
     * back, so the entry stays removed.
     */
    protected static final ResultSetMapper nameMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(java.sql.ResultSet rs) throws java.sql.SQLException {
            if (rs.next()) {
                return rs.getString("name");
            }
            else {
                return null;
            }
        }
    };

    protected ResultSetMapper getIdsMapper() {
        return idsMapper;
    }

    /**
     * Flattens each row into two consecutive entries: contact id, then private contact info id.
     * For example, one matching row (5, 9) gives [5, 9] and two rows give four entries. getLong
     * returns 0 for SQL NULL, so a null column appears as 0.
     */
    private static final ResultSetMapper idsMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(java.sql.ResultSet rs) throws java.sql.SQLException {
            ArrayList<Long> list = new ArrayList<Long>();

            while (rs.next()) {
                Long contactId    = rs.getLong("cscontactid");
                Long pciId        = rs.getLong("csprivatecontactinfoid");
                list.add(contactId);
                list.add(pciId);
            }

            return list;
        }
    };

    /**
     * These are the only tables updateDAO reacts to; events for any other table return early. A
     * new list is built on each call.
     */
    @Override
    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add("cscontactcategoryenum");
        list.add("cscontacttypeenum");
        return list;
    }

    /**
     * Applies one row change to the matching map. It removes the cached entry for the event key,
     * then, unless the operation is DELETE, re-reads the name and puts it back if the query found
     * one.
     */
    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        final String fcn_name = ContactAddressDAO.class.getSimpleName() + ".updateDAO: ";
        final boolean isFine = log.isFineEnabled();
        final boolean isFiner = log.isFinerEnabled();

        final DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        final String tableName = tableEvent.getTableName();
        final Long id = tableEvent.getKey();

        if (isFine) {
            log.fine(logTag(operation, tableName, id));
        }

        // An event with a null operation is also ignored.
        if (!getDependentTables().contains(tableName) || operation == null) {
            return;
        }

        // Instead of refreshing the entire map on any modification, only the changed element is updated
        boolean lockHeld = false;

        try {
            String name = null;
            ContactAddress contactAddress = null;

            Object[] params = new Object[] {id};

            // The category name is looked up before taking the write lock
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                name = (String) dataSource.executeQuery(getContactCategoryName, params, getNameMapper());
            }

            lock.acquireWriteLock();
            lockHeld = true;

            // The remove runs for every operation, so an insert or update whose lookup returned
            // null leaves the id absent rather than holding the old name.
            if (tableName.equals("cscontactcategoryenum")) {
                String oldName = contactCategoryNamesMap.remove(id);

                // A DELETE for an id the cache never held means an earlier change was missed; it
                // is only logged here, not repaired.
                if (oldName == null && operation == DAOReplicationEvent.OperationType.DELETE) {
                    log.warn(fcn_name + ": name was null for " + tableEvent.getOperation() + " operation with id of: " + id + "; we are probably out of sync");
                }

                if (operation != DAOReplicationEvent.OperationType.DELETE && name != null) {
                    if (isFiner) {
                        log.finer("Retrieved new name: " + name + "for id = " + id);
                    }

                    contactCategoryNamesMap.put(id, name);
                }
            }
            // Not an else branch, but a table name can only match one of the two checks. This
            // branch resets name and does its own lookup.
            if (tableName.equals("cscontacttypeenum")) {
                name = null;

                name = contactTypeNamesMap.remove(id);

                if (name == null && operation == DAOReplicationEvent.OperationType.DELETE) {
                    log.warn(fcn_name + ": name was null for " + tableEvent.getOperation() + " operation with id of: " + id + "; we are probably out of sync");
                }

                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    // Unlike the category lookup, this query runs while the write lock is held, so
                    // readers wait for it.
                    name = (String) dataSource.executeQuery(getContactTypeName, params, getNameMapper());

                    if (name != null) {
                        if (isFiner) {
                            log.finer("Retrieved new name: " + name + "for id = " + id);
                        }

                        contactTypeNamesMap.put(id, name);
                    }
                }
            }
        }
        catch (Exception e) {
            // Releasing here, and clearing the flag, lets reinit run without this method holding
            // the write lock and stops the finally block from releasing a second time.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error("Error updating " + logTag(operation, tableName, id) + "; re-initializing. e = ", e);
            // The result is checked through okay(), since init reports failure by status rather
            // than by throwing.
            reinit();
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
            }
        }
        finally {
            if (lockHeld) {
                lock.releaseWriteLock();
            }

            if (isFine) {
                log.fine(fcn_name + " update successful");
            }
        }
    }

    @Override
    public Object getMainCollection() {
        return null;
    }

    @Override
    public synchronized void init() {
        final String fcn_name = ContactAddressDAO.class.getSimpleName() + ".init: ";
        final boolean isFine = log.isFineEnabled();

        if (isFine) {
            log.fine(fcn_name);
        }

        final Object[] params = new Object[] {};

        HashMap<Long, String> contactCategoryNamesMapTMP = null, contactTypeNamesMapTMP = null;

        try {
            contactCategoryNamesMapTMP = (HashMap<Long, String>) dataSource.executeChunkedQuery(getAllContactCategoryNames, params, getNamesMapper(), 10000, 30000);
            contactTypeNamesMapTMP = (HashMap<Long, String>) dataSource.executeChunkedQuery(getAllContactTypeNames, params, getNamesMapper(), 10000, 30000);

            setStatus(DataMgr.Status.OKAY);
        }
        catch (DMException e) {
            // Returning here skips the swap, leaving the maps as they were, with the status set to
            // FAIL and an alarm raised.
            setStatus(DataMgr.Status.FAIL);
            log.error(fcn_name + "Error ", e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        if (okay()) {
            try {
                // Both references are swapped within one write-lock hold, so a reader never sees a
                // new category map paired with an old type map.
                lock.acquireWriteLock();
                contactCategoryNamesMap = contactCategoryNamesMapTMP;
                contactTypeNamesMap = contactTypeNamesMapTMP;
            }
            finally {
                lock.releaseWriteLock();
            }
        }
    }

    public String getContactCategoryName(Long id) {
        try {
            lock.acquireReadLock();
            // A null id and an unknown id both give null. The read lock lets lookups run
            // concurrently but blocks them during a swap or a patch.
            if (id == null || !contactCategoryNamesMap.containsKey(id)) {
                return null;
            }
            return contactCategoryNamesMap.get(id);
        }
        finally {
            lock.releaseReadLock();
        }
    }

    public String getContactTypeName(Long id) {
        try {
            lock.acquireReadLock();
            if (id == null || !contactTypeNamesMap.containsKey(id)) {
                return null;
            }
            return contactTypeNamesMap.get(id);
        }
        finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Returns null if the query throws DMException and an empty list if no row matches. Otherwise
     * it returns pairs as built by idsMapper.
     */
    public List<Long> getIdsFromCsContactAddressId(Long csContactAddressId) {
        final String fcn_name = "getIdsFromCsContactAddressId";
        final boolean isFine = log.isFineEnabled();

        if (isFine) {
            log.fine("getIdsFromCsContactAddressId");
        }
        List<Long> contactIdsList = null;

        final Object[] params = new Object[] {};
        // csContactAddressId must not be null, because unboxing it for Long.toString would throw.
        // For example, 42 yields "... where id=42". The ":Id" pattern holds no regex
        // metacharacters, so replaceAll matches it literally.
        String query = getIdsFromContactAddressId.replaceAll(":Id", Long.toString(csContactAddressId));

        try {
            contactIdsList = (List<Long>) dataSource.executeChunkedQuery(query, params, getIdsMapper(), 10000, 30000);
        }
        catch (DMException e) {
            log.error("getIdsFromCsContactAddressId: Caught DMException " + e, e);
        }
        return contactIdsList;
    }

    @Override
    public int numChangesBeforeReinit() {
        return Integer.MAX_VALUE; // effectively disables reinit after a number of changes
    }
}
