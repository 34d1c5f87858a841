/*
 * Caches terminal group settings together with two cross-indexes: location to group, and group to
 * its list of locations. `init` loads all three from the database and swaps them in under the
 * write lock, remembering which group is named "Default Group". `updateDAO` handles a change to a
 * group or to a location link by first removing the group and all its location links, then
 * reloading that group and its links by group ID. If anything fails, it falls back to a full
 * reinit. Location lookups go through `getSettingsForLocation`, which falls back to the default
 * group when the location is unmapped. The expiration getters build on it, each with a fixed
 * fallback value.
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
import com.jaltatia.asm.datamgr.objectapi.AsmTerminalGroupParm;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Device Settings DAO, looking up terminal group settings by location.
 */
public class CPDeviceSettingsDAO extends DeviceSettingsDAO
{

	private static final Logger log = AsmLogger.getLogger(CPDeviceSettingsDAO.class);


	//map to look up terminal group by location
	protected Map<Long, Long> locationToTerminalGroupMap = new HashMap<Long, Long>();

	//map to look up location(s) by terminal group
	protected Map<Long, List<Long>> terminalGroupToLocationsMap = new HashMap<Long, List<Long>>();

	/**
	 * 0 means no group named "Default Group" has been seen. `getSettingsForLocation` then returns
	 * null for unmapped locations.
	 */
	protected Long defaultGroupId = 0L;

	protected static final String getAllLocationsToTerminalGroups = "SELECT routingorigination_id, asmterminalgroupparm_id FROM asmterminalgrouptoloc";
	/**
	 * Same columns as the full query, but filtered to one group. `updateDAO` uses it with both
	 * mappers.
	 */
	protected static final String getAllLocationsToTerminalGroupsByID = "SELECT routingorigination_id, asmterminalgroupparm_id FROM asmterminalgrouptoloc WHERE asmterminalgroupparm_id = ?";

