/*
 * Keeps an in-memory cache of SIP device data rows, loaded by init() and then kept current by
 * updateDAO() as replication events for the asmsipdevicedata and asmsipdevice tables arrive. Two
 * maps share the same row objects: one keyed by data row id, one grouping rows by device id. Every
 * change edits both maps under the inherited write lock so they stay in step. init() builds both
 * maps in temporaries and swaps them in only on success, while updateDAO() falls back to reinit()
 * when an event cannot be applied. objectChanged() turns device add and delete notices into
 * asmsipdevice events, and the list-returning getters hand out new lists built under the read
 * lock.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmInstance;
import com.jaltatia.asm.datamgr.objectapi.ppm.AsmSipDevice;
import com.jaltatia.asm.datamgr.objectapi.ppm.AsmSipDeviceData;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Relies on the inherited dataSource, lock, status handling and reinit() for database access,
 * locking and recovery.
 */
public class SipDeviceDataDAO extends DataAccessObject
{

    private static final Logger log = AsmLogger.getLogger(SipDeviceDataDAO.class);

    /**
     * Matched against incoming event table names in updateDAO, and used as the table name of the
     * events built in objectChanged.
     */
    protected final String ASM_SIP_DEVICE_NAME = "asmsipdevice";
    /**
     * Holds the same objects as the lists in sipDeviceDataMapByDeviceId. Both maps are replaced
     * together by init and edited together in updateDAO.
     */
    protected Map<Long, AsmSipDeviceData> sipDeviceDataMap = new HashMap<Long, AsmSipDeviceData>();
    //Device data grouped by device id
    protected Map<Long, List<AsmSipDeviceData>> sipDeviceDataMapByDeviceId = new HashMap<Long, List<AsmSipDeviceData>>();
    
    /**
     * Chosen once when the class loads, because isBranch() is read in a static initializer. Branch
     * mode keeps rows whose comm profile's survivability server is this node's SIP entity;
     * otherwise it keeps rows whose comm profile's user community is assigned to this instance.
     * The single ? is bound by getInitParams and getUpdateParams.
     */
    protected final static String joinStmt = DMUtilities.isBranch() ? " JOIN asmsipdevice dev ON dev.id = devd.device_id " +
            "JOIN asmcommprofile asm ON asm.id = dev.asmcommprofile_id " +
            "WHERE asm.survivability_server_id = ?"
            :
            " JOIN asmsipdevice dev ON dev.id = devd.device_id " +
                    "JOIN asmcommprofile asm ON asm.id = dev.asmcommprofile_id " +
                    "JOIN asmusercommunityassign uca ON uca.asmusercommunity_id = asm.usercommunity_id " +
                    "WHERE uca.asminstance_id = ?";

    //Using datavalue_64k if not null, datavalue otherwise; Config data gets an empty value
    protected static final String selectSipDevicesData = "SELECT devd.id, devd.device_id, devd.datacategory, devd.dataname, devd.updatedatetime, "
            + "CASE WHEN devd.datacategory= 'Config' THEN '' ELSE CASE WHEN devd.datavalue_64k IS NULL THEN devd.datavalue ELSE devd.datavalue_64k END END AS datavalue "
            + "FROM asmsipdevicedata devd";
    
    /**
     * Full query used by init: the select plus the scope join, taking one parameter.
     */
    protected static final String getSipDevicesData = SipDeviceDataDAO.selectSipDevicesData + joinStmt;
    /**
     * Appends a second ? for the data row id, so getUpdateParams must supply the scope id first
     * and the row id second.
     */
    protected static final String getSipDeviceData = getSipDevicesData + " AND devd.id = ?";

    /**
     * Loads every data row of one device without the scope join, so it takes only the device id.
     * It is used when an asmsipdevice event arrives and picks the value the same way as
     * selectSipDevicesData.
     */
    protected static final String getSipDevicesDataByDeviceId = "SELECT devd.id, devd.device_id, devd.datacategory, devd.dataname, devd.updatedatetime, "
            + "CASE WHEN devd.datacategory= 'Config' THEN '' ELSE CASE WHEN devd.datavalue_64k IS NULL THEN devd.datavalue ELSE devd.datavalue_64k END END AS datavalue "
            + "FROM asmsipdevicedata devd WHERE devd.device_id = ?";

