/*
 * Caches the rows of the asm_remote_client_address table in a map keyed by row id and answers
 * lookups that match an address against the cached patterns. init loads the whole table and swaps
 * the map in, and updateDAO patches single rows from replication events. objectChanged listens for
 * address mapping group changes, and when a group is deleted it calls cascadeDeleteDAO to drop
 * every cached row in that group. Writers hold the inherited write lock while changing the map,
 * and each lookup holds the read lock for its whole scan. init first obtains
 * AsmAddressMappingGroupDAO so that the group DAO is initialized before this one loads.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmAddressMappingGroupParm;
import com.jaltatia.asm.datamgr.objectapi.AsmRemoteClientAddressParm;
import com.jaltatia.asm.datamgr.objectapi.FQDNOrIpAddr;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * accessing asm_remote_client_address table of ASM DB
 */
public class AsmRemoteClientAddressDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(AsmRemoteClientAddressDAO.class);
    /**
     * <Identity, AsmRemoteClientAddressParm>
     */
    protected Map<Long, AsmRemoteClientAddressParm> asmRemoteClientAddressMap;
    public static final String queryAsmRemoteClientAddress =
        "SELECT id, pattern, address_mapping_group_id, proxy_type, securable FROM asm_remote_client_address";
    
    public static final String getAsmRemoteClientAddressById =
        "SELECT id, pattern, address_mapping_group_id, proxy_type, securable FROM asm_remote_client_address WHERE id = ?";
    
    /**
     * isOrigAddressSBC returns this group id when no cached pattern matches the address.
     */
    public static final long defaultGroupId = -99;
    protected final String REMOTE_CLIENT_ADDRESS_TABLE = "asm_remote_client_address";

    public AsmRemoteClientAddressDAO() {
        asmRemoteClientAddressMap = new HashMap<Long, AsmRemoteClientAddressParm>();
    }

    /**
     * Expose ASM Remote Client Address Mapper
     * 
     * @return the mapper for multiple asm_remote_client_address rows
     */
    public static ResultSetMapper getAsmRemoteClientAddressesMapper() {
        return asmRemoteClientAddressesMapper;
    }

    /**
     * Return the Mapper for a single row of the asm_remote_client_address table
     * 
     * @return the single-row mapper
     */
    public static ResultSetMapper getAsmRemoteClientAddressMapper() {
        return asmRemoteClientAddressMapper;
    }

    @Override
    public Object getMainCollection() {
        // Returns null instead of exposing the cache.
        return null;
    }

    /**
     * mapper for asm_remote_client_address table to map multiple rows to parameters
     */
    private static final ResultSetMapper asmRemoteClientAddressesMapper = new ResultSetMapper() {

        // Reads every row into a new HashMap keyed by id, so a repeated id keeps the later row.
        // getLong turns a NULL address_mapping_group_id into group 0.
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmRemoteClientAddressParm> map =
                new HashMap<Long, AsmRemoteClientAddressParm>();
            AsmRemoteClientAddressParm asmRemoteClientAddrParms = null;
            Long groupId;
            String pattern, proxy_type;
            while (rs.next()) {
                Long id = rs.getLong("id");
                groupId = rs.getLong("address_mapping_group_id");
                pattern = rs.getString("pattern");
                proxy_type = rs.getString("proxy_type");
                asmRemoteClientAddrParms = new AsmRemoteClientAddressParm(id, pattern, groupId,
                                                                          proxy_type,
                                                                          rs.getBoolean("securable"));
                map.put(id, asmRemoteClientAddrParms);
            }
            return map;
        }
    };
    /**
     * mapper for asm_remote_client_address table to map single row
     */
    private static final ResultSetMapper asmRemoteClientAddressMapper = new ResultSetMapper() {

        public Object mapResults(ResultSet rs) throws SQLException {
            // Reads only the first row. It returns null when the by-id query finds nothing, which
            // updateDAO treats as a row that no longer exists.
            if (rs.next()) {
                Long id = rs.getLong("id");
                Long groupId = rs.getLong("address_mapping_group_id");
                String pattern = rs.getString("pattern");
                String proxy_type = rs.getString("proxy_type");
                return new AsmRemoteClientAddressParm(id, pattern, groupId, proxy_type,
                    rs.getBoolean("securable"));
            }
            return null;
        }
    };

    @Override
    public void init() {
        String fcn_name = AsmRemoteClientAddressDAO.class.getSimpleName() + ".init: ";
        boolean isFine = log.isFineEnabled();
        if (isFine) {
            log.fine(fcn_name + "Enter");
        }
        // The returned DAO is not used. The call is made only for its side effect on
        // initialization order.
        getDataMgr(AsmAddressMappingGroupDAO.class); // Ensure AsmAddressMappingGroupDAO is
        // initialized before AsmRemoteClientAddressDAO
        Object[] params = {};
        HashMap<Long, AsmRemoteClientAddressParm> asmRemoteClientAddressMapTMP;
        try {
            // The query runs before any lock is taken, so readers are not blocked during database
            // I/O. The cast relies on the multi-row mapper returning a HashMap.
            asmRemoteClientAddressMapTMP =
                (HashMap) dataSource.executeQuery(queryAsmRemoteClientAddress, params,
                    getAsmRemoteClientAddressesMapper());
            setStatus(DataMgr.Status.OKAY);

        } catch (DMException e) {
            // On failure the status becomes FAIL, an alarm is raised, and the previously cached
            // map stays in place.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error " + fcn_name, e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (okay()) {
            try {
                // The new map is swapped in whole under the write lock, so a reader sees either
                // the complete old map or the complete new one.
                lock.acquireWriteLock();
                asmRemoteClientAddressMap = asmRemoteClientAddressMapTMP;
            } finally {
                lock.releaseWriteLock();
                if (isFine) {
                    log.fine(fcn_name + "completed");
                }
            }
        }
    }

    /**
     * The event key here is an address mapping group id, not a row id. Every cached entry whose
     * group equals it is removed. For example, with entries 1 in group 7, 2 in group 3 and 3 in
     * group 7, an event with key 7 leaves only entry 2.
     */
    private void cascadeDeleteDAO(DAOTableEvent tableEvent) {
        String fcn_name = AsmRemoteClientAddressDAO.class.getSimpleName() + ".cascadeDeleteDAO: ";
        boolean isFine = log.isFineEnabled();

        final DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        long id = tableEvent.getKey();

        if (isFine) {
            log.fine(fcn_name + operation + " operation on table " + tableName + " with key " + id);
        }
        // objectChanged builds its event with this DAO's own table name, so the filter passes for
        // those events.
        if (getDependentTables().contains(tableName) && (operation != null)) {
            boolean lockHeld = false;

            try {
                if (null == asmRemoteClientAddressMap) {

                    log.warn("Null value in map for " + fcn_name + operation +
                             " operation on table " + tableName + " with key " + id);
                } else {
                    Set<Map.Entry<Long, AsmRemoteClientAddressParm>> set =
                        asmRemoteClientAddressMap.entrySet();
                    Iterator<Map.Entry<Long, AsmRemoteClientAddressParm>> it = set.iterator();
                    lock.acquireWriteLock();
                    lockHeld = true;
                    while (it.hasNext()) {
                        Map.Entry<Long, AsmRemoteClientAddressParm> entry = it.next();
                        if (entry.getValue().getAddressMappingGroupId() == id) {
                            // Entries are removed through the iterator, which is the only way to
                            // delete from a HashMap during iteration without a
                            // ConcurrentModificationException.
                            it.remove();
                        }
                    }
                }


            } catch (Exception e) {
                // The write lock is released before reinit so that the reload can take it again.
                // Clearing lockHeld stops the finally block from releasing the lock a second time.
                if (lockHeld) {
                    lock.releaseWriteLock();
                    lockHeld = false;
                }
                log.error("Error updating " + fcn_name + operation + " operation on table " +
                          tableName + " with key " + id + "; re-initializing. e = ", e);
                reinit();

                if (okay()) {
                    return;
                } else {
                    log.error(fcn_name + operation + " operation on table " + tableName +
                              " with key " + id + ". Reinit NOT successful!");
                    return;
                }
            } finally {
                if (lockHeld) {
                    lock.releaseWriteLock();
                }
                if (isFine) {
                    log.fine(fcn_name + " Successful");
                }
            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        String fcn_name = AsmRemoteClientAddressDAO.class.getSimpleName() + ".updateDAO: ";
        boolean isFine = log.isFineEnabled();
        boolean isFiner = log.isFinerEnabled();

        final DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();

        // Handles one row change. For anything other than DELETE, the row is read again from the
        // database before the lock is taken. Under the lock the old entry is always removed, and
        // the re-read row is put back when it still exists. For example, an UPDATE of id 5 removes
        // entry 5 and stores the fresh row 5.
        if (getDependentTables().contains(tableName) && (operation != null)) {
            long id = tableEvent.getKey();

            if (isFine) {
                log.fine(logTag(operation, tableName, id));
            }
            AsmRemoteClientAddressParm addr = null;
            boolean lockHeld = false;
            try {
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    Object[] params = { id };
                    addr =
                        (AsmRemoteClientAddressParm) dataSource.executeQuery(
                            getAsmRemoteClientAddressById, params,
                            getAsmRemoteClientAddressMapper());
                }
                lock.acquireWriteLock();
                lockHeld = true;
                // Removing first means an UPDATE or INSERT whose row has since vanished leaves no
                // stale entry. Only a DELETE with nothing to remove is logged as out of sync.
                if ((asmRemoteClientAddressMap.remove(id)) == null &&
                    operation == DAOReplicationEvent.OperationType.DELETE) {

                    log.warn(fcn_name + "asmRemoteClientAddrParms was null for " +
                             tableEvent.getOperation() + " operation; we are probably out of sync");
                }
                if (operation != DAOReplicationEvent.OperationType.DELETE && addr != null) {
                    if (isFiner) {
                        log.finer(fcn_name + addr.toString());
                    }
                    asmRemoteClientAddressMap.put(id, addr);
                }

            } catch (Exception e) {
                // On any failure the lock is released and the whole table is reloaded. A
                // successful reload returns early, but the finally block still runs.
                if (lockHeld) {
                    lock.releaseWriteLock();
                    lockHeld = false;
                }
                log.error("Error updating " + logTag(operation, tableName, id) +
                          "; re-initializing, e = ", e);
                reinit();

                if (okay()) {
                    return;
                }
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
            } finally {
                if (lockHeld) {
                    lock.releaseWriteLock();
                }
                if (isFine) {
                    log.fine(fcn_name + " Successful");
                }
            }
        }
    }

    @Override
    public List<String> getDependentTables() {
        // Both updateDAO and cascadeDeleteDAO use this single-entry list to filter events by table
        // name.
        ArrayList<String> list = new ArrayList<String>();
        list.add(REMOTE_CLIENT_ADDRESS_TABLE);
        return list;
    }


    public AsmRemoteClientAddressParm getAsmRemoteClientAddressMapById(
                                                                       Long id) {
        String fcn_name =
            AsmRemoteClientAddressDAO.class.getSimpleName() + ".get: AsmRemoteClientAddressMap" +
                    id;
        AsmRemoteClientAddressParm asmRCAP = null;
        try {

            lock.acquireReadLock();
            // Scans the values for a matching id rather than looking the id up directly, then
            // returns the map's entry for that id. It returns null when no entry matches,
            // including when the cache is empty.
            Iterator it = asmRemoteClientAddressMap.values().iterator();
            while (it.hasNext()) {
                asmRCAP = (AsmRemoteClientAddressParm) it.next();
                if (asmRCAP.getId().longValue() == id.longValue()) {
                    if (log.isFinerEnabled()) {
                        log.finer(fcn_name + " : Found " + "Remote Client Address : " +
                                  asmRemoteClientAddressMap.get(asmRCAP.getId()));
                    }
                    return (AsmRemoteClientAddressParm) asmRemoteClientAddressMap.get(asmRCAP.getId());
                }
            }
            return null;
        } finally {
            lock.releaseReadLock();
        }
    }
    /**
     * Tests whether specified parameter is a SBC
     * 
     * @param originalAddress address to look up among the configured patterns
     */
    
    public long isOrigAddressSBC(final String originalAddress) {
        String fcn_name =
            AsmRemoteClientAddressDAO.class.getSimpleName() + ": isOrigAddressSBC : " +
                    originalAddress;
        AsmRemoteClientAddressParm asmRCAP;
        try {

            lock.acquireReadLock();
            // The address is parsed after the read lock is taken, inside the try, so the finally
            // block releases the lock even if parsing throws.
            FQDNOrIpAddr origAddress = new FQDNOrIpAddr(originalAddress);
            Iterator it = asmRemoteClientAddressMap.values().iterator();
            while (it.hasNext()) {
                asmRCAP = (AsmRemoteClientAddressParm) it.next();
                if (origAddress.isEqualTo(asmRCAP.getPattern())) {
                    if (log.isFinerEnabled()) {
                        log.finer(fcn_name + " : Found " + "Original Address " + originalAddress +
                                  " in SBC list. ");
                    }
                    return asmRCAP.getAddressMappingGroupId();
                }
            }
            return defaultGroupId;
        } finally {
            lock.releaseReadLock();
        }
    }

    /**
     * Tests whether SBC is an JaltatiaSBC
     * 
     * @param originalAddress address to look up among the configured patterns
     */
    public boolean isJaltatiaSBC(final String originalAddress) {
        String fcn_name =
            AsmRemoteClientAddressDAO.class.getSimpleName() + ": isJaltatiaSBC : " + originalAddress;
        AsmRemoteClientAddressParm asmRCAP;
        try {

            lock.acquireReadLock();
            FQDNOrIpAddr origAddress = new FQDNOrIpAddr(originalAddress);
            Iterator it = asmRemoteClientAddressMap.values().iterator();
            while (it.hasNext()) {
                asmRCAP = (AsmRemoteClientAddressParm) it.next();
                // The match also needs proxy_type to be exactly "Jaltatia_SBC" (case-sensitive). A
                // matching pattern of another type does not end the scan, so a later entry with
                // the same pattern can still match.
                if (origAddress.isEqualTo(asmRCAP.getPattern()) &&
                    asmRCAP.getProxyType().equals("Jaltatia_SBC")) {
                    if (log.isFinerEnabled()) {
                        log.finer(fcn_name + " : Found " + "Original Address" + " SBC type is " +
                                  "Jaltatia_SBC");
                    }
                    return true;
                }
            }

        } finally {
            lock.releaseReadLock();
        }
        // This line is reached only when the scan finds no entry that matches both the pattern and
        // the proxy type. The read lock has already been released by then.
        return false;
    }

    /**
     * Test if specified parameter is securable
     * 
     * @param originalAddress address to look up among the configured patterns
     */
    
    public Boolean isSecurable(final String originalAddress) {
        String fcn_name =
            AsmRemoteClientAddressDAO.class.getSimpleName() + ": isSecurable : " + originalAddress;
        AsmRemoteClientAddressParm asmRCAP;
        try {
            lock.acquireReadLock();
            FQDNOrIpAddr origAddress = new FQDNOrIpAddr(originalAddress);
            Iterator it = asmRemoteClientAddressMap.values().iterator();
            while (it.hasNext()) {
                asmRCAP = (AsmRemoteClientAddressParm) it.next();
                if (origAddress.isEqualTo(asmRCAP.getPattern())) {
                    if (asmRCAP.isSecurable()) {
                        if (log.isFinerEnabled()) {
                            log.finer(fcn_name + " : Found " + "Original Address is securable");
                        }
                        return true;
                    }
                    if (log.isFinerEnabled()) {
                        log.finer(fcn_name + " : Found " + "Original Address is not securable");
                    }
                    return false;
                }
            }
            if (log.isFinerEnabled()) {
                log.finer(fcn_name + " : Found " + "Original Address is not an SBC");
            }
            return null;

        } finally {
            lock.releaseReadLock();
        }
    }
    @Override
    public void objectChanged(Object oldObject, Object newObject) {
        if (log.isFinerEnabled()) {
            log.finer(AsmRemoteClientAddressDAO.class.getSimpleName() + ".objectChanged: " +
                      oldObject + " became " + newObject);
        }
        // Reacts only when one of the objects is an address mapping group. An old and new group
        // that are equal are ignored. A deletion, where the new object is null, triggers the
        // cascade. A new or changed group is only logged and leaves the cache unchanged.
        if(oldObject instanceof AsmAddressMappingGroupParm||newObject instanceof AsmAddressMappingGroupParm){
            AsmAddressMappingGroupParm oldAsmAddressMappingGroupParm =
                (AsmAddressMappingGroupParm) oldObject;

            AsmAddressMappingGroupParm newAsmAddressMappingGroupParm =
                (AsmAddressMappingGroupParm) newObject;
            if (oldAsmAddressMappingGroupParm != null && newAsmAddressMappingGroupParm != null &&
                oldAsmAddressMappingGroupParm.equals(newAsmAddressMappingGroupParm)) {

                if (log.isFinestEnabled()) {
                    log.finest(AsmRemoteClientAddressDAO.class.getSimpleName() +
                               ".objectChanged:  groupId CHANGED with same groupId - ignored");
                }
                return;

            } else if (oldObject != null && newObject == null) {
                if (log.isFinestEnabled()) {
                    log.finest(AsmRemoteClientAddressDAO.class.getSimpleName() +
                               ".objectChanged: group mapping with id " +
                               oldAsmAddressMappingGroupParm.getId().longValue() + " DELETED");
                }
                // The DELETE event carries the deleted group's id as its key, which
                // cascadeDeleteDAO compares against each entry's group id.
                DAOTableEvent event =
                    new DAOTableEvent(REMOTE_CLIENT_ADDRESS_TABLE,
                        DAOReplicationEvent.OperationType.DELETE, oldAsmAddressMappingGroupParm.getId().longValue());
                cascadeDeleteDAO(event);

            }
            // A group that was added or changed is not checked against the cached rows; this
            // branch only writes a log message.
            if (newObject != null) {
                if (log.isFinestEnabled()) {
                    log.finest(AsmRemoteClientAddressDAO.class.getSimpleName() +
                               ".objectChanged: receive event notify that a new group id " +
                               newAsmAddressMappingGroupParm.getId().intValue() +
                               " is added in asm_address_mapping_group table ");
                }
            }
        }
    }
}
