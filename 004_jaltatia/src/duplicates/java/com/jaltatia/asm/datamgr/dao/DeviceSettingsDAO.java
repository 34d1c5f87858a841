/*
 * Keeps an in-memory copy of the terminal-group device settings rows from table
 * asmterminalgroupparm, keyed by row id. init loads every row through the shared result-set mapper
 * and swaps the finished map in under the write lock. updateDAO handles replication events for
 * that table by re-reading the one changed row and then replacing or removing its map entry. If
 * anything in updateDAO throws, it falls back to reinit. getDeviceSettingsMap reads under the read
 * lock and looks a group up by its terminal group number rather than by id. Both writers run the
 * database query before taking the write lock, so the lock covers only the map change.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceSettingsDAO extends DataAccessObject {

    private static final Logger log = AsmLogger.getLogger(DeviceSettingsDAO.class);

    /**
     * Maps row id to settings. init replaces the whole map, and updateDAO edits it in place; both
     * do so while holding the write lock, and lookups read it under the read lock.
     */
    protected Map<Long, AsmTerminalGroupParm> deviceSettingsMap = new HashMap<Long, AsmTerminalGroupParm>();

    /**
     * Every column named here must be one the mapper reads by name. The by-id query below selects
     * the same columns, so the single mapper can serve both queries.
     */
    public static final String getAllDeviceSettings =
        "SELECT id, name, terminal_group_num, reg_expire_secs, reg_min_expire_secs, line_resv_secs, afs_sub_expire_secs, afs_sub_min_expire_secs,  "
            + "ds_sub_expire_secs, ds_sub_min_expire_secs, mw_sub_expire_secs, mw_sub_min_expire_secs,  "
            + "ppm_sub_expire_secs, ppm_sub_min_expire_secs, regev_sub_expire_secs, regev_sub_min_expire_secs,  "
            + "ringer_volume, ringer_cadence, receiver_volume, speaker_volume, vmmserver_ipaddress,  "
            + "vmmserver_port, vmmreport_period_secs, snmp_ipaddress, snmp_community, station_admin_password,  "
            + "complex_password_salt, complex_password_algorithm, complex_password_hash,  "
            + "quick_login_status, reactive_mon_intvl_secs, timer_b_secs, registration_policy, vlan_number,  "
            + "call_control_phb, audio_phb, video_phb, call_control_802_priority, audio_802_priority, video_802_priority,  "
            + "signaling_mode, media_mode " + "FROM asmterminalgroupparm";

    public static final String getDeviceSettingsById =
        "SELECT id, name, terminal_group_num, reg_expire_secs, reg_min_expire_secs, line_resv_secs, afs_sub_expire_secs, afs_sub_min_expire_secs,  "
            + "ds_sub_expire_secs, ds_sub_min_expire_secs, mw_sub_expire_secs, mw_sub_min_expire_secs,  "
            + "ppm_sub_expire_secs, ppm_sub_min_expire_secs, regev_sub_expire_secs, regev_sub_min_expire_secs,  "
            + "ringer_volume, ringer_cadence, receiver_volume, speaker_volume, vmmserver_ipaddress,  "
            + "vmmserver_port, vmmreport_period_secs, snmp_ipaddress, snmp_community, station_admin_password,  "
            + "complex_password_salt, complex_password_algorithm, complex_password_hash,  "
            + "quick_login_status, reactive_mon_intvl_secs, timer_b_secs, registration_policy, vlan_number,  "
            + "call_control_phb, audio_phb, video_phb, call_control_802_priority, audio_802_priority, video_802_priority,  "
            + "signaling_mode, media_mode " + "FROM asmterminalgroupparm " + "WHERE id = ?";

    /**
     * The mapper compares against this with String.equals, so only an exact, case-sensitive match
     * of the name column gets terminal group number 0.
     */
    protected static final String defaultGroupName = "Default Group";

    public ResultSetMapper getDeviceSettingsMapper() {
        return deviceSettingsMapper;
    }

    /**
     * The mapper keeps no state between calls, so one static instance is shared by init and
     * updateDAO. Each call returns a new HashMap with one entry per row.
     */
    private static final ResultSetMapper deviceSettingsMapper = new ResultSetMapper() {

        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmTerminalGroupParm> map = new HashMap<Long, AsmTerminalGroupParm>();
            while (rs.next()) {
                // For the int columns read here and below, JDBC getInt gives 0 when the column is
                // SQL NULL, so a missing value arrives as 0 rather than null.
                Long id = rs.getLong("id");
                String groupName = rs.getString("name");
                Integer terminalGroupNum = rs.getInt("terminal_group_num");
                /* force "Default Group" number to be 0 */
                if (groupName.equals(defaultGroupName)) {
                    terminalGroupNum = 0;
                }
                // Both expiration maps use the same five event-name keys. This one holds each
                // *_sub_min_expire_secs column and the one below holds each *_sub_expire_secs
                // column, so looking up one key gives both bounds for that subscription type.
                Map<String, Integer> minSubscriptionExpirationMap = new HashMap<String, Integer>();
                minSubscriptionExpirationMap.put("jaltatia-cm-feature-status", rs
                        .getInt("afs_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("dialog", rs
                        .getInt("ds_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("message-summary", rs
                        .getInt("mw_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("jaltatia-ccs-profile", rs
                        .getInt("ppm_sub_min_expire_secs"));
                minSubscriptionExpirationMap.put("reg", rs
                        .getInt("regev_sub_min_expire_secs"));
                Map<String, Integer> maxSubscriptionExpirationMap = new HashMap<String, Integer>();
                maxSubscriptionExpirationMap.put("jaltatia-cm-feature-status", rs
                        .getInt("afs_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("dialog", rs
                        .getInt("ds_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("message-summary", rs
                        .getInt("mw_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("jaltatia-ccs-profile", rs
                        .getInt("ppm_sub_expire_secs"));
                maxSubscriptionExpirationMap.put("reg", rs
                        .getInt("regev_sub_expire_secs"));

                // The arguments are positional and must follow the AsmTerminalGroupParm
                // constructor order, not the SELECT order. For example, reg_min_expire_secs is
                // passed before reg_expire_secs even though the query lists them the other way
                // round.
                AsmTerminalGroupParm asmTerminalGroupParms =
                    new AsmTerminalGroupParm(id, groupName, terminalGroupNum, rs.getInt("reg_min_expire_secs"), rs
                            .getInt("reg_expire_secs"), rs.getInt("line_resv_secs"), minSubscriptionExpirationMap,
                            maxSubscriptionExpirationMap, rs.getInt("ringer_volume"), rs.getInt("ringer_cadence"), rs
                                    .getInt("receiver_volume"), rs.getInt("speaker_volume"), rs
                                    .getString("vmmserver_ipaddress"), rs.getInt("vmmserver_port"), rs
                                    .getInt("vmmreport_period_secs"), rs.getString("snmp_ipaddress"), rs
                                    .getString("snmp_community"), rs.getString("station_admin_password"), rs
                                    .getString("complex_password_salt"), rs.getString("complex_password_algorithm"),
                            rs.getString("complex_password_hash"), rs.getString("quick_login_status"), rs
                                    .getInt("reactive_mon_intvl_secs"), rs.getInt("timer_b_secs"), rs
                                    .getString("registration_policy"), rs.getInt("vlan_number"), rs
                                    .getInt("call_control_phb"), rs.getInt("audio_phb"), rs.getInt("video_phb"), rs
                                    .getInt("call_control_802_priority"), rs.getInt("audio_802_priority"), rs
                                    .getInt("video_802_priority"), rs.getString("signaling_mode"), rs
                                    .getString("media_mode"));

                // The id is the key, so if a result set held two rows with the same id, the later
                // row would replace the earlier one.
                map.put(id, asmTerminalGroupParms);
            }
            return map;
        }
    };

    @Override
    public Object getMainCollection() {
        return null;
    }

    @Override
    public void init() {
        String fcn_name = DeviceSettingsDAO.class.getSimpleName() + ".init: ";
        boolean isFine = log.isFineEnabled();
        if (isFine) {
            log.fine(fcn_name + "Enter");
        }
        // The select-all query has no placeholders, so it gets an empty parameter array.
        Object[] params = new Object[] {};
        HashMap<Long, AsmTerminalGroupParm> deviceSettingsMapTMP = null;
        try {
            // The cast depends on the mapper returning a HashMap, which is the type it builds.
            deviceSettingsMapTMP =
                (HashMap<Long, AsmTerminalGroupParm>) dataSource.executeQuery(getAllDeviceSettings, params,
                    getDeviceSettingsMapper());
            // The status is set here and then checked with okay() below, so the new map is
            // installed only after a successful query.
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            // On a query failure the method returns before touching deviceSettingsMap, so callers
            // keep the last good map while an alarm is raised.
            setStatus(DataMgr.Status.FAIL);
            log.error("Error" + fcn_name, e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        if (okay()) {
            try {
                // Synchronize.
                lock.acquireWriteLock();
                // The whole reference is swapped at once, so a reader holding the read lock sees
                // either the complete old map or the complete new one.
                deviceSettingsMap = deviceSettingsMapTMP;
            } finally {
                // Release lock.
                lock.releaseWriteLock();
                if (isFine) {
                    log.fine(fcn_name + "completed");
                }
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
        // Events for any table outside getDependentTables are ignored, and so are events with no
        // operation; neither case changes the map.
        if (!getDependentTables().contains(tableName)) {
            return;
        }
        if (operation == null) {
            return;
        }
        Long id = tableEvent.getKey();

        if (isFine) {
            log.fine(logTag(operation, tableName, id));
        }
        boolean lockHeld = false;
        try {
            AsmTerminalGroupParm tMap = null;
            AsmTerminalGroupParm newDeviceSettings = null;
            Map<Long, AsmTerminalGroupParm> dbMap = null;
            // For any non-DELETE event, the row is re-read before the write lock is taken, so
            // lookups are not blocked during the database call. If the row no longer exists, dbMap
            // lacks the id and newDeviceSettings stays null. In that case the entry is removed
            // below and never re-added, which acts as a delete.
            if (operation != DAOReplicationEvent.OperationType.DELETE) {
                Object[] params = new Object[] { id };
                // Lookup the new terminal group map w/ the given id
                dbMap =
                    (Map<Long, AsmTerminalGroupParm>) dataSource.executeQuery(getDeviceSettingsById, params,
                        getDeviceSettingsMapper());
                newDeviceSettings = dbMap.get(id);
            }
            lock.acquireWriteLock();
            lockHeld = true;

            // The entry is removed first for every operation, and the put below then re-adds the
            // new row. For an update of id 7, the old entry is dropped and the re-read one takes
            // its place. A DELETE for an id that was not cached only logs a warning.
            tMap = deviceSettingsMap.remove(id);
            if (tMap == null && operation == DAOReplicationEvent.OperationType.DELETE) {
                log.warn(fcn_name + "AsmTerminalGroupParm was null for " + tableEvent.getOperation()
                    + " operation; we are probably out of sync");
            }
            if (operation != DAOReplicationEvent.OperationType.DELETE && newDeviceSettings != null) {
                if (isFiner) {
                    log.finer(fcn_name + "Retrieved " + newDeviceSettings.toString());
                }
                deviceSettingsMap.put(id, newDeviceSettings);
            }
        } catch (Exception e) {
            // release write lock
            if (lockHeld) {
                // The lock is released before the reload so it is not held during reinit. lockHeld
                // is cleared so the finally block does not release the same lock a second time.
                lock.releaseWriteLock();
                lockHeld = false;
            }
            log.error("Error updating " + logTag(operation, tableName, id) + "; re-initializing. e = ", e);
            reinit();

            // okay() reflects the status left by reinit, so a failed reload is reported here while
            // the method still returns normally.
            if (!okay()) {
                log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");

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

    @Override
    public List<String> getDependentTables() {
        // A new one-element list is built on each call. updateDAO uses it to decide which table
        // events to act on.
        ArrayList<String> list = new ArrayList<String>();
        list.add("asmterminalgroupparm");
        return list;
    }

    /**
     * Scans the cached values in HashMap order and returns the first entry whose terminal group
     * number matches, or null when none matches. Because the mapper forces the default group to 0,
     * a lookup with 0 finds that group unless another row also carries 0. If several rows share a
     * number, which one is returned follows HashMap iteration order.
     */
    public AsmTerminalGroupParm getDeviceSettingsMap(int termGrpNum) {
        String fcn_name = DeviceSettingsDAO.class.getSimpleName() + ".getDeviceSettingsMap: " + termGrpNum;
        boolean isFiner = log.isFineEnabled();
        try {
            lock.acquireReadLock();
            AsmTerminalGroupParm asmTGP;
            Iterator<AsmTerminalGroupParm> iterator = deviceSettingsMap.values().iterator();
            while (iterator.hasNext()) {
                asmTGP = iterator.next();
                if (asmTGP.getTerminalGroupNumber().equals(termGrpNum)) {
                    if (isFiner) {
                        log
                                .finer(fcn_name + " : Found Device Settings: "
                                    + deviceSettingsMap.get(asmTGP.getId()));
                    }
                    // The lookup by the entry's own id returns the same object just found, still
                    // under the read lock.
                    return deviceSettingsMap.get(asmTGP.getId());
                }
            }
            return null;
        } finally {
            lock.releaseReadLock();
        }
    }
}