    /**
     * Maps a whole result set to a HashMap keyed by data row id. An empty result gives an empty
     * map, and a repeated id keeps the last row read.
     */
    private static final ResultSetMapper sipDevicesDataMapper = new ResultSetMapper()
    {
        public Object mapResults(ResultSet rs) throws SQLException
        {
            HashMap<Long, AsmSipDeviceData> map = new HashMap<Long, AsmSipDeviceData>();
            while (rs.next())
            {
                Long id = rs.getLong("id");
                map.put(id, buildDeviceDataFromResultSet(rs));
            }
            return map;
        }
    };

    /**
     * Maps at most one row: it returns the first row, or null when the query matched nothing, for
     * example when a row exists but falls outside this node's scope join.
     */
    private static final ResultSetMapper sipDeviceDataMapper = new ResultSetMapper()
    {
        public Object mapResults(ResultSet rs) throws SQLException
        {
            if (rs.next())
            {
                return buildDeviceDataFromResultSet(rs);
            }
            else
            {
                return null;
            }
        }
    };

    public int getFetchSize()
    {
        return 10000;
    }

    public ResultSetMapper getSipDeviceDataMapper()
    {
        return sipDeviceDataMapper;
    }

    public ResultSetMapper getSipDevicesDataMapper()
    {
        return sipDevicesDataMapper;
    }

    /**
     * Builds one AsmSipDeviceData from the current row without moving the cursor. For 'Config'
     * rows the SQL already yields '', but the value passed on is null, so callers see null rather
     * than an empty string for Config data.
     */
    private static AsmSipDeviceData buildDeviceDataFromResultSet(ResultSet rs)
            throws SQLException
    {
        Long id = rs.getLong("id");
        String category = rs.getString("datacategory");
        String datavalue = null;
        //datavalue is ignored for Config datacategory..
        if (!"Config".equals(category))
        {
            datavalue = rs.getString("datavalue");
        }
        return new AsmSipDeviceData(
                id,
                rs.getLong("device_id"),
                category,
                rs.getString("dataname"),
                rs.getTimestamp("updatedatetime"),
                datavalue);
    }

    protected String getInitQueryStr()
    {
        return getSipDevicesData;
    }

    /**
     * Binds the single ? of joinStmt: the SIP entity id in branch mode, otherwise this instance's
     * id. A null id is replaced with 0, so the parameter itself is never null.
     */
    @SuppressWarnings("boxing")
    protected Object[] getInitParams()
    {
        if (DMUtilities.isBranch())
        {
            Long myEntityId = getDataMgr(AsmInstanceDAO.class).getMySIPEntityId();
            return new Object[]{null == myEntityId ? 0L : myEntityId.longValue()};
        }
        else
        {
            Long myAsmInstanceId = getDataMgr(AsmInstanceDAO.class).getMyInstanceId();
            return new Object[]{null == myAsmInstanceId ? 0L : myAsmInstanceId.longValue()};
        }
    }

    protected String getUpdateQueryStr()
    {
        return getSipDeviceData;
    }

    /**
     * Returns the same scope id as getInitParams, followed by the row id, in the order of the two
     * ? in getSipDeviceData.
     */
    @SuppressWarnings("boxing")
    protected Object[] getUpdateParams(Object id)
    {
        if (DMUtilities.isBranch())
        {
            Long myEntityId = getDataMgr(AsmInstanceDAO.class).getMySIPEntityId();
            return new Object[]{null == myEntityId ? 0L : myEntityId.longValue(), id};
        }
        else
        {
            Long myAsmInstanceId = getDataMgr(AsmInstanceDAO.class).getMyInstanceId();
            return new Object[]{null == myAsmInstanceId ? 0L : myAsmInstanceId.longValue(), id};
        }
    }

