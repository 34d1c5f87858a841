/*
 * Keeps an in-memory copy of the asmterminalgroupparm table as AsmTerminalGroupParm objects keyed
 * by row id, so terminal group settings can be looked up without a query. init loads every row
 * through the shared ResultSetMapper and swaps the whole map in under the write lock. updateDAO
 * keeps that map in step with replication events for the table: it re-reads one row, replaces or
 * removes its entry and passes the old and new objects to the listeners. getDeviceSettingsMap
 * finds settings by terminal group number by scanning the cached values under the read lock, and a
 * failed update falls back to reinit.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmTerminalGroupParm;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * All access to deviceSettingsMap is guarded by the inherited lock: writers take the write lock
 * only around the map change, and the reader takes the read lock for the whole scan.
 */
public class DeviceSettingsDAO extends DataAccessObject {
    private static final Logger log = AsmLogger.getLogger(DeviceSettingsDAO.class);

    /**
     * Maps the device settings id to its AsmTerminalGroupParm
     */
    protected Map<Long, AsmTerminalGroupParm> deviceSettingsMap = new HashMap<Long, AsmTerminalGroupParm>();

    public DeviceSettingsDAO() {
        super(true);
    }

    // The query used to retrieve all device-settings
    public static final String getAllDeviceSettings =
            "SELECT id, name, terminal_group_num, "
                    + "reg_expire_secs, reg_min_expire_secs, line_resv_secs, "
                    + "afs_sub_expire_secs, afs_sub_min_expire_secs, "
                    + " ds_sub_expire_secs, ds_sub_min_expire_secs, "
                    + "mw_sub_expire_secs, mw_sub_min_expire_secs, "
                    + " ppm_sub_expire_secs, ppm_sub_min_expire_secs, "
                    + "regev_sub_expire_secs, regev_sub_min_expire_secs, "
                    + " ringer_volume, ringer_cadence, receiver_volume, speaker_volume, vmmserver_ipaddress, "
                    + " vmmserver_port, vmmreport_period_secs, snmp_ipaddress, snmp_community, station_admin_password, "
                    + " complex_password_salt, complex_password_algorithm, complex_password_hash, "
                    + " quick_login_status, reactive_mon_intvl_secs, timer_b_secs, registration_policy, vlan_number, "
                    + " call_control_phb, audio_phb, video_phb, call_control_802_priority, audio_802_priority, video_802_priority, "
                    + " signaling_mode, media_mode, time_zone "
                    + "FROM asmterminalgroupparm";

    /**
     * The query used to retrieve a specific device-setting
     */
    public static final String getDeviceSettingsById =
            "SELECT id, name, terminal_group_num, "
                    + "reg_expire_secs, reg_min_expire_secs, line_resv_secs, "
                    + "afs_sub_expire_secs, afs_sub_min_expire_secs, "
                    + " ds_sub_expire_secs, ds_sub_min_expire_secs, "
                    + "mw_sub_expire_secs, mw_sub_min_expire_secs, "
                    + " ppm_sub_expire_secs, ppm_sub_min_expire_secs, "
                    + "regev_sub_expire_secs, regev_sub_min_expire_secs, "
                    + " ringer_volume, ringer_cadence, receiver_volume, speaker_volume, vmmserver_ipaddress, "
                    + " vmmserver_port, vmmreport_period_secs, snmp_ipaddress, snmp_community, station_admin_password, "
                    + " complex_password_salt, complex_password_algorithm, complex_password_hash, "
                    + " quick_login_status, reactive_mon_intvl_secs, timer_b_secs, registration_policy, vlan_number, "
                    + " call_control_phb, audio_phb, video_phb, call_control_802_priority, audio_802_priority, video_802_priority, "
                    + " signaling_mode, media_mode, time_zone "
                    + "FROM asmterminalgroupparm WHERE id = ?";

    /**
     * The mapper compares the row name to this exactly, case included, to decide whether a
     * terminal group number of 0 is kept or turned into null.
     */
    protected static final String defaultGroupName = "Default Group";

    /**
     * Returns the single static mapper shared by every instance. Both queries pass it, so each
     * query must select every column it reads, or getInt or getString throws SQLException.
     */
    public ResultSetMapper getDeviceSettingsMapper() {
        return deviceSettingsMapper;
    }

