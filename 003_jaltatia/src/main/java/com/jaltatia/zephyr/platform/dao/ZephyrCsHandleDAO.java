/*
 * Resolves communication-system handles from an address string, a domain id and an address type,
 * and extends the base handle DAO with lookup tables for handle types and sub types. init loads
 * the name-to-id type table and the name-to-sub-type table from the database and swaps both in
 * together under the write lock. getHandle turns an address type into a type id and a sub-type id,
 * and builds the cache key, adding the domain where the type needs it. It then searches the
 * inherited per-domain handle cache, falling back to a parameterised query when the cache cannot
 * answer. The type and sub-type maps, the handle cache and the lock are all shared, so the lookups
 * only read them while holding the read lock.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.CsHandleDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.CsHandle;
import com.jaltatia.collaboration.data.api.AddressType;
import com.jaltatia.collaboration.data.api.model.UserHandleSubType;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ZephyrCsHandleDAO extends CsHandleDAO {

    private final Logger log = AsmLogger.getLogger(ZephyrCsHandleDAO.class);
    /**
     * Maps a handle type name to its id, built from cshandletypeenum; getHandle treats a missing
     * or zero entry as not a plain type and tries the sub-type map next.
     */
    private Map<String, Long> handleTypeMap;
    /**
     * Maps a sub-type name to its UserHandleSubType, which carries its own id and its parent type
     * id, built from cshandlesubtypeenum.
     */
    private Map<String, UserHandleSubType> handleSubTypeMap;
    private final String getAllHandleTypes = "SELECT id, name FROM cshandletypeenum";
    private final String getAllHandleSubTypes = "SELECT id, name, cshandletypeid FROM cshandlesubtypeenum";
    /**
     * Parameters bind in the order domain id, handle string, type id, sub-type id; COALESCE lets a
     * NULL sub-type column match an input sub-type of 0.
     */
    private String getHandleByTypeAndSubType =
            "SELECT id, handle, csdomainid, credential, cscommprofilesetid, cshandletypeid, cshandlesubtypeid "
                    + "FROM cshandle WHERE csdomainid = ? "
                    + "AND handle = ? AND cshandletypeid = ? AND COALESCE(cshandlesubtypeid, 0) = ?";

    public ZephyrCsHandleDAO() {
        // These empty maps stay in use until init succeeds; getHandle reads them under the read
        // lock.
        handleTypeMap = new ConcurrentHashMap<String, Long>();
        handleSubTypeMap = new ConcurrentHashMap<String, UserHandleSubType>();
    }

    /**
     * Extract handle type information from the results of the query returned in the query and map it to a Map.
     */
    protected static final ResultSetMapper handleTypeMapper = new ResultSetMapper()
    {
        // Builds a fresh map of name to id from every row; if two rows share a name, the later row
        // overwrites the earlier one.
        public Object mapResults(final ResultSet rs) throws SQLException
        {
            Map<String, Long> map = new HashMap<String, Long>();
            while (rs.next())
            {
                map.put(rs.getString("name"), rs.getLong("id"));
            }
            return map;
        }
    };

    /**
     * Extract handle sub type information from the results of the query returned in the query and
     * map it to a Map.
     */
    protected static final ResultSetMapper handleSubTypeMapper = new ResultSetMapper()
    {
        // Keys each sub-type by its name, so getHandle can look it up with the same address-type
        // value it uses for the type map.
        public Object mapResults(final ResultSet rs) throws SQLException
        {
            Map<String, UserHandleSubType> map = new HashMap<String, UserHandleSubType>();
            while (rs.next())
            {
                UserHandleSubType obj = new UserHandleSubType();
                obj.setId(rs.getLong("id"));
                obj.setName(rs.getString("name"));
                obj.setTypeId(rs.getLong("cshandletypeid"));
                map.put(obj.getName(), obj);
            }
            return map;
        }
    };

    /**
     * Extract all rows of cshandle information from the results of the query returned in the query and
     * map it to a Map.
     */
    protected static final ResultSetMapper csHandleMapper = new ResultSetMapper()
    {
        // Rows are keyed by handle id; the sub-type is read with getObject rather than getLong so
        // that a NULL column stays null instead of becoming 0, which subtypeIdMatches relies on.
        public Object mapResults(final ResultSet rs) throws SQLException
        {
            Map<Long, CsHandle> map = new HashMap<Long, CsHandle>();
            while (rs.next())
            {
                map.put(
                        rs.getLong("id"),
                        new CsHandle(rs.getLong("id"), rs.getString("handle"), rs.getLong("csdomainid"),
                                rs.getString("credential"), rs.getLong("cscommprofilesetid"), rs.getLong("cshandletypeid"),
                                (Long) rs.getObject("cshandlesubtypeid")));
            }
            return map;
        }
    };

    @Override
    public void init()
    {

        // On a management server init returns before any status is set or any map is loaded, so
        // the empty constructor maps stay in place.
        if (ZephyrDM.isMgmtServer()) {
            log.info("Skipping initialization of ZephyrCsHandleDAO on management server.");
            return;
        }

        if (log.isFineEnabled()) {
            log.fine("Initializing " + ZephyrCsHandleDAO.class.getSimpleName());
        }

        // The base DAO must reach OKAY before the type tables are read, because the lookups also
        // depend on its handle cache and data source; its init is retried once if it is not yet
        // OKAY.
        DataMgr.Status csHandleDaoStatus = super.getStatus();
        if (csHandleDaoStatus != DataMgr.Status.OKAY)
        {
            super.init();
        }

        csHandleDaoStatus = super.getStatus();
        if (csHandleDaoStatus != DataMgr.Status.OKAY)
        {
            setStatus(DataMgr.Status.FAIL);
            return;
        }

        Map<String, Long> handleTypeMapTMP;
        Map<String, UserHandleSubType> handleSubTypeMapTMP;
        try
        {
            // call the Query
            Object[] params = new Object[] {};
            // Both queries go into temporary maps first so that a failure on the second one leaves
            // the live maps untouched.
            handleTypeMapTMP = (Map<String, Long>) dataSource.executeQuery(getAllHandleTypes,
                    params, handleTypeMapper);
            handleSubTypeMapTMP = (Map<String, UserHandleSubType>) dataSource
                    .executeQuery(getAllHandleSubTypes, params, handleSubTypeMapper);
            setStatus(DataMgr.Status.OKAY);
        }
        catch (DMException e)
        {
            /* Can't find on database, so it's a failure */
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName() + ": " + e);
            // On failure the status is FAIL, an alarm is raised, and the previous maps stay in
            // use.
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        // The two maps are replaced together under the write lock, so a reader holding the read
        // lock never sees a new type map paired with an old sub-type map.
        if (okay())
        {
            try
            {
                lock.acquireWriteLock();
                handleTypeMap = handleTypeMapTMP;
                handleSubTypeMap = handleSubTypeMapTMP;
            }
            finally
            {
                lock.releaseWriteLock();
            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent event)
    {
        log.fine("updateDAO ENTER ----" + event);
        super.updateDAO(event);
    }

    /**
     * Returns null when the address type is in neither map, when a null address type has no
     * JALTATIA_SIP sub-type entry, or when neither the cache nor the database holds a matching
     * handle.
     */
    public CsHandle getHandle(String handleString, String domain, AddressType addressType, long csDomainId) {

        log.fine("getHandle ENTER ---- ");
        long handleTypeValue = 0;
        long handleTypeId = 0;
        long handleSubtypeId = 0;
        boolean handleWithDomain;
        String handleMapKey;

        lock.acquireReadLock();
        try {
            if (addressType != null) {
                // A nonzero entry in the type map means a plain type with sub-type 0; otherwise
                // the name is looked up as a sub-type, which supplies both ids.
                if ((handleTypeMap.get(addressType.getValue()) == null) || handleTypeMap.get(addressType.getValue()) == 0) {
                    if (handleSubTypeMap.get(addressType.getValue()) == null) {
                        return null;
                    }
                    handleTypeId = handleSubTypeMap.get(addressType.getValue()).getTypeId();
                    handleSubtypeId = handleSubTypeMap.get(addressType.getValue()).getId();
                    // handleTypeValue joins the decimal digits of both ids, for example type 3 and
                    // sub-type 12 give 312; it is only written to the finest log.
                    handleTypeValue = Long.parseLong(String.valueOf(handleTypeId).concat(String.valueOf(handleSubtypeId)));
                } else {
                    handleTypeId = handleTypeMap.get(addressType.getValue());
                    handleSubtypeId = 0;
                    handleTypeValue = Long.parseLong(String.valueOf(handleTypeId).concat(String.valueOf(handleSubtypeId)));
                }
            } else {
                // A null address type is treated as the JALTATIA_SIP sub type.
                if (handleSubTypeMap.get(AddressType.JALTATIA_SIP.getValue()) == null) {
                    return null;
                }
                handleTypeId = handleSubTypeMap.get(AddressType.JALTATIA_SIP.getValue()).getTypeId();
                handleSubtypeId = handleSubTypeMap.get(AddressType.JALTATIA_SIP.getValue()).getId();
                handleTypeValue = Long.parseLong(String.valueOf(handleTypeId).concat(String.valueOf(handleSubtypeId)));
            }

            if (log.isFinestEnabled()) {
                log.finest("getHandle : handleTypeValue = " + handleTypeValue + ", handleTypeId = " + handleTypeId
                        + " and handleSubtypeId = " + handleSubtypeId);
            }

            // The key and the domain decision are computed while the read lock is held, because
            // isHandleWithDomain reads the sub-type map.
            handleMapKey = getHandleMapKey(handleString, csDomainId);
            handleWithDomain = isHandleWithDomain(handleTypeId, handleSubtypeId);
        } finally {
            lock.releaseReadLock();
        }
        if (handleWithDomain) {
            // For example, a key k with domain d becomes k@d; SIP-typed handles of the SIP or E164
            // sub-type keep the bare key.
            handleMapKey = handleMapKey + '@' + domain;
        }

        return findCsHandle(handleString, csDomainId, handleTypeId, handleSubtypeId, handleMapKey);
    }

    /**
     * Tries the cache first and queries the database only when the cache cannot give a final
     * answer.
     */
    private CsHandle findCsHandle(String handleString, long csDomainId, long handleTypeId, long handleSubtypeId,
            String handleMapKey) {
        try {

            lock.acquireReadLock();

            Map<String, Object> handles = handleMap.get(csDomainId);
            // Without survivability the cache is taken as complete for a domain it holds, so a
            // miss there is final; in survivability mode the cache is searched only when the key
            // is already present.
            if (handles != null && (survivabilityServerId == null || handles.containsKey(handleMapKey))) {
                // If we are not in survivability mode, then even if the handle is missing from the cache, we
                // can return null because the cache contains all the handles from the database and the handle
                // we're looking for is not there. However, if we are in survivability mode, the cache does not
                // contain handles from the database; it contains only handles that have been retrieved
                // recently.

                CsHandle csHandle = searchCsHandleInCache(handleTypeId, handleSubtypeId, handleMapKey, handles);
                if (csHandle != null) {
                    return csHandle;
                } else {
                    if (survivabilityServerId == null) {
                        log.finer("getHandle EXIT : return null as survivabilityServerId is null");
                        return null;
                    }
                }
            }
        } finally {
            lock.releaseReadLock();
        }

        // If (1) the handle map was initialized without the handle in question or (2) the handle map is not
        // initialized and we are in survivability mode, then we need to go directly to the database.
        Map<Long, CsHandle> map = getHandleMapFromDB(handleString, csDomainId, handleTypeId, handleSubtypeId);
        log.finer("getHandle EXIT : return null");
        return searchForCsHandle(handleMapKey, map);
    }

    /**
     * A cache entry under one key is either a single CsHandle or a List of handles that share the
     * key.
     */
    private CsHandle searchCsHandleInCache(long handleTypeId, long handleSubtypeId, String handleMapKey,
            Map<String, Object> handles) {
        Object csHandle = handles.get(handleMapKey);

        if (csHandle != null) {
            if (!(csHandle instanceof List)) {
                // A single entry is checked only with handleMatches, with no type or sub-type
                // comparison.
                if (handleMatches((CsHandle) csHandle, handleMapKey)) {
                    log.finer("getHandle EXIT : return csHandle = " + csHandle);
                    return (CsHandle) csHandle;
                }
            } else {
                List<CsHandle> handleList = (List<CsHandle>) csHandle; // Handle must match on
                //  type (sip, e164), sub-type (contact, pro) and domain (if sip)
                for (CsHandle handle : handleList) {
                    // In a list, the type id and sub-type must also match, so that handles sharing
                    // a key but of different types are told apart.
                    if (handleMatches(handle, handleMapKey) && handle.getCsHandleTypeId() == handleTypeId
                            && subtypeIdMatches(handle.getCsHandleSubTypeId(), handleSubtypeId)) {

                        log.finer("getHandle EXIT : return csHandle = " + csHandle);
                        return handle;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns false only when the type id is the JALTATIA_SIP sub-type's parent type and the
     * sub-type is the E164 or SIP sub-type; every other pair keeps the domain in the key. For
     * example, if SIP has type 1 and id 2 and E164 has id 3, then (1,2) and (1,3) give false and
     * (1,5) gives true.
     */
    private boolean isHandleWithDomain(long handleTypeId,  long handleSubtypeId) {
        boolean handleWithDomain = true;
        if (handleTypeId == handleSubTypeMap.get(AddressType.JALTATIA_SIP.getValue()).getTypeId()) {
            if ((handleSubtypeId == handleSubTypeMap.get(AddressType.JALTATIA_E164.getValue()).getId())
                    || (handleSubtypeId ==  handleSubTypeMap.get(AddressType.JALTATIA_SIP.getValue()).getId())) {
                handleWithDomain = false;
            }
        }
        return handleWithDomain;
    }

    /**
     * A null stored sub-type counts as sub-type 0, matching the COALESCE rule in the query.
     */
    private boolean subtypeIdMatches(Long csHandleSubTypeId, long inputSubTypeId) {
        return ((csHandleSubTypeId == null) ? (inputSubTypeId == 0) : (csHandleSubTypeId.longValue() == inputSubTypeId));
    }

    /**
     * Returns null when the query throws a DMException, after logging a warning; searchForCsHandle
     * then also returns null.
     */
    private Map<Long, CsHandle> getHandleMapFromDB(String handleString, long csDomainId, long handleTypeId,
            long handleSubtypeId)
    {
        // call the Query
        Object[] params = new Object[] { csDomainId, handleString, handleTypeId, handleSubtypeId };
        Map<Long, CsHandle> map = null;

        try
        {
            lock.acquireReadLock();
            map = (Map<Long, CsHandle>) dataSource.executeQuery(getHandleByTypeAndSubType, params,
                    csHandleMapper);
        }
        catch (DMException e)
        {
            log.warn("Exception querying for handle with parameters " + handleString + " " + csDomainId + " Exception:"
                    + e.getMessage());
        }
        finally
        {
            lock.releaseReadLock();
        }
        return map;
    }

    /**
     * Returns the first handle in the query result that passes handleMatches; the map is a
     * HashMap, so if several handles match, which one is returned is not defined. Nothing found
     * here is added to the cache.
     */
    private CsHandle searchForCsHandle(String fullHandle, Map<Long, CsHandle> map) {
        // we have to search all of the returned handles and look for the one matching the full handle
        if (map != null) {
            try {
                lock.acquireWriteLock();

                Iterator<CsHandle> iterator = map.values().iterator();
                CsHandle handle;
                while (iterator.hasNext()) {
                    handle = iterator.next();
                    if (handleMatches(handle, fullHandle)) {
                        return handle;
                    }
                }
            } finally {
                lock.releaseWriteLock();
            }
        }
        return null;
    }

    /**
     * Names the tables whose data this DAO depends on: the handle table, the two enum tables
     * loaded by init, and two more tables.
     */
    public List<String> getDependentTables()
    {
        ArrayList<String> list = new ArrayList<String>();
        list.add("cshandle");
        list.add("asmcommprofile");
        list.add("cshandletypeenum");
        list.add("cshandlesubtypeenum");
        list.add("csuser");
        return list;
    }

    /**
     * Exposed on the console for inspection.
     */
    @SMConsole(description = "Get all cached SIP Handle objects.")
    public Map<Long, Map<String, Object>> getAllCsHandles()
    {
        lock.acquireReadLock();
        try
        {
            // A copy of the cached map taken under the read lock is returned.
            return new HashMap<Long, Map<String, Object>>(handleMap);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }

    /**
     * These getters let subclasses read the SQL strings used by init and by the database fallback.
     */
    protected String getGetAllHandleTypesQuery() {
        return getAllHandleTypes;
    }

    protected String getGetAllHandleSubTypesQuery() {
        return getAllHandleSubTypes;
    }

    protected String getGetHandleByTypeAndSubTypeQuery()
    {
        return getHandleByTypeAndSubType;
    }

    /**
     * Console entry point that takes the address type as a string and delegates to getHandle.
     */
    @SMConsole(description = "Get Handle by Address Type String")
    public CsHandle getCsHandle(String handleString, String domain, String addressType, long csDomainId)
    {
        // If this lookup gives null, getHandle falls back to JALTATIA_SIP.
        AddressType addressType2 = AddressType.getAddressNameByValue(addressType);
        return getHandle(handleString, domain, addressType2, csDomainId);
    }
}