    /**
     * Returns null; the cached maps are reached through the getters below instead.
     */
    @Override
    public Object getMainCollection()
    {
        return null;
    }

    /**
     * Rebuilds both maps from the database. On a DMException the status becomes FAIL, an alarm is
     * raised, and the maps already in use are left untouched.
     */
    @Override
    public void init()
    {
        if (log.isFineEnabled())
        {
            log.fine("Initializing " + getClass().getSimpleName());
        }

        getDataMgr(SipDeviceDAO.class);
        
        //Using temporary collections to store the content and then do a quick switch if no exception
        HashMap<Long, AsmSipDeviceData> sipDeviceDataMapTMP = new HashMap<Long, AsmSipDeviceData>();
        HashMap<Long, List<AsmSipDeviceData>> sipDeviceDataMapByDeviceIdTMP = new HashMap<Long, List<AsmSipDeviceData>>();
        Object[] params = getInitParams();

        try
        {
            if (params[0] != null)
            {
                // The result is keyed by data row id through sipDevicesDataMapper.
                sipDeviceDataMapTMP = (HashMap<Long, AsmSipDeviceData>) dataSource.executeChunkedQuery(getInitQueryStr(), params,
                        getSipDevicesDataMapper(), 10000, 30000L);
            }
            // The by-device map is derived from the rows just loaded, so both maps hold the same
            // objects.
            initializeByDeviceIdMap(sipDeviceDataMapByDeviceIdTMP, sipDeviceDataMapTMP);
            setStatus(DataMgr.Status.OKAY);
        }
        catch (DMException e)
        {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        
        // The swap happens only after success. Readers under the read lock then see either the old
        // pair of maps or the new pair, never a mix.
        if (okay())
        {
            try
            {
                lock.acquireWriteLock();
                sipDeviceDataMap = sipDeviceDataMapTMP;
                sipDeviceDataMapByDeviceId = sipDeviceDataMapByDeviceIdTMP;
            }
            finally
            {
                lock.releaseWriteLock();
                log.fine(getClass().getSimpleName() + ": completing init");
            }
        }
    }
    
    /**
     * Applies one replication event. For asmsipdevicedata, a single row is refetched unless
     * deleted and then replaced in both maps. For asmsipdevice, all rows of that device are
     * dropped and, unless deleted, reloaded. The database read runs before the write lock is
     * taken, so readers are not blocked during the query. Any exception leads to reinit().
     */
    @Override
    public void updateDAO(DAOTableEvent tableEvent)
    {
        String fcn_name = SipDeviceDataDAO.class.getSimpleName() + ".updateDAO: ";

        boolean isFine = log.isFineEnabled();
        boolean isFiner = log.isFinerEnabled();

        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        // The filter below lets through the dependent table asmsipdevicedata and asmsipdevice, and
        // drops any event without an operation. Because && binds tighter than ||, a null operation
        // returns even for those two tables.
        String tableName = tableEvent.getTableName();
        //Filter the DAO tables
        if (!getDependentTables().contains(tableName) && !ASM_SIP_DEVICE_NAME.equals(tableName) || operation == null)
        {
            return;
        }
        // The key is the data row id for asmsipdevicedata events and the device id for
        // asmsipdevice events.
        Long id = tableEvent.getKey();

        if (log.isFineEnabled())
        {
            log.fine(logTag(operation, tableName, id.longValue()));
        }

        // Records whether this call holds the write lock, so the catch and finally blocks release
        // it at most once.
        boolean lockHeld = false;

        try
        {
            if ("asmsipdevicedata".equals(tableName))
            {
                AsmSipDeviceData newSipDevice = null;
                // Insert and update both refetch the row. A null result, meaning the row is gone
                // or out of scope, leaves only the removal below.
                if (operation != DAOReplicationEvent.OperationType.DELETE)
                {
                    newSipDevice = (AsmSipDeviceData) dataSource.executeQuery(getUpdateQueryStr(),
                            getUpdateParams(id), getSipDeviceDataMapper());
                }

                // If this is an update or delete, remove the old device data
                lock.acquireWriteLock();
                lockHeld = true;
                
                // An update is handled as a remove followed by an add. Example: row 42 moving from
                // device 7 to device 9 is removed from device 7's list, which is dropped if it is
                // now empty, and is then added to device 9's list.
                AsmSipDeviceData oldSipDeviceData = sipDeviceDataMap.remove(id);
                if (oldSipDeviceData == null)
                {
                    if (operation == DAOReplicationEvent.OperationType.DELETE && isFiner)
                    {
                        log.finer(fcn_name + "Sip device data was null for " + operation + " operation; non-local user or " +
                                "we may be out of sync");
                    }
                }
                else
                {
                    //Remove from the by-device-id map
                    Long sipDeviceId = oldSipDeviceData.getDevice_id();
                    if (null != sipDeviceId)
                    {
                        List<AsmSipDeviceData> ddList = sipDeviceDataMapByDeviceId.get(sipDeviceId);
                        if (ddList == null)
                        {
                            log.warn(fcn_name + "ddList was null for " + operation + " operation; we are probably out of sync");
                        }
                        else
                        {
                            //ddList contains all the AsmSipDeviceData linked to a device
                            ddList.remove(oldSipDeviceData);
                            // Empty lists are removed, so a device with no data reads as absent,
                            // and the getters return null for it.
                            if (ddList.isEmpty())
                            {
                                sipDeviceDataMapByDeviceId.remove(sipDeviceId);
                            }
                        }
                    }
                }

                // If delete, we won't have anything to store in the map
                if (operation != DAOReplicationEvent.OperationType.DELETE && newSipDevice != null)
                {
                    if (isFiner)
                    {
                        log.finer(fcn_name + "Retrieved  " + newSipDevice.toString());
                    }
                    // The old entry under id was already removed above, so this put does not leave
                    // a duplicate in the by-device list.
                    sipDeviceDataMap.put(id, newSipDevice);
                    //Add the new AsmSipDeviceData to the list
                    Long sipDeviceId = newSipDevice.getDevice_id();
                    if (null != sipDeviceId)
                    {
                        // Creates the device's list on first use.
                        if (!sipDeviceDataMapByDeviceId.containsKey(sipDeviceId))
                        {
                            sipDeviceDataMapByDeviceId.put(sipDeviceId, new ArrayList<AsmSipDeviceData>());
                        }
                        sipDeviceDataMapByDeviceId.get(sipDeviceId).add(newSipDevice);
                    }
                }
            }
            else if ("asmsipdevice".equals(tableName))
            {
                // Stays null for DELETE and is only read in the non-DELETE branch below.
                Map<Long, AsmSipDeviceData> devDataMapTMP = null;

                lockHeld = false; // Ineffective; lockHeld is already false here

                // If this is an update or insert get the related dependent data
                if (operation != DAOReplicationEvent.OperationType.DELETE)
                {
                    Object[] params = new Object[]{id};
                    // Rows come back keyed by data row id. This query has no scope join, so every
                    // row of the device is loaded.
                    devDataMapTMP = (Map<Long, AsmSipDeviceData>) dataSource.executeQuery(getSipDevicesDataByDeviceId,
                            params, getSipDevicesDataMapper());
                }

                // The lock is taken only after the query, so the query runs without blocking
                // readers.
                lock.acquireWriteLock();
                lockHeld = true;
                
                // If this is an update or delete, remove the old
                List<AsmSipDeviceData> ddList = sipDeviceDataMapByDeviceId.remove(id);
                // The device's whole list was removed above; each of its rows is now removed from
                // the id map as well.
                if (ddList == null)
                {
                    if (operation == DAOReplicationEvent.OperationType.DELETE && isFiner)
                    {
                        log.finer(fcn_name + "AsmSipDeviceData list was null for " + operation + " operation; non-local user or " +
                                "we may be out of sync");
                    }
                }
                else
                {
                    for (AsmSipDeviceData dd : ddList)
                    {
                        AsmSipDeviceData oldSipDeviceData = sipDeviceDataMap.remove(dd.getId());
                        if (oldSipDeviceData == null)
                        {
                            if (operation == DAOReplicationEvent.OperationType.DELETE)
                            {
                                log.warn(fcn_name + "AsmSipDeviceData was null for " + operation + " operation; we are probably out of sync");
                            }
                        }
                    }
                }

                if (operation != DAOReplicationEvent.OperationType.DELETE)
                { // If delete, we won't have anything to store in the map
                    // An empty result leaves no list for the device, consistent with the
                    // empty-list removal in the other branch. Example: if device 7 has rows 42 and
                    // 43, it gets a new list holding both, and each row is also stored under its
                    // own id.
                    for (Long devDataId : devDataMapTMP.keySet())
                    {
                        AsmSipDeviceData newdevicedata = devDataMapTMP.get(devDataId);
                        sipDeviceDataMap.put(devDataId, newdevicedata);
                        //Add the new AsmSipDeviceData to the list
                        if (!sipDeviceDataMapByDeviceId.containsKey(id))
                        {
                            sipDeviceDataMapByDeviceId.put(id, new ArrayList<AsmSipDeviceData>());
                        }
                        sipDeviceDataMapByDeviceId.get(id).add(newdevicedata);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The lock is released here, before reinit(), so the rebuild does not run while this
            // call still holds the write lock. lockHeld is cleared so that finally does not
            // release it a second time.
            if (lockHeld)
            {
                lock.releaseWriteLock();
                lockHeld = false;
            }

            log.error("Error updating " + logTag(operation, tableName, id.longValue()) + "; re-initializing. e = ", e);
            //Attempt to recover the failed updDAO by a rebuild of the content
            reinit();
            // A rebuild that leaves the status not okay is logged separately with the event's tag.
            if (!okay())
            {
                log.error(logTag(operation, tableName, id.longValue()) + "Reinit NOT successful!");
                return;
            }
        }
        finally
        {
            if (lockHeld)
            {
                lock.releaseWriteLock();
            }
            if (isFine)
            {
                log.fine(fcn_name + " update successful");
            }
        }
    }


    /**
     * Groups rows by getDevice_id() and creates each list on first use. The order inside a list
     * follows the iteration order of the source HashMap, so lists are not sorted by id.
     */
    private void initializeByDeviceIdMap(Map<Long, List<AsmSipDeviceData>> sipDeviceDataMapByDeviceIdTMP, Map<Long, AsmSipDeviceData> sipDeviceDataMapTMP)
    {
        //Store each AsmSipDeviceData with the same device_id in a list
        Iterator<AsmSipDeviceData> iter = sipDeviceDataMapTMP.values().iterator();
        while (iter.hasNext())
        {
            AsmSipDeviceData sipDeviceData = iter.next();
            Long deviceId = sipDeviceData.getDevice_id();
            if (!sipDeviceDataMapByDeviceIdTMP.containsKey(deviceId))
            {
                sipDeviceDataMapByDeviceIdTMP.put(deviceId, new ArrayList<AsmSipDeviceData>());
            }
            sipDeviceDataMapByDeviceIdTMP.get(deviceId).add(sipDeviceData);
        }
    }
    
    /**
     * Returns a new list on each call holding only asmsipdevicedata. updateDAO also accepts
     * asmsipdevice, by matching its name directly.
     */
    @Override
    public List<String> getDependentTables()
    {
        ArrayList<String> list = new ArrayList<String>();
        list.add("asmsipdevicedata");
        return list;
    }

    /**
     * Translates device notices into updateDAO events. A change that keeps the id is ignored, a
     * removed device becomes a DELETE, and an added device becomes an INSERT. A replacement with a
     * different id sends both events, with the DELETE of the old id first. AsmInstance changes are
     * ignored, and any other object triggers reinit().
     */
    @Override
    public void objectChanged(Object oldObject, Object newObject)
    {
        if (log.isFinerEnabled())
        {
            log.finer(SipDeviceDataDAO.class.getSimpleName() + ".objectChanged: " + oldObject + " became " + newObject);
        }

        /*
         * Upon add/delete of a device, refresh the device data for it.
         */
        if (oldObject instanceof AsmSipDevice || newObject instanceof AsmSipDevice)
        {
            // One side may be null when a device was only added or only removed.
            AsmSipDevice oldAsmSipDevice = (AsmSipDevice) oldObject;
            AsmSipDevice newAsmSipDevice = (AsmSipDevice) newObject;

            if (oldAsmSipDevice != null && newAsmSipDevice != null && oldAsmSipDevice.getId() == newAsmSipDevice.getId())
            {
                if (log.isFinestEnabled())
                {
                    log.finest(SipDeviceDataDAO.class.getSimpleName() + ".objectChanged: AsmSipDevice CHANGED with same id - ignored");
                }
                // Nothing changing with regard to id; ignore
                return;
            }

            if (oldAsmSipDevice != null)
            {
                // device was deleted
                if (log.isFinestEnabled())
                {
                    log.finest(SipDeviceDataDAO.class.getSimpleName() + ".objectChanged: AsmSipDevice DELETED");
                }
                // The event key is the device id, which updateDAO's asmsipdevice branch uses as
                // the key of the by-device map.
                DAOTableEvent event = new DAOTableEvent(ASM_SIP_DEVICE_NAME, DAOReplicationEvent.OperationType.DELETE, oldAsmSipDevice.getId());
                updateDAO(event);
            }
            if (newAsmSipDevice != null)
            {
                // device was added
                if (log.isFinestEnabled())
                {
                    log.finest(SipDeviceDataDAO.class.getSimpleName() + ".objectChanged: AsmSipDevice ADDED");
                }
                DAOTableEvent event = new DAOTableEvent(ASM_SIP_DEVICE_NAME, DAOReplicationEvent.OperationType.INSERT, newAsmSipDevice.getId());
                updateDAO(event);
            }

        }
        else if (oldObject instanceof AsmInstance || newObject instanceof AsmInstance)
        {
            // ignore
        }
        else
        {
            log.warn(SipDeviceDataDAO.class.getSimpleName() + ".objectChanged: Received unexpected change alert for " + oldObject
                    + " changing to " + newObject + "; re-initializing");
            reinit();
        }
    }

    /**
     * Returns a new list of the device's rows, or null when deviceId is null or the device has no
     * cached rows. The row objects themselves are shared with the cache.
     */
    public List<AsmSipDeviceData> getDeviceDataByDeviceId(Long deviceId)
    {
        if (deviceId != null)
        {
            try
            {
                lock.acquireReadLock();
                List<AsmSipDeviceData> originalDeviceDataList = sipDeviceDataMapByDeviceId.get(deviceId);
                if (originalDeviceDataList != null)
                {
                    // create a copy before returning the list
                    return new ArrayList<AsmSipDeviceData>(originalDeviceDataList);
                }
            }
            finally
            {
                lock.releaseReadLock();
            }
        }
        return null;
    }
    
    /**
     * Filters one device's rows; a null category or name matches any value. Example: category
     * "Config" with a null name returns every Config row of the device. It returns null, not an
     * empty list, when nothing matches or the device is unknown.
     */
    public List<AsmSipDeviceData> getDeviceData(Long deviceId, String category, String name)
    {
        if (deviceId != null)
        {
            try
            {
                lock.acquireReadLock();
                List<AsmSipDeviceData> sipDevicesDataList = sipDeviceDataMapByDeviceId.get(deviceId);
                if (sipDevicesDataList != null)
                {
                    Iterator<AsmSipDeviceData> iter = sipDevicesDataList.iterator();
                    List<AsmSipDeviceData> retSipDevicesDataList = null;
                    while (iter.hasNext())
                    {
                        AsmSipDeviceData sipDevicedata = iter.next();
                        if (category != null && !category.equals(sipDevicedata.getDatacategory()))
                        {
                            continue;
                        }
                        if (name != null && !name.equals(sipDevicedata.getDataname()))
                        {
                            continue;
                        }
                        // The result list is created only on the first match, so a device with
                        // rows but no match yields null.
                        if (null == retSipDevicesDataList)
                        {
                            retSipDevicesDataList = new ArrayList<AsmSipDeviceData>();
                        }
                        retSipDevicesDataList.add(sipDevicedata);
                    }
                    return retSipDevicesDataList;
                }
            }
            finally
            {
                lock.releaseReadLock();
            }
        }
        return null;
    }
    
    /**
     * Returns the cached object itself, or null for a null or unknown id.
     */
    public AsmSipDeviceData getDeviceDataById(Long id)
    {
        if (id != null)
        {
            try
            {
                lock.acquireReadLock();
                return sipDeviceDataMap.get(id);
            }
            finally
            {
                lock.releaseReadLock();
            }
        }
        return null;
    }

    /**
     * stringify walks both maps, so it is called while the read lock is held.
     */
    @SMConsole(description = "Get the contents of all internal storage related to AsmSipDeviceDatas. This method exists for debugging the "
            + "SipDeviceDataDAO.")
    public String getSipDeviceDataData()
    {
        try
        {
            lock.acquireReadLock();
            return stringify();
        }
        finally
        {
            lock.releaseReadLock();
        }
    }
    
    @SMConsole(description = "Get Map containing data keyed by asmsipdevicedata.id")
    public Map<Long, AsmSipDeviceData> getSipDeviceDataByDataId()
    {
        try
        {
            lock.acquireReadLock();
            // This view wraps a copy taken under the read lock, so later changes do not show in it.
            return Collections.unmodifiableMap(new HashMap<Long, AsmSipDeviceData>(this.sipDeviceDataMap));
        }
        finally
        {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Each list is copied as well, so the caller's view does not change when updateDAO edits lists
     * in place.
     */
    @SMConsole(description = "Get Map containing data keyed by asmsipdevice.id vs. asmsipdevicedata.id")
    public Map<Long, List<AsmSipDeviceData>> getSipDeviceDataByDeviceId()
    {
        try
        {
            lock.acquireReadLock();
            // A copy of the map and of its lists, taken under the read lock.
            Map<Long, List<AsmSipDeviceData>> copy = new HashMap<Long, List<AsmSipDeviceData>>();
            for (Map.Entry<Long, List<AsmSipDeviceData>> entry : this.sipDeviceDataMapByDeviceId.entrySet())
            {
                copy.put(entry.getKey(), new ArrayList<AsmSipDeviceData>(entry.getValue()));
            }
            return Collections.unmodifiableMap(copy);
        }
        finally
        {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Counts data rows, not devices.
     */
    @SMConsole(description = "Get the number of entries in the main device data Map")
    public int getSipDeviceDataCount()
    {
        try
        {
            lock.acquireReadLock();
            return this.sipDeviceDataMap.size();
        }
        finally
        {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Must run with at least the read lock held, since it iterates both maps; getSipDeviceDataData
     * calls it that way.
     */
    private String stringify()
    {
        StringBuilder retBuf = new StringBuilder();

        retBuf.append("sipDeviceDataMap (AsmSipDeviceData ID to AsmSipDeviceData objects) - local, ").append(sipDeviceDataMap.size())
                .append(" entries\n");
        for (Map.Entry<Long, AsmSipDeviceData> entry : sipDeviceDataMap.entrySet())
        {
            retBuf.append(entry).append("\n");
        }
        
        retBuf.append("\n");
        retBuf.append("sipDeviceDataMapByDeviceId (AsmSipDevice ID to List of AsmSipDeviceData objects) - local, ")
                .append(sipDeviceDataMapByDeviceId.size()).append(" entries\n");
        // Prints each device id, followed by one line per row in that device's list.
        for (Map.Entry<Long, List<AsmSipDeviceData>> entry : sipDeviceDataMapByDeviceId.entrySet())
        {
            retBuf.append(entry.getKey()).append(":\n");
            for (AsmSipDeviceData dev : entry.getValue())
            {
                retBuf.append(dev).append("\n");
            }
        }
        return retBuf.toString();
    }
}
