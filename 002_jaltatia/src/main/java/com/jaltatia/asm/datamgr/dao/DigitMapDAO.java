/*
 * Keeps the emergency rows of the digitmap table (treatasemergency = 't') in memory, indexed by
 * row id and by routing origination id, and keeps them in step with replication events. init runs
 * the full query and builds both indexes in temporaries. It then swaps them in under the write
 * lock and empties the per-location cache. updateDAO removes a row's old entry, re-reads the row
 * for inserts and updates, rebuilds the values snapshot and notifies listeners, falling back to
 * reinit on a DMException. Readers take the read lock and serve per-location lists from a cache
 * that init and updateDAO always clear.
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
import com.jaltatia.asm.datamgr.objectapi.LocationPatternStructure;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DigitMapDAO extends DataAccessObject {

	/** Logger. */
	private static final Logger log = AsmLogger.getLogger(DigitMapDAO.class);
	/**
	 * Emergency rows keyed by digitmap id; init replaces it wholesale and updateDAO edits it in
	 * place, both under the write lock.
	 */
	private Map<Long, LocationPatternStructure> emergencyDMMap = null;
	/**
	 * Snapshot of emergencyDMMap's values; writers always assign a new list instead of editing
	 * this one, so a list already handed out by getDigitMaps() never changes afterwards.
	 */
	private ArrayList<LocationPatternStructure> emergencyDMMapValues = null;
	/**
	 * Per-location answers filled lazily by getDigitMaps(Long) while only the read lock is held,
	 * so concurrent readers may put at once; that is why the map is synchronized.
	 */
	private Map<Long, ArrayList<LocationPatternStructure>> digitPatternsByLocationCache =  Collections.synchronizedMap(new HashMap<Long, ArrayList<LocationPatternStructure>>());
	/**
	 * Routing origination id to the digitmap ids found at that location.
	 */
	private Map<Long, ArrayList<Long>> emergencyLocationMap = null;

	/**
	 * Both queries select the same columns that retrieveMapperData reads; queryDM narrows the
	 * result to one id.
	 */
	private static final String queryDMs = "SELECT id, digitpattern, routingorigination_id, deny, emergency_desc, emergency_order, digitmap_origination_pattern_set_id "
			+ "FROM digitmap WHERE treatasemergency = 't'";
	private static final String queryDM = "SELECT id, digitpattern, routingorigination_id, deny, emergency_desc, emergency_order, digitmap_origination_pattern_set_id "
		+ "FROM digitmap WHERE treatasemergency = 't' AND id = ?";

	/**
	 * Key 0 used by getGeneralLocationDigitMaps.
	 */
	public final static Long Location_ALL = new Long(0L);

	public DigitMapDAO() {
		super(true);
		emergencyDMMap = new HashMap<Long, LocationPatternStructure>();
		emergencyDMMapValues = new ArrayList<LocationPatternStructure>();
		emergencyLocationMap = new HashMap<Long, ArrayList<Long>>();
	}

	public static ResultSetMapper getDigitMapsMapper() {
		return digitMapsMapper;
	}

	public static ResultSetMapper getDigitMapMapper() {
		return digitMapMapper;
	}

	/**
	 * Builds an id-to-structure map over every row; an empty result set gives an empty map, and a
	 * repeated id keeps the last row.
	 */
	private static final ResultSetMapper digitMapsMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws java.sql.SQLException {
			Map<Long, LocationPatternStructure> dmMap = new HashMap<Long, LocationPatternStructure>();
			Long id;
			while (rs.next()) {
				id = rs.getLong("id");
				dmMap.put(id, retrieveMapperData(rs));
			}
			return dmMap;
		}
	};

	/**
	 * Maps only the first row, or returns null when the query found nothing.
	 */
	private static final ResultSetMapper digitMapMapper = new ResultSetMapper() {
		public Object mapResults(ResultSet rs) throws java.sql.SQLException {
			if (rs.next()) {
				return retrieveMapperData(rs);
			}
			return null;
		}
	};

	/**
	 * JDBC getLong and getInt return 0 for SQL NULL, so a row without a routing origination id
	 * lands under 0, the same key as Location_ALL; a NULL deny reads as false.
	 */
	private static LocationPatternStructure retrieveMapperData(ResultSet rs) throws SQLException {
		String digitpattern = rs.getString("digitpattern");
		long routingorigination_id = rs.getLong("routingorigination_id");
		boolean deny = rs.getBoolean("deny");
		String emerDesc = rs.getString("emergency_desc");
		int emerOrder = rs.getInt("emergency_order");

		long origination_pattern_set_id = rs.getLong("digitmap_origination_pattern_set_id");
        return new LocationPatternStructure(routingorigination_id, digitpattern, deny, emerDesc, emerOrder, origination_pattern_set_id);
	}

	public Object getMainCollection() {
		return null;
	}

	@Override
	public synchronized void init() {
		boolean isFine = log.isFineEnabled();
		if (isFine)
			log.fine("Initializing " + DigitMapDAO.class.getSimpleName());
		// Built in temporaries so a failed query leaves the previously loaded data in service.
		Map<Long, LocationPatternStructure> digitMapTMP = null;
		Map<Long, LocationPatternStructure> emergencyDMMapTMP = null;
		ArrayList<LocationPatternStructure> emergencyDMMapValuesTMP = null;
		Map<Long, ArrayList<Long>> emergencyLocationMapTMP = null;
		try {
			//Query the table for the contents
			Object[] params = {};
			// The cast holds because digitMapsMapper always returns a HashMap.
			digitMapTMP = (Map<Long, LocationPatternStructure>) dataSource.executeQuery(queryDMs, params, getDigitMapsMapper());
			emergencyDMMapTMP = new HashMap<Long, LocationPatternStructure>();
			emergencyLocationMapTMP = new HashMap<Long, ArrayList<Long>>();
			initializeEmergencyMaps(digitMapTMP, emergencyDMMapTMP, emergencyLocationMapTMP);
			emergencyDMMapValuesTMP = new ArrayList<LocationPatternStructure>(emergencyDMMapTMP.values());
			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + this.getClass().getSimpleName(), e);

			//Generate Alarm
			GenericAlarmHandler.handleFailureEvent(this, e);
			// Returning here keeps the old maps and cache untouched.
			return;
		}
		//Replace the existing map (if any) with the new map
		try {
			// All three references are swapped together under the write lock so a reader never
			// sees a mix of old and new indexes; the cache is cleared because its lists came from
			// the old maps.
			lock.acquireWriteLock();
			//this is the data, replace the existing data (if any) with this data
			emergencyDMMap = emergencyDMMapTMP;
			emergencyDMMapValues = emergencyDMMapValuesTMP;
			emergencyLocationMap = emergencyLocationMapTMP;
			digitPatternsByLocationCache.clear();
		} finally {
			lock.releaseWriteLock();
			if (log.isFineEnabled()) {
				log.fine("DigitMapDAO: completing init");
			}
		}
	}

	/**
	 * private routine to create filtered maps from the information that's created by executing
	 * <code>queryDMs</code>.
	 * 
	 * @param digitMapTMP
	 *        the raw data from the query results
	 * @param emergencyDMMapTMP
	 *        filtered map, key is digitmap id
	 * @param emergencyLocationMapTMP
	 *        filtered map, key is routingoriginationid
	 */
	private void initializeEmergencyMaps(Map<Long, LocationPatternStructure> digitMapTMP, Map<Long, LocationPatternStructure> emergencyDMMapTMP, Map<Long, ArrayList<Long>> emergencyLocationMapTMP) {

		// For rows 5 and 9 both at location 7, the result is {5:s5, 9:s9} and {7:[5,9]}. When an
		// id is already present, the first structure is kept, yet the id is still appended to its
		// location list.
		Long id;
		Long locationId;
		LocationPatternStructure locationPatternStruct;
		//Get Map iterator
		Iterator<Map.Entry<Long, LocationPatternStructure>> iter = digitMapTMP.entrySet().iterator();
		Map.Entry<Long, LocationPatternStructure>mapEntry;
		while (iter.hasNext()) {
			mapEntry = iter.next();
			id = mapEntry.getKey();
			locationPatternStruct = mapEntry.getValue();
			locationId = locationPatternStruct.getLocationId();
            if (!emergencyDMMapTMP.containsKey(id)) {
                //Temporary digit map data doesn't contain current map data, put it
                emergencyDMMapTMP.put(id, locationPatternStruct);
            }
            else {
            	//temporary digit map already has this id in it, shouldn't happen
            	log.warn("DigitMapDAO - duplicate id in emergencyDM Map");
            }
            if (!emergencyLocationMapTMP.containsKey(locationId)) {
				emergencyLocationMapTMP.put(locationId, new ArrayList<Long>());
			}
			emergencyLocationMapTMP.get(locationId).add(id);
        }
	}

	@Override
	public synchronized void updateDAO(DAOTableEvent event) {
		boolean isFine = log.isFineEnabled();
		boolean isFiner = log.isFinerEnabled();
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		//If this isn't actually a table that this DAO depends on, then there is nothing to do here
		if (!getDependentTables().contains(tableName) || operation == null) {
			return;
		}
		LocationPatternStructure locationPatternStructOld = null;
		LocationPatternStructure locationPatternStructNew = null;
		long id = event.getKey();
		if (isFine)
			log.fine(DigitMapDAO.class.getSimpleName() + ".updateDAO: " + operation + " " + tableName + " " + id);
		//Update the table
		boolean locked = false;

		try {
			lock.acquireWriteLock();
			locked = true;
			// Every operation starts by dropping the old entry; only INSERT and UPDATE may put it
			// back below.
			locationPatternStructOld = emergencyDMMap.remove(id);
			//wipe out the cache since anything (update, insert or delete) invalidates the entire cache
			digitPatternsByLocationCache.clear();
			// A missing entry is expected for INSERT, so only DELETE warns.
			if (locationPatternStructOld == null && operation == DAOReplicationEvent.OperationType.DELETE) {
				log.warn("emergencyDMMap was null for " + operation + " operation; we are probably out of sync");
			}
												
			ArrayList<Long> Ids = null;
			Long locationIDToUpdate = null;
			// Finds the first location whose id list holds this id; after the loop, Ids still
			// refers to that list. With {7:[5,9]} and id 9, locationIDToUpdate becomes 7 and Ids
			// is [5,9].
			for (Long locationId : emergencyLocationMap.keySet()) {
				if (locationIDToUpdate != null) {
					break;
				}
				Ids = emergencyLocationMap.get(locationId);
				for (Long perLocationId : Ids) {
					if (perLocationId.longValue() == id) {
						locationIDToUpdate = locationId;
						break;
					}
				}
                    	
            }
			if (locationIDToUpdate != null) {
				// The id is removed from its location; when it was the only id there, the location
				// key disappears entirely. Thus [5,9] becomes [5] under 7, while [9] removes 7.
				emergencyLocationMap.remove(locationIDToUpdate);
				if (Ids.size() > 1) {
					// The primitive long is boxed to Long here, so this removes by value, not by
					// index.
					Ids.remove(id);
					emergencyLocationMap.put(locationIDToUpdate, Ids);
				}
				//if Ids is empty, we might get same ids for a different RoutingOriginationId; ignore
			}
			// A null result, where the row is gone or no longer flagged as emergency, leaves the
			// id removed from both indexes.
			if (operation == DAOReplicationEvent.OperationType.UPDATE || operation == DAOReplicationEvent.OperationType.INSERT) {
				Object params[] = { id };
				//Get the info from the db
				locationPatternStructNew = (LocationPatternStructure)dataSource.executeQuery(queryDM, params, getDigitMapMapper());
				if (locationPatternStructNew != null) {
					if (isFiner)
						log.finer("Retrieved  digit pattern " + locationPatternStructNew.getDigitPattern() + " and " + locationPatternStructNew.getLocationId() + " for id " + id);
					Long locationId = locationPatternStructNew.getLocationId();
					String digitsPattern = locationPatternStructNew.getDigitPattern();
					// The row is stored only with a non-null pattern, and it is indexed by
					// location only when both pattern and location are present.
					if (digitsPattern != null) {
						//store the locations location pattern structure
						emergencyDMMap.put(id, locationPatternStructNew);
					}
					if (digitsPattern != null && locationId != null) {
						Ids = emergencyLocationMap.get(locationId);
						if (Ids == null) {
							Ids = new ArrayList<Long>();
						}
						else {
							emergencyLocationMap.remove(locationId);
						}
						Ids.add(id);
						emergencyLocationMap.put(locationId, Ids);
					}
				}
				//else the DB didn't find the id; ignore this insert
			}
			// A new list rather than an edit, so snapshots returned earlier stay as they were.
			emergencyDMMapValues = new ArrayList<LocationPatternStructure>(emergencyDMMap.values());
			//update listeners
			updateListeners(locationPatternStructOld, locationPatternStructNew);
		} catch (DMException e) {
			// Complete failure, log error and revert to complete reinitialization
			if (locked) {
				// The lock is released before reinit and the flag is cleared so the finally block
				// does not release it a second time.
				lock.releaseWriteLock();
				locked = false;
			}
			log.error("Error updating " + DigitMapDAO.class.getSimpleName() + " object; re-initializing", e);
			this.reinit();
			// If the full reload also failed, the method returns without logging success.
			if (!this.okay()) {
				if (log.isFinerEnabled()) {
					log.finer("Update NOT successful.");
				}
				return;
			}
		} finally {
			if (locked)
				lock.releaseWriteLock();
		}
		// TODO -- Check if the listeners need to be updated on a full reinit?
		if (isFine)
			log.fine(DigitMapDAO.class.getSimpleName() + " update successful");
		return;
	}

	/**
	 * Get the list of tables upon which this DAO depends; this DAO listens for updates from the
	 * "digitmap" table only.
	 */
	@Override
	public List<String> getDependentTables() {
		// A new list on every call, so callers may modify it.
		List<String> list = new ArrayList<String>();
		list.add("digitmap");
		return list;
	}

	/**
	 * Returns the shared snapshot itself, and null rather than an empty list when there are no
	 * rows.
	 */
	public ArrayList<LocationPatternStructure> getDigitMaps() {

		ArrayList<LocationPatternStructure> dmList = null;
		try {
			lock.acquireReadLock();
			if (emergencyDMMapValues != null && !emergencyDMMapValues.isEmpty())
				dmList = emergencyDMMapValues;
		} finally {
			lock.releaseReadLock();
		}
		return dmList;
	}
	
	@SMConsole(parameterNames = { "routingOriginationId" }, description = "Get the list of emergency numbers associated with the given location.")
	public ArrayList<LocationPatternStructure> getDigitMaps(Long routingOriginationId) {
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		String fcn_name = "getDigitMaps";
		if (isFiner) {
			log.finer(fcn_name + ": enter, routingOriginationId="+routingOriginationId);
		}
		ArrayList<LocationPatternStructure> dmLocationList = null;
		if (routingOriginationId != null) {
			try {
				lock.acquireReadLock();
				if (digitPatternsByLocationCache.containsKey(routingOriginationId)) {
					dmLocationList = digitPatternsByLocationCache.get(routingOriginationId);
					if (isFinest) {
						log.finest(fcn_name + ": found dmLocationList.size="+(dmLocationList == null ? 0 : dmLocationList.size()) +" in cache for routingOriginationId="+routingOriginationId);
					}
				}
				else {
					ArrayList<Long> idsPerLocationList = emergencyLocationMap.get(routingOriginationId);
					//idsPerLocationList will be null if we don't use the cache and if no data exists for the routingOriginationId
					if (idsPerLocationList != null && !idsPerLocationList.isEmpty()) {
						LocationPatternStructure emergencyDigitPattern = null;
						for (Long id : idsPerLocationList) {
							emergencyDigitPattern = emergencyDMMap.get(id);
							if (emergencyDigitPattern != null) {
								if (dmLocationList == null) {
									dmLocationList = new ArrayList<LocationPatternStructure>();
								}
								dmLocationList.add(emergencyDigitPattern);
							}
							else {
								log.error("Error getting the corresponding emergency dial pattern for id="+id + " Routing origination ID = " + routingOriginationId);
							}
						}
						//remember what we think this location should look like
						digitPatternsByLocationCache.put(routingOriginationId, dmLocationList);
						if (log.isFinestEnabled()) {
							log.finest(fcn_name + ": adding dmLocationList.size="+(dmLocationList == null ? 0 : dmLocationList.size()) +" to cache for routingOriginationId="+routingOriginationId);
						}
					}					
				}				
			} finally {
				lock.releaseReadLock();
			}
		}
		if (isFiner) {
			log.finer(fcn_name + ": leave, dmLocationList="+dmLocationList);
		}
		return dmLocationList;
	}

	/**
	 * Returns only the rows stored under key 0, the same as getDigitMaps(0L).
	 */
	public ArrayList<LocationPatternStructure> getGeneralLocationDigitMaps() {
		// CAUTION CAUTION CAUTION !!! -- this is NOT REALLY ALL digit maps for all locations, it's
		// just the digit maps for ALL located locations

		return getDigitMaps(Location_ALL);
	}

	@SMConsole(description = "Get the contents of all internal storage related to IPTDigitMap.  This method exists for debugging the IptDigitMapDAO.")
	public StringBuffer getIptDigitMapData() {
		StringBuffer retData = new StringBuffer();

		try {
			lock.acquireReadLock();
			retData.append("emergencyDMMap (digitMap ID to digit pattern string, " + emergencyDMMap.size() + " entries\n");

			for (Map.Entry<Long, LocationPatternStructure> entry : emergencyDMMap.entrySet()) {
				retData.append(entry + "\n");
			}

			retData.append("\nemergencyLocationMap (routingOriginationId to list of ArrayList of digit map ids, " + emergencyLocationMap.size() + " entries\n");
			for (Map.Entry<Long, ArrayList<Long>> entry : emergencyLocationMap.entrySet()) {
				retData.append("routingOriginationId " + entry.getKey() + ":\n");
				for (Long digitMapId : entry.getValue()) {
					retData.append(digitMapId.toString() + "\n");
				}
			}
		} finally {
			lock.releaseReadLock();
		}
		return retData;
	}
}
