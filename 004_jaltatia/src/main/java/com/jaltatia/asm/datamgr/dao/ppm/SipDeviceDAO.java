/*
 * Keeps an in-memory cache of asmsipdevice rows, limited to the comm profiles that are local to
 * this instance, and indexes them both by device id and by comm profile id. init loads everything
 * with one query into temporary maps and swaps them in under the write lock. updateDAO applies
 * replicated table events, either for one device or for a whole comm profile, and keeps both maps
 * in step. It then tells listeners about each old/new pair. objectChanged turns
 * LocalAsmCommProfile id changes into synthetic comm profile DELETE/INSERT events, while the
 * lookup methods read under the read lock.
 */
package com.jaltatia.asm.datamgr.dao.ppm;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.LocalAsmCommProfileDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.LocalAsmCommProfile;
import com.jaltatia.asm.datamgr.objectapi.ppm.AsmSipDevice;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SipDeviceDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(SipDeviceDAO.class);

    /**
     * Table name that updateDAO uses to recognise comm profile events and that objectChanged uses
     * to build its synthetic events; the device table name comes from getDependentTables instead.
     */
    protected final String ASM_COMM_PROFILE_NAME = "asmcommprofile";


    /**
     * Primary cache keyed by device id; its values are the same objects held in the lists of
     * sipDeviceMapByCommprofId, and both maps are replaced or edited only while the write lock is
     * held.
     */
    protected Map<Long, AsmSipDevice> sipDeviceMap = new HashMap<Long, AsmSipDevice>();
    /**
     * Secondary index from comm profile id to that profile's devices; updateDAO drops a key once
     * its list becomes empty, so a present key always has at least one device.
     */
    protected Map<Long, List<AsmSipDevice>> sipDeviceMapByCommprofId = new HashMap<Long, List<AsmSipDevice>>();

    /**
     * The embedded subquery limits rows to local comm profiles and carries its own placeholder;
     * the two derived queries below append further AND clauses, so that placeholder's value always
     * comes first in the parameter array.
     */
    protected static final String getSipDevices = "SELECT dev.id, dev.asmcommprofile_id, dev.deviceHandle, dev.updatedatetime" +
                                                  " FROM asmsipdevice dev WHERE dev.asmcommprofile_id IN (" + LocalAsmCommProfileDAO.getLocalAsmCommProfileIDs + ")";

    /**
     * Bound through getUpdateParams: instance id first, then the device id to match dev.id.
     */
    protected static final String getSipDevice = getSipDevices + " AND dev.id = ?";

    /**
     * Bound through getUpdateParams with the comm profile id as the second value, which selects
     * every local device of that one profile.
     */
    protected static final String getSipDevicesByAsmCommProfileId = getSipDevices + " AND dev.asmcommprofile_id = ?";

    public SipDeviceDAO() {
        super(true);
    }

    /**
     * Collects every row into a fresh HashMap keyed by id, so a repeated id keeps its last row; an
     * empty result gives an empty map rather than null, which the iterating callers rely on.
     */
    protected static final ResultSetMapper sipDevicesMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmSipDevice> sipDeviceMap = new HashMap<Long, AsmSipDevice>();
            while(rs.next()) {
                Long id = rs.getLong("id");
                AsmSipDevice asd = new AsmSipDevice(id,
                                                    rs.getLong("asmcommprofile_id"),
                                                    rs.getString("deviceHandle"),
                                                    rs.getTimestamp("updatedatetime")
                                                    );
                sipDeviceMap.put(id, asd);
            }
            return sipDeviceMap;
        }
    };

    /**
     * Reads only the first row; a null result means the device is no longer present among the
     * local profiles, and updateDAO then just removes the cached copy.
     */
    protected static final ResultSetMapper sipDeviceMapper = new ResultSetMapper() {
        public Object mapResults(ResultSet rs) throws SQLException {
            if (rs.next()) {
                return new AsmSipDevice(rs.getLong("id"),
                                        rs.getLong("asmcommprofile_id"),
                                        rs.getString("deviceHandle"),
                                        rs.getTimestamp("updatedatetime")
                                        );
            }
            return null;
        }
    };

    /**
     * One value for the subquery placeholder: this instance's id, or 0 when AsmInstanceDAO has
     * none, so the query still gets a bound value.
     */
    protected Object[] getInitParams() {
        Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();
        return new Object[] {myAsmInstanceId != null ? myAsmInstanceId.longValue() : 0};
    }

    /**
     * Same instance-id fallback, followed by the event key, matching the placeholder order of
     * getSipDevice and getSipDevicesByAsmCommProfileId.
     */
    protected Object[] getUpdateParams(Object id) {
        Long myAsmInstanceId = getAsmInstanceDAO().getMyInstanceId();

        return new Object[] {myAsmInstanceId != null ? myAsmInstanceId.longValue() : 0, id};
    }


    protected LocalAsmCommProfileDAO getLocalAsmCommProfileDAO() {
        return getDataMgr(LocalAsmCommProfileDAO.class);
    }

    /**
     * Looked up through DMFactory on each call rather than held in a field, so both parameter
     * builders always see the current instance id.
     */
    protected AsmInstanceDAO getAsmInstanceDAO() {
        return DMFactory.getInstance().getDataMgr(AsmInstanceDAO.class);
    }



    /**
     * Hands the id-keyed map to the superclass as its main collection.
     */
    protected Object getMainCollection() {
        return sipDeviceMap;
    }

    /**
     * Both maps are built outside the lock, so readers keep seeing the old data while the query
     * runs; on DMException the status becomes FAIL, an alarm is raised and the existing maps stay
     * as they were.
     */
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + this.getClass().getSimpleName());
        }

        // Empty defaults, so that if the query is skipped two empty maps are still installed.
        Map<Long, AsmSipDevice> sipDeviceByIdMapTMP =  new HashMap<Long, AsmSipDevice>();
        Map<Long, List<AsmSipDevice>> sipDeviceMapByCommprofIdTMP =  new HashMap<Long, List<AsmSipDevice>>();

        Object[] params = getInitParams();

        try {

            // ensure the LocalAsmCommProfileDAO is loaded
            getLocalAsmCommProfileDAO();

            if(params[0] != null) {
                // initialize sip devices map
                sipDeviceByIdMapTMP = (HashMap<Long, AsmSipDevice>) dataSource.executeQuery(getSipDevices, params, sipDevicesMapper);
            }
            // initialize also map by comm profile id
            initializeByCommprofIdMap(sipDeviceMapByCommprofIdTMP, sipDeviceByIdMapTMP);


            // The status is set before the swap because the okay() check below reads it.
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }

        if (okay()) {
            try {
                lock.acquireWriteLock();

                // Both references are replaced inside the same write-locked section, so no reader
                // can see a new id map paired with an old profile index.
                sipDeviceMap = sipDeviceByIdMapTMP;
                sipDeviceMapByCommprofId = sipDeviceMapByCommprofIdTMP;

            } finally {
                lock.releaseWriteLock();
                log.fine(this.getClass().getSimpleName() + ": completing init");
            }
        }
    }


    /**
     * Groups devices by their comm profile id and creates a list the first time an id appears; for
     * example, devices 7 and 9 on profile 3 give 3 -> [7, 9], in the source map's iteration order.
     */
    private void initializeByCommprofIdMap(Map<Long, List<AsmSipDevice>> sipDeviceMapByCommprofIdTMP, Map<Long, AsmSipDevice> sipDeviceByIdMapTMP) {

        Iterator<AsmSipDevice> iter = sipDeviceByIdMapTMP.values().iterator();
        while (iter.hasNext()) {
            AsmSipDevice sipDevice =  iter.next();
            Long commProfId = sipDevice.getAsmcommprofile_id();

            if(!sipDeviceMapByCommprofIdTMP.containsKey(commProfId)) {
                sipDeviceMapByCommprofIdTMP.put(commProfId, new ArrayList<AsmSipDevice>());
            }
            sipDeviceMapByCommprofIdTMP.get(commProfId).add(sipDevice);
        }

    }

    public DataMgr.Status reinit() {
        // Pending queued events are dropped because the full reload below replaces whatever they
        // would have changed.
        eventQueue.clear();
        init();

        // Outside JUnit, every listener that is itself a DataMgr is reinitialised too; this DAO's
        // own status is returned whatever those calls do.
        if(!AsmCommon.jUnitEnvironment) {
            // now propagate
            for (DMListener listener : getListeners()) {
                if (listener instanceof DataMgr) {
                    ((DataMgr)listener).reinit();
                }
            }
        }

        return getStatus();
    }

    public List<String> getDependentTables() {
        // Builds a new list on every call, and updateDAO checks it for each incoming event.
        List<String> list = new ArrayList<String>();
        list.add("asmsipdevice");
        return list;
    }


    public void updateDAO(DAOTableEvent tableEvent) {
        final String fcn_name = SipDeviceDAO.class.getSimpleName() + ".updateDAO: ";

        final boolean isFine = log.isFineEnabled();
        final boolean isFiner = log.isFinerEnabled();
        final boolean isFinest = log.isFinestEnabled();

        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();

        // Only device and comm profile events with an operation are handled; everything else
        // returns without touching the maps or notifying anyone.
        if ((getDependentTables().contains(tableName) || ASM_COMM_PROFILE_NAME.equals(tableName)) &&
                operation != null) { // ignore 'null' operations

            // For device events the key is a device id; for comm profile events it is a comm
            // profile id.
            Long id = tableEvent.getKey();
            if(isFine) log.fine(logTag(operation, tableName, id));

            AsmSipDevice newSipDevice, oldSipDevice;
            // Filled while the lock is held, but listeners are only called after the lock has been
            // released at the end of the try.
            List<AsmSipDevice> deletedSipDevices = new ArrayList<AsmSipDevice> ();
            List<AsmSipDevice> addedSipDevices = new ArrayList<AsmSipDevice> ();
            // Tracks whether the write lock must be released; the catch releases it and clears the
            // flag, so finally does not release it a second time.
            boolean lockHeld = false;

            try {
                if("asmsipdevice".equals(tableName)) {
                    newSipDevice = null;

                    // For INSERT and UPDATE the row is read again before the lock is taken, so the
                    // database call never runs while the write lock is held.
                    if(operation != DAOReplicationEvent.OperationType.DELETE) {
                        //retrieve new sip device
                        newSipDevice = (AsmSipDevice) dataSource.executeQuery(getSipDevice, getUpdateParams(id), sipDeviceMapper);
                    }

                    // grab write lock
                    lock.acquireWriteLock();
                    lockHeld = true;

                    // delete the old one
                    oldSipDevice = sipDeviceMap.remove(id);

                    //update sipDeviceMapByCommprofId
                    if(oldSipDevice == null) {
                        if (operation == DAOReplicationEvent.OperationType.DELETE && isFiner) {
                            log.finer(fcn_name + "Sip device was null for " + operation +
                                    " operation; non-local user or we may be out of sync");
                        }
                    }
                    else {

                        // The old device leaves its profile list before any new copy is added, so
                        // an update that moves a device from profile 4 to profile 6 leaves it only
                        // under 6.
                        Long asmCommProfId = oldSipDevice.getAsmcommprofile_id();
                        if (asmCommProfId != null) {
                            List<AsmSipDevice> devList = sipDeviceMapByCommprofId.get(asmCommProfId);

                            if (devList == null) {
                                log.warn(fcn_name + "devList was null for " + operation + " operation; we are probably out of sync");
                            } else {
                                // List.remove matches by equals, so the entry removed is the one
                                // equal to the cached object just taken out of the id map.
                                devList.remove(oldSipDevice);

                                // Removing an empty list keeps the rule that every key in the
                                // index has at least one device.
                                if(devList.isEmpty()) {
                                    sipDeviceMapByCommprofId.remove(asmCommProfId);
                                }

                            }
                        }
                        deletedSipDevices.add(oldSipDevice);

                    }

                    // Runs only when the re-read found the row, so an update that moves the device
                    // out of the local profiles ends as a plain removal.
                    if(operation != DAOReplicationEvent.OperationType.DELETE && newSipDevice != null) {
                        if (isFiner) {
                            log.finer(fcn_name + "Retrieved  " + newSipDevice.toString());
                        }

                        //update sipDeviceMap
                        sipDeviceMap.put(id, newSipDevice);

                        //update sipDeviceMapByCommprofId
                        Long asmCommProfId = newSipDevice.getAsmcommprofile_id();
                        if (asmCommProfId != null) {

                            // Creates the list for a profile seen for the first time; an existing
                            // list is appended to.
                            if(!sipDeviceMapByCommprofId.containsKey(asmCommProfId)) {
                                sipDeviceMapByCommprofId.put(asmCommProfId, new ArrayList<AsmSipDevice>());
                            }
                            sipDeviceMapByCommprofId.get(asmCommProfId).add(newSipDevice);
                        }

                        addedSipDevices.add(newSipDevice);
                    }
                }
                else if (ASM_COMM_PROFILE_NAME.equals(tableName)) {
                        //retrieve new sip device bunch
                    Map<Long, AsmSipDevice> devMapTMP = null;
                    // A comm profile DELETE skips the query and leaves devMapTMP null; the loop
                    // further down is guarded by the same operation check, so it never reads the
                    // null.
                    if(operation != DAOReplicationEvent.OperationType.DELETE) {
                        Object[] params = getUpdateParams(id);
                        if(isFinest) {
                            log.finest(fcn_name + "Executing query:  " + getSipDevicesByAsmCommProfileId + " with params <" + Arrays.toString(params) + ">");
                        }
                        devMapTMP = (Map<Long, AsmSipDevice>) dataSource.executeQuery(getSipDevicesByAsmCommProfileId, params, sipDevicesMapper);
                    }

                    // grab write lock
                    lock.acquireWriteLock();
                    lockHeld = true;

                    //delete old ones
                    List<AsmSipDevice> devList = sipDeviceMapByCommprofId.remove(id);

                    // The whole old device set of the profile is removed and the freshly read set
                    // is then added; for example, old {1, 2} and new {2, 3} produce deletions [1,
                    // 2] and additions [2, 3].
                    if (devList == null) {
                        if (operation == DAOReplicationEvent.OperationType.DELETE && isFiner) {
                            log.finer(fcn_name + "AsmSipDevice list was null for " + operation + " operation; non-local user or we may be out of sync");
                        }
                    } else {
                        for(AsmSipDevice dev: devList) {
                            oldSipDevice = sipDeviceMap.remove(dev.getId());
                            if(oldSipDevice == null) {
                                if (operation == DAOReplicationEvent.OperationType.DELETE) {
                                    log.warn(fcn_name + "AsmSipDevice was null for " + operation + " operation; we are probably out of sync");
                                }
                            }
                            else {
                                deletedSipDevices.add(oldSipDevice);
                            }
                        }
                    }

                    //update the old with new entries
                    if(operation != DAOReplicationEvent.OperationType.DELETE) {

                        // Every re-read device goes into both maps, and the profile's list is
                        // created on the first device, so a profile with no local devices gets no
                        // key.
                        for(Long devId: devMapTMP.keySet()) {
                            AsmSipDevice newdevice = devMapTMP.get(devId);
                            //update sipDeviceMap
                            sipDeviceMap.put(devId, newdevice);

                            //update sipDeviceMapByCommprofId
                            if (!sipDeviceMapByCommprofId.containsKey(id)) {
                                sipDeviceMapByCommprofId.put(id, new ArrayList<AsmSipDevice>());
                            }
                            sipDeviceMapByCommprofId.get(id).add(newdevice);
                            addedSipDevices.add(newdevice);
                        }
                    }
                }

            } catch (Exception e) {
                // The lock is released first because reinit calls init, which takes the write lock
                // itself.
                if (lockHeld) {
                    lock.releaseWriteLock();
                    lockHeld = false;
                }
                log.error("Error updating " + logTag(operation, tableName, id) + "; re-initializing. e = ", e);
                // Both lists are cleared so that listeners hear nothing about a partly applied
                // event; reinit reloads everything and propagates its own reinit to listeners.
                addedSipDevices.clear();
                deletedSipDevices.clear();
                reinit();

                // When reinit fails the method returns without notifying; when it succeeds,
                // control falls through with empty lists, so no updateListeners call follows.
                if (!okay()) {
                    log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                    return;
                }
            } finally {
                // The flag is false here after the catch has run, so the lock is released exactly
                // once on every path.
                if (lockHeld) {
                    lock.releaseWriteLock();
                }
                if (isFine)
                    log.fine(fcn_name + " update successful");
            }

            // One deletion and one addition with the same id count as a single change; a listener
            // is called only when the refetched object differs from the cached one by equals, so
            // an unchanged re-read notifies no one.
            if (deletedSipDevices.size() == 1 && addedSipDevices.size() == 1 && deletedSipDevices.get(0).getId() == addedSipDevices.get(0).getId()) {
                if (!deletedSipDevices.get(0).equals(addedSipDevices.get(0)) ) {
                    if (isFinest) {
                        log.finest(fcn_name + "calling updateListeners: oldSipDevice=" + deletedSipDevices.get(0) + " newSipDevice=" + addedSipDevices.get(0));
                    }

                    updateListeners(deletedSipDevices.get(0), addedSipDevices.get(0));
                }
            }
            else {
                // Any other mix, such as the whole-profile replacement, is reported as removals
                // first and then additions, each with null on the missing side.
                for (AsmSipDevice oldSipDevice2 : deletedSipDevices) {
                    if (isFinest) {
                        log.finest(fcn_name + "calling updateListeners: oldSipDevice=" + oldSipDevice2 + " newSipDevice=null");
                    }
                    updateListeners(oldSipDevice2, null);
                }

                for (AsmSipDevice newSipDevice2 : addedSipDevices) {
                    if (isFinest) {
                        log.finest(fcn_name + "calling updateListeners: oldSipDevice=null newSipDevice=" + newSipDevice2);
                    }

                    updateListeners(null, newSipDevice2);
                }

            }

        }
    }

    /**
     * Called when a managed object changed. Arguments are null for missing values.
     * LocalAsmCommProfile changes with a different id are replayed as asmcommprofile
     * DELETE/INSERT table events through updateDAO; other objects go to the superclass.
     */

    public void objectChanged(Object oldObject, Object newObject) {

        if(log.isFinerEnabled()) {
            log.finer(SipDeviceDAO.class.getSimpleName() + ".objectChanged: " + oldObject + " became " + newObject);
        }

        // Special case LocalAsmCommProfile
        if(oldObject instanceof LocalAsmCommProfile || newObject instanceof LocalAsmCommProfile) {
            // Either side may be null: null means the profile was added or removed.
            LocalAsmCommProfile oldCommProfile = (LocalAsmCommProfile)oldObject;
            LocalAsmCommProfile newCommProfile = (LocalAsmCommProfile)newObject;

            if (oldCommProfile != null && newCommProfile != null && oldCommProfile.getId() == newCommProfile.getId()) {
                // the entry changed, but with same id, so we are not interested in this change
                if(log.isFinestEnabled()) {
                    log.finest(SipDeviceDAO.class.getSimpleName() + ".objectChanged: AsmCommProfile CHANGED with same id - ignored");
                }
                return;
            }

            // The old id is handled before the new one, so the old profile's devices leave the
            // cache before the new profile's devices are loaded; each updateDAO call notifies
            // listeners separately.
            if(oldCommProfile != null) {
                if(log.isFinestEnabled()) {
                    log.finest(SipDeviceDAO.class.getSimpleName() + ".objectChanged: AsmCommProfile DELETED");
                }
                // the entry was removed or changed
                DAOTableEvent event = new DAOTableEvent(ASM_COMM_PROFILE_NAME, DAOReplicationEvent.OperationType.DELETE, oldCommProfile.getId());
                updateDAO(event);
            }

            if(newCommProfile != null) {
                if(log.isFinestEnabled()) {
                    log.finest(SipDeviceDAO.class.getSimpleName() + ".objectChanged: AsmCommProfile ADDED");
                }
                // the entry was added or changed
                DAOTableEvent event = new DAOTableEvent(ASM_COMM_PROFILE_NAME, DAOReplicationEvent.OperationType.INSERT, newCommProfile.getId());
                updateDAO(event);
            }
        }
        else {
        // Every change that does not involve a LocalAsmCommProfile is left to the superclass.
        super.objectChanged( oldObject , newObject );
        }
    }

    /**
     * get AsmSipDevice by its id & return it
     *
     * @return AsmSipDevice
     */
    public AsmSipDevice getSipDeviceById(Long id) {
        // A null id returns null without taking the lock; a found device is the cached instance
        // that both maps share, not a copy.
        AsmSipDevice rc = null;
        if (id != null) {
            try {
                lock.acquireReadLock();
                rc = sipDeviceMap.get(id);
            } finally {
                lock.releaseReadLock();
            }
        }
        return rc;
    }
    /**
     * get a copy of the list of AsmSipDevices for a comm profile & return it
     *
     * @return List<AsmSipDevice>
     */
    public List<AsmSipDevice> getDevices(Long asmCommProfId) {
        // Returns null, not an empty list, for an unknown profile or a null id; the list is new
        // but its elements are the cached devices.
        List<AsmSipDevice> rc = null;
        if (asmCommProfId != null) {
            try {
                lock.acquireReadLock();
                List<AsmSipDevice> originalDeviceList = sipDeviceMapByCommprofId.get(asmCommProfId);
                if(originalDeviceList != null) {
                    rc = new ArrayList<AsmSipDevice>(originalDeviceList);
                }
            } finally {
                lock.releaseReadLock();
            }
        }
        return rc;
    }

    /**
     * get AsmSipDevice by its name & return it
     *
     * @return AsmSipDevice
     */
    public AsmSipDevice getDeviceByName(Long asmCommProfId, String name) {
        // Linear scan that returns the first device whose deviceHandle equals the name; returning
        // from inside the try still runs the finally, so the read lock is released.
        if (name != null && asmCommProfId != null) {
            try {

                lock.acquireReadLock();
                List<AsmSipDevice> sipDevicesList = sipDeviceMapByCommprofId.get(asmCommProfId);
                if(sipDevicesList != null) {
                    for(AsmSipDevice sipDevice: sipDevicesList) {
                        if(name.equals(sipDevice.getDeviceHandle())) {
                            return sipDevice;
                        }
                    }
                }
            } finally {
                lock.releaseReadLock();
            }
        }
        return null;
    }
    /**
     * get the list of AsmSipDevices whose name starts with the family name & return it
     *
     * @return List<AsmSipDevice>
     */
    public List<AsmSipDevice> getDevicesByFamily(long asmCommProfId, String familyName) {
        // Never returns null: an unknown profile gives an empty list. A prefix match means family
        // "desk" picks up both "desk1" and "desktop".
        List<AsmSipDevice> usersDevicesForSpecificFamily = new ArrayList<AsmSipDevice>();
        try {

            lock.acquireReadLock();
            List<AsmSipDevice> sipDevicesList = sipDeviceMapByCommprofId.get(asmCommProfId);
            if(sipDevicesList != null) {
                for(AsmSipDevice sipDevice: sipDevicesList) {
                    if(sipDevice.getDeviceHandle().startsWith(familyName)) {
                        usersDevicesForSpecificFamily.add(sipDevice);
                    }
                }
            }

        } finally {
            lock.releaseReadLock();
        }

        return usersDevicesForSpecificFamily;
    }

    @SMConsole(description = "Get the contents of all internal storage related to AsmSipDevices. This method exists for debugging the SipDeviceDAO.")
    public String getSipDevices() {
        // The whole dump is built under one read lock, so the two maps it prints are consistent
        // with each other.
        String rc = null;
        try {
            lock.acquireReadLock();
            rc = stringify();
        } finally {
            lock.releaseReadLock();
        }
        return rc;
    }

    @SMConsole(description = "Get Map containing data keyed by asmsipdevice.id")
    public Map<Long, AsmSipDevice> getSipDevicesById() {
        Map<Long, AsmSipDevice> rc = null;
        try {
            lock.acquireReadLock();
            // A read-only view of a copy taken under the lock; later changes do not show in it.
            rc = Collections.unmodifiableMap(new HashMap<Long, AsmSipDevice>(sipDeviceMap));
        } finally {
            lock.releaseReadLock();
        }
        return rc;
    }

    @SMConsole(description = "Get Map containing data keyed by asmcommprofile.id vs. asmsipdevice.id")
    public Map<Long, List<AsmSipDevice>> getSipDevicesByCommProfileId() {
        Map<Long, List<AsmSipDevice>> rc = null;
        try {
            lock.acquireReadLock();
            // Each list is copied, so callers cannot change the internal lists through the
            // returned map, though the devices are still shared.
            rc = new HashMap<Long, List<AsmSipDevice>>();
            for (Map.Entry<Long, List<AsmSipDevice>> entry : sipDeviceMapByCommprofId.entrySet()) {
                rc.put(entry.getKey(), new ArrayList<AsmSipDevice>(entry.getValue()));
            }
            rc = Collections.unmodifiableMap(rc);
        } finally {
            lock.releaseReadLock();
        }
        return rc;
    }

    @SMConsole(description = "Get the number of entries in the main device Map")
    public int getSipDeviceCount() {
        int rc = 0;
        try {
            lock.acquireReadLock();
            // Counts entries of the id map only, which equals the number of cached devices.
            rc = sipDeviceMap.size();
        } finally {
            lock.releaseReadLock();
        }
        return rc;
    }

    /**
     * Reads both maps without locking, so it depends on its only caller, getSipDevices, to hold
     * the read lock.
     */
    private String stringify() {
        StringBuilder retString = new StringBuilder();
        retString.append("sipDeviceMap (AsmSipDevice ID to AsmSipDevice objects) - local, ");
        retString.append(sipDeviceMap.size());
        retString.append(" entries\n");
        for(Map.Entry<Long, AsmSipDevice> entry: sipDeviceMap.entrySet()) {
            retString.append(entry).append("\n");
        }
        retString.append("\n");

        retString.append("sipDeviceMapByCommprofId (AsmCommProfile ID to List of AsmSipDevice objects) - local, ");
        retString.append(sipDeviceMapByCommprofId.size()).append(" entries\n");
        for(Map.Entry<Long, List<AsmSipDevice>> entry: sipDeviceMapByCommprofId.entrySet()) {
            retString.append(entry.getKey()).append(":\n");
            for(AsmSipDevice dev: entry.getValue()) {
                retString.append(dev).append("\n");
            }
        }

        return retString.toString();
    }

}