    /**
     * Builds a new HashMap on each call, keyed by the id column, so a caller owns the map it gets
     * back. The map is empty when the result set has no rows.
     */
    private static final ResultSetMapper deviceSettingsMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmTerminalGroupParm> map = new HashMap<Long, AsmTerminalGroupParm>();
            while (rs.next()) {
                Long id = rs.getLong("id");
                String groupName = rs.getString("name");
                // getInt returns 0 for SQL NULL, so a NULL column and a stored 0 both reach the
                // check below as 0. For example, a row named "Default Group" with 0 keeps 0, while
                // a row named "Lab" with NULL or 0 gets null and so can never match in
                // getDeviceSettingsMap.
                Integer terminalGroupNum = rs.getInt("terminal_group_num");
                if (terminalGroupNum == 0) {
                    /**
                     *  Only the "Default Group" should have terminal group number 0;
                     *  if some other group has terminal group number 0, treat it as null.
                     *  We do this because If the group's Terminal Group Number is not NULL,
                     *  device settings can only be used by devices in group with the
                     *  same Terminal Group Number
                     */
                    if (groupName.equals(defaultGroupName)) {
                        terminalGroupNum = 0;
                    }
                    else {
                        terminalGroupNum = null;
                    }
                }
                // Minimum subscription expiry seconds, keyed by the five strings below. The max
                // map uses the same keys, so a key found in one map is always found in the other.
                Map<String, Integer> minSubscriptionExpirationMap = new HashMap<String, Integer>();
                minSubscriptionExpirationMap.put("jaltatia-cm-feature-status", rs.getInt("afs_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("dialog", rs.getInt("ds_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("message-summary", rs.getInt("mw_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("jaltatia-ccs-profile", rs.getInt("ppm_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("reg", rs.getInt("regev_sub_min_expire_secs"));

                // Maximum values come from the *_sub_expire_secs columns, paired key by key with
                // the minimums above.
                Map<String, Integer> maxSubscriptionExpirationMap = new HashMap<String, Integer>();
                maxSubscriptionExpirationMap.put("jaltatia-cm-feature-status", rs.getInt("afs_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("dialog", rs.getInt("ds_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("message-summary", rs.getInt("mw_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("jaltatia-ccs-profile", rs.getInt("ppm_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("reg", rs.getInt("regev_sub_expire_secs"));

                // Arguments are positional, so their order must match the AsmTerminalGroupParm
                // constructor. reg_min_expire_secs is passed before reg_expire_secs, which is the
                // reverse of their order in the SELECT.
                AsmTerminalGroupParm asmTerminalGroupParms = new AsmTerminalGroupParm(id, groupName, terminalGroupNum,
                        rs.getInt("reg_min_expire_secs"), rs.getInt("reg_expire_secs"), rs.getInt("line_resv_secs"),
                        minSubscriptionExpirationMap, maxSubscriptionExpirationMap, rs.getInt("ringer_volume"),
                        rs.getInt("ringer_cadence"), rs.getInt("receiver_volume"), rs.getInt("speaker_volume"),
                        rs.getString("vmmserver_ipaddress"), rs.getInt("vmmserver_port"), rs.getInt("vmmreport_period_secs"),
                        rs.getString("snmp_ipaddress"), rs.getString("snmp_community"), rs.getString("station_admin_password"),
                        rs.getString("complex_password_salt"), rs.getString("complex_password_algorithm"), rs.getString("complex_password_hash"),
                        rs.getString("quick_login_status"), rs.getInt("reactive_mon_intvl_secs"),
                        rs.getInt("timer_b_secs"), rs.getString("registration_policy"),
                        rs.getInt("vlan_number"), rs.getInt("call_control_phb"), rs.getInt("audio_phb"), rs.getInt("video_phb"),
                        rs.getInt("call_control_802_priority"), rs.getInt("audio_802_priority"), rs.getInt("video_802_priority"),
                        rs.getString("signaling_mode"), rs.getString("media_mode"), rs.getString("time_zone"));

                // If a later row has the same id, it replaces the earlier one.
                map.put(id, asmTerminalGroupParms);
            }
            return map;
        }
    };


    /**
     * The cache is not handed out through this method; lookups go through getDeviceSettingsMap.
     */
    @Override
    public Object getMainCollection() {
        return null;
    }

    @Override
    public void init() {
        String fcn_name = DeviceSettingsDAO.class.getSimpleName() + ".init: ";
        boolean isFine = log.isFineEnabled();

        if (isFine) log.fine(fcn_name + "Enter");

        // Empty because getAllDeviceSettings has no placeholders.
        Object[] params = new Object[0];

        HashMap<Long, AsmTerminalGroupParm> deviceSettingsMapTMP;
        try {
            // The query runs before any lock is taken, so readers are not blocked while the
            // database is read. The unchecked cast relies on the mapper returning a HashMap.
            deviceSettingsMapTMP = (HashMap<Long, AsmTerminalGroupParm>) dataSource.executeQuery(getAllDeviceSettings, params, getDeviceSettingsMapper());
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            // On failure the status becomes FAIL, an alarm is raised and the previous map stays in
            // place unchanged.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error" + fcn_name, e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        // The swap happens only if okay() holds after the status was just set to OKAY.
        if (okay()) {
            try {
                lock.acquireWriteLock();
                // Replaces the reference as a whole, so a reader holding the read lock sees either
                // the old map or the new one, never a mix.
                deviceSettingsMap = deviceSettingsMapTMP;
            } finally {
                lock.releaseWriteLock();
                // Logged from finally, so "completed" appears even if the lock calls throw.
                if (isFine) log.fine(fcn_name + "completed");
            }
        }
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        String fcn_name = DeviceSettingsDAO.class.getSimpleName() + ".updateDAO: ";
        boolean isFine = log.isFineEnabled();
        boolean isFiner = log.isFinerEnabled();

        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
        String tableName = tableEvent.getTableName();
        // check to see if we care about that change
        if (!getDependentTables().contains(tableName) || operation == null)
            return;
        // The event key is the row id, which is also the map key.
        Long id = tableEvent.getKey();

        if (isFine) log.fine(logTag(operation, tableName, id));

        boolean lockHeld = false;
        AsmTerminalGroupParm newDeviceSettings = null;
        Map<Long, AsmTerminalGroupParm> dbMap = null;
        Object oldObject = null;
        Object newObject = null;
        try {
            try {
                //Get the old content from the cache (if required)
                if (operation != DAOReplicationEvent.OperationType.INSERT) {
                    // Read before the write lock is taken. For UPDATE and DELETE this captures the
                    // cached object that listeners get as the old value.
                    AsmTerminalGroupParm oldDeviceSettings = deviceSettingsMap.get(id);
                    if (oldDeviceSettings != null)
                        oldObject = oldDeviceSettings;
                }
                //Get all the new content (if required)
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    Object[] params = new Object[]{id};
                    // Uses the same mapper as init, so the result holds at most this one id. If
                    // the row is gone, newDeviceSettings is null and the entry is removed below
                    // without being added back.
                    dbMap = (Map<Long, AsmTerminalGroupParm>) dataSource.executeQuery(getDeviceSettingsById, params, getDeviceSettingsMapper());
                    newDeviceSettings = dbMap.get(id);
                    newObject = newDeviceSettings;
                }

                // Taken only after the query, so no database access happens while writers hold the
                // lock.
                lock.acquireWriteLock();
                lockHeld = true;
                // Ok, got oldObject and newObject (where appropriate), update the map
                if (deviceSettingsMap.remove(id) == null)
                    if (operation == DAOReplicationEvent.OperationType.DELETE)
                        log.warn(fcn_name + "AsmTerminalGroupParm was null for " + tableEvent.getOperation() + " operation; we are probably out of sync");

                // For INSERT or UPDATE the entry is added back only when the row was found, so an
                // UPDATE for a vanished row acts as a removal.
                if (operation != DAOReplicationEvent.OperationType.DELETE && newDeviceSettings != null) {
                    if (isFiner) log.finer(fcn_name + "Retrieved " + newDeviceSettings.toString());
                    deviceSettingsMap.put(id, newDeviceSettings);
                }
            } catch (Exception e) {
                // Releases the lock before reinit so the reload does not run under this write
                // lock. lockHeld is cleared so finally does not release it a second time.
                if (lockHeld) {
                    lock.releaseWriteLock();
                    lockHeld = false;
                }
                log.error("Error updating " + logTag(operation, tableName, id) + "; re-initializing. e = ", e);
                reinit();
                // If reinit fails, the method returns without notifying listeners. If it succeeds,
                // listeners still get the objects gathered before the error.
                if (!okay()) {
                    log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
                    return;
                }
            }
            if (isFine) log.fine(fcn_name + ": oldObject=" + oldObject + ", newObject=" + newObject);
            // Listeners are skipped only when both objects are null, for example a DELETE of an id
            // that was not cached. On the normal path this runs while the write lock is still
            // held.
            if (oldObject != null || newObject != null)
                updateListeners(oldObject, newObject);
        } finally {
            // On the normal path the write lock is released here, after updateListeners has
            // returned.
            if (lockHeld)
                lock.releaseWriteLock();
            if (isFine) log.fine(fcn_name + " Successful");
        }
        return;
    }

    @Override
    public List<String> getDependentTables() {
        // Builds a new list on each call. updateDAO uses it to filter events, so any table named
        // here must also be handled by the queries above.
        ArrayList<String> list = new ArrayList<String>();
        list.add("asmterminalgroupparm");
        return list;
    }

    /**
     * Retrieves the device settings for a terminal group number.
     * <p/>
     * Returns null if no device settings are found for the termGrpNum
     *
     * @param termGrpNum - The terminal group number to which a station is assigned
     * @return - Returns the AsmTerminalGroupParm object for the terminal group number
     */
    public AsmTerminalGroupParm getDeviceSettingsMap(int termGrpNum) {
        String fcn_name = DeviceSettingsDAO.class.getSimpleName() + ".getDeviceSettingsMap: " + termGrpNum;
        boolean isFiner = log.isFineEnabled();
        try {
            lock.acquireReadLock();
            // A linear scan that returns the first match. Iteration order over a HashMap is
            // undefined, so if two rows share a number, which one is returned is unspecified.
            // Because of the mapper, 0 matches only "Default Group".
            for (AsmTerminalGroupParm asmTGP : deviceSettingsMap.values()) {
                if (asmTGP.getTerminalGroupNumber() != null && asmTGP.getTerminalGroupNumber().equals(termGrpNum)) {
                    if (isFiner) log.finer(fcn_name + " : Found Device Settings: " + deviceSettingsMap.get(asmTGP.getId()));
                    // Looks up by the id of the entry just found, so it returns that same object.
                    return deviceSettingsMap.get(asmTGP.getId());
                }
            }
            // Null when nothing matches, including a number held only by groups whose value the
            // mapper turned into null.
            return null;
        } finally {
            lock.releaseReadLock();
        }
    }
}