	protected static final ResultSetMapper allLocationToTerminalGroupsMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(final ResultSet rs) throws SQLException
		{
			// Each location maps to exactly one group. If a location appears in several rows, the
			// last row read wins.
			Map<Long, Long> map = new HashMap<Long, Long>();
			while (rs.next()) {
				Long location = rs.getLong("routingorigination_id");
				Long terminalGroup = rs.getLong("asmterminalgroupparm_id");
				map.put(location, terminalGroup);
			}
			return map;
		}
	};

	protected static final ResultSetMapper allTerminalGroupToLocationsMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(final ResultSet rs) throws SQLException
		{
			Map<Long, List<Long>> map = new HashMap<Long, List<Long>>();
			while (rs.next()) {
				Long location = rs.getLong("routingorigination_id");
				Long terminalGroup = rs.getLong("asmterminalgroupparm_id");
				// A list is created the first time a group is seen, and every location row for
				// that group is appended to it.
				if (!map.containsKey(terminalGroup)) {
					map.put(terminalGroup, new ArrayList<Long>());
				}
				map.get(terminalGroup).add(location);
			}
			return map;
		}
	};

	public ResultSetMapper getLocationToTerminalGroupMapper() { return allLocationToTerminalGroupsMapper; }

	public ResultSetMapper getTerminalGroupToLocationMapper() { return allTerminalGroupToLocationsMapper; }

	@Override
	public List<String> getDependentTables()
	{
		// Returns a new list on each call. `updateDAO` accepts events only for these two tables.
		ArrayList<String> list = new ArrayList<String>();
		list.add("asmterminalgroupparm");
		list.add("asmterminalgrouptoloc");

		return list;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void init() {
		String fcn_name = CPDeviceSettingsDAO.class.getSimpleName() + ".init: ";

		boolean isFine = log.isFineEnabled();
		if (isFine) {
			log.fine(fcn_name + "Enter");
		}
		Object[] params = new Object[] {};
		HashMap<Long,AsmTerminalGroupParm> deviceSettingsMapTMP;
		HashMap<Long, Long> locationToTerminalGroupMapTMP;
		HashMap<Long, List<Long>> terminalGroupToLocationsMapTMP;

		try {
			// All three queries must succeed before anything is swapped in. The last two run the
			// same SQL through different mappers to build the two indexes.
			deviceSettingsMapTMP = (HashMap<Long, AsmTerminalGroupParm>)
				dataSource.executeQuery("SELECT id, name, terminal_group_num, reg_expire_secs, reg_min_expire_secs, line_resv_secs, afs_sub_expire_secs, afs_sub_min_expire_secs,  ds_sub_expire_secs, ds_sub_min_expire_secs, mw_sub_expire_secs, mw_sub_min_expire_secs,  ppm_sub_expire_secs, ppm_sub_min_expire_secs, regev_sub_expire_secs, regev_sub_min_expire_secs,  ringer_volume, ringer_cadence, receiver_volume, speaker_volume, vmmserver_ipaddress,  vmmserver_port, vmmreport_period_secs, snmp_ipaddress, snmp_community, station_admin_password,  complex_password_salt, complex_password_algorithm, complex_password_hash,  quick_login_status, reactive_mon_intvl_secs, timer_b_secs, registration_policy, vlan_number,  call_control_phb, audio_phb, video_phb, call_control_802_priority, audio_802_priority, video_802_priority,  signaling_mode, media_mode FROM asmterminalgroupparm",
					params, getDeviceSettingsMapper());
			locationToTerminalGroupMapTMP = (HashMap<Long, Long>)
				dataSource.executeQuery(getAllLocationsToTerminalGroups, params, getLocationToTerminalGroupMapper());
			terminalGroupToLocationsMapTMP = (HashMap<Long, List<Long>>)
				dataSource.executeQuery(getAllLocationsToTerminalGroups, params, getTerminalGroupToLocationMapper());
			setStatus(DataMgr.Status.OKAY);
		}catch (DMException e) {
			// Any DMException leaves the old maps and default group id unchanged and raises an
			// alarm.
			setStatus(DataMgr.Status.FAIL);
			log.error("Error" + fcn_name, e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}

		if (okay()) {
			try {
				lock.acquireWriteLock();
				deviceSettingsMap = deviceSettingsMapTMP;
				// Stops at the first group named "Default Group". If none exists, `defaultGroupId`
				// keeps whatever value it had before.
				for (AsmTerminalGroupParm termGroup : deviceSettingsMap.values()) {
					if (termGroup.getTerminalGroupName().equals("Default Group")) {
						defaultGroupId = termGroup.getId();
						break;
					}
				}
				locationToTerminalGroupMap = locationToTerminalGroupMapTMP;
				terminalGroupToLocationsMap = terminalGroupToLocationsMapTMP;
			}finally {
				lock.releaseWriteLock();

				// Logging runs after the lock is released, so it reads the fields without holding
				// the lock.
				if (log.isFinestEnabled()) {
					log.finest("completing " + fcn_name + "deviceSettingsMap = " + deviceSettingsMap);
					log.finest("locationToTerminalGroupMap = " + locationToTerminalGroupMap);
					log.finest("terminalGroupToLocationsMap = " + terminalGroupToLocationsMap);
				}
			}
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void updateDAO(final DAOTableEvent tableEvent) {
		String fcn_name = CPDeviceSettingsDAO.class.getSimpleName() + ".updateDAO: ";
		boolean isFine = log.isFineEnabled();
		boolean isFiner = log.isFinerEnabled();

		boolean locked = false;

		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
		String tableName = tableEvent.getTableName();

		if (getDependentTables().contains(tableName) && operation != null) {
			Long id = tableEvent.getKey();
			if (isFine) {
				log.fine(fcn_name + operation + " operation on table " + tableName + " with key " + id);
			}
			try {
				// The write lock is held across the database queries below, so readers wait until
				// the reload finishes.
				lock.acquireWriteLock();
				locked = true;
				try {
					// Replace, add/or delete the object
					if (deviceSettingsMap.remove(id) == null) {
						if (operation == DAOReplicationEvent.OperationType.DELETE) {
							log.warn(fcn_name + "AsmTerminalGroupParm was null for " +
									tableEvent.getOperation() + " operation; we are probably out of sync");
						}
					}
					// remove mapping between all locations and the terminal group
					List<Long> locAffectedList = terminalGroupToLocationsMap.remove(id);
					// Unlinks every location that pointed at this group, so no location keeps a
					// stale group id.
					if (locAffectedList != null) {
						for (Long location : locAffectedList) {
							locationToTerminalGroupMap.remove(location);
						}
					}
					// For add or update, or any change to a location link, the group row and its
					// location rows are read again by group ID while the write lock is held.
					if (operation != DAOReplicationEvent.OperationType.DELETE
							|| !"asmterminalgroupparm".equals(tableName)) {
						// The event key is taken as a group ID for both tables. Only a DELETE on
						// the group table skips the reload; a DELETE of a location link still
						// re-reads that group's remaining links.
						Object[] params = new Object[] {id};

						Map<Long, AsmTerminalGroupParm> dbMap = (Map<Long,AsmTerminalGroupParm>) dataSource.executeQuery("SELECT id, name, terminal_group_num, reg_expire_secs, reg_min_expire_secs, line_resv_secs, afs_sub_expire_secs, afs_sub_min_expire_secs,  ds_sub_expire_secs, ds_sub_min_expire_secs, mw_sub_expire_secs, mw_sub_min_expire_secs,  ppm_sub_expire_secs, ppm_sub_min_expire_secs, regev_sub_expire_secs, regev_sub_min_expire_secs,  ringer_volume, ringer_cadence, receiver_volume, speaker_volume, vmmserver_ipaddress,  vmmserver_port, vmmreport_period_secs, snmp_ipaddress, snmp_community, station_admin_password,  complex_password_salt, complex_password_algorithm, complex_password_hash,  quick_login_status, reactive_mon_intvl_secs, timer_b_secs, registration_policy, vlan_number,  call_control_phb, audio_phb, video_phb, call_control_802_priority, audio_802_priority, video_802_priority,  signaling_mode, media_mode FROM asmterminalgroupparm WHERE id = ?",
								params, getDeviceSettingsMapper());
						AsmTerminalGroupParm newDeviceSettings = dbMap.get(id);
						// If the group row is not found, nothing is re-added. The group and its
						// location links stay removed.
						if (newDeviceSettings != null) {
							if (isFiner) {
								log.finer(fcn_name + "Retrieved  " + newDeviceSettings.toString());
							}
							// A renamed or newly added "Default Group" becomes the fallback.
							// Nothing here resets the id when that group is deleted.
							if (newDeviceSettings.getTerminalGroupName().equals("Default Group")) {
								defaultGroupId = newDeviceSettings.getId();
							}
							// for add/update, replace the terminal group with updated parms
							deviceSettingsMap.put(id, newDeviceSettings);

							// add new map between updated locations and the terminal group
							HashMap<Long, Long> locationToTerminalGroupMapTMP =
								(HashMap<Long, Long>)
								dataSource.executeQuery(getAllLocationsToTerminalGroupsByID,
										params, getLocationToTerminalGroupMapper());
							if (isFiner) {
								log.finer(fcn_name + "Retrieved  " + locationToTerminalGroupMapTMP);
							}
							// Merges into the existing maps. Entries for other groups are
							// untouched, because only this group's links were removed above.
							locationToTerminalGroupMap.putAll(locationToTerminalGroupMapTMP);

							HashMap<Long, List<Long>> terminalGroupToLocationsMapTMP =
								(HashMap<Long, List<Long>>)
								dataSource.executeQuery(getAllLocationsToTerminalGroupsByID,
										params, getTerminalGroupToLocationMapper());
							if (isFiner) {
								log.finer(fcn_name + "Retrieved  " + terminalGroupToLocationsMapTMP);
							}
							terminalGroupToLocationsMap.putAll(terminalGroupToLocationsMapTMP);
						}
					}
					if (log.isFinestEnabled()) {
						log.finest("completing " + fcn_name + "deviceSettingsMap = " + deviceSettingsMap);
						log.finest("locationToTerminalGroupMap = " + locationToTerminalGroupMap);
						log.finest("terminalGroupToLocationsMap = " + terminalGroupToLocationsMap);
					}
				} catch (Exception e) {
					// log the exception
					// perform CPDeviceSettingsDAO re-init flow
					if (locked) {
						// The lock is released before `reinit` so the reload can take it. Clearing
						// `locked` stops the outer finally from releasing it a second time.
						lock.releaseWriteLock();
						locked = false;
					}
					log.error(fcn_name + " Error updating object; re-initializing", e);
					reinit();

					// If `reinit` succeeds, execution falls through to the "Successful" log.
					if (!okay()) {
						log.error(fcn_name + " NOT successful!");
						return;
					}
				}
			} finally {
				if (locked) {
					lock.releaseWriteLock();
					locked = false;
				}
			}
			if (isFine) {
				log.fine(fcn_name + " Successful");
			}
		}
	}

	@SMConsole (
		description = "Get the AsmTerminalGroupParm object for the given location ID.",
		parameterNames = { "locationID" }
	)
	public AsmTerminalGroupParm getSettingsForLocation (final Long locationID) {
		String fcn_name = CPDeviceSettingsDAO.class.getSimpleName() + ".getSettingsForLocation: " + locationID;
		boolean isFinest = log.isFinestEnabled();
		try {
			lock.acquireReadLock();
			// Example: location 7 has no mapping and `defaultGroupId` is 3, so the settings of
			// group 3 are returned. If `defaultGroupId` were 0, the result would be null.
			Long terminalGroupID = locationToTerminalGroupMap.get(locationID);
			if (terminalGroupID == null) {
				if (defaultGroupId == 0L) {
					return null;
				} else {
					terminalGroupID = defaultGroupId;
				}
			}
			if (isFinest) {
				log.finest(fcn_name + " : terminal group ID: " + terminalGroupID);
			}
			// May still be null if the mapped group id has no settings entry.
			return deviceSettingsMap.get(terminalGroupID);
		} finally {
			lock.releaseReadLock();
		}
	}

	/**
	 * Return the minimum registration expiration timer for the given location
	 * ID.  If not configured, return the default value.
	 */
	public int getMinRegistrationExpiration (final Long locationId) {
		// Falls back to 60 when the location has no settings or the group leaves the value unset.
		AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
		if (deviceSettings!=null) {
			Integer expiresValue = deviceSettings.getMinRegExpirationTimer();
			if (expiresValue!=null) {
				return expiresValue.intValue();
			}
		}
		return 60;
	}

	/**
	 * Return the maximum registration expiration timer for the given location
	 * ID.  If not configured, return the default value.
	 */
	public int getMaxRegistrationExpiration (final Long locationId) {
		// Falls back to 86400 when there are no settings or the value is null.
		AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
		if (deviceSettings!=null) {
			Integer expiresValue = deviceSettings.getMaxRegExpirationTimer();
			if (expiresValue!=null) {
				return expiresValue.intValue();
			}
		}
		return 86400;
	}

	public int getMinSubscriptionExpiration(final Long locationId, final String eventPackage)
	{
		AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
		if (deviceSettings!=null) {
			// The value is looked up per event package, with the same 60 fallback as the other
			// minimum.
			Integer expiresValue = deviceSettings.getMinSubscriptionExpiration(eventPackage);
			if (expiresValue!=null) {
				return expiresValue.intValue();
			}
		}
		return 60;
	}
	
	public int getMaxSubscriptionExpiration (final Long locationId, final String eventPackage) {
		AsmTerminalGroupParm deviceSettings = getSettingsForLocation(locationId);
		if (deviceSettings!=null) {
			Integer expiresValue = deviceSettings.getMaxSubscriptionExpiration(eventPackage);
			if (expiresValue!=null) {
				return expiresValue.intValue();
			}
		}
		return 86400;
	}

	@SMConsole (
		description = "Get the AsmTerminalGroupParm maps."
	)
	public String getDeviceSettingMaps() {

		try {
			lock.acquireReadLock();
			// Prints the location-to-group map and the settings map under the read lock. The
			// group-to-locations index is not included.
			return locationToTerminalGroupMap + "\n" + deviceSettingsMap;
		}finally {
			lock.releaseReadLock();
		}
	}
}
