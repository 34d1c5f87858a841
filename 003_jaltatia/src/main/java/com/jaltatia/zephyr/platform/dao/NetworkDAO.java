/*
 * Keeps five in-memory caches, keyed by row id, of network address ranges, locations, network
 * regions, feature parameters and extensions read from five database tables, and answers lookups
 * against them. init fills all five with full-table queries and swaps them in under the inherited
 * write lock. After that, updateDAO applies single-row replication events by re-reading the
 * changed row by id and then putting or removing it. Each row change handled that way is passed as
 * an old/new pair to the listeners in a static list shared by all instances. The lookup methods
 * read the concurrent maps directly and do not take the lock.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.Extension;
import com.jaltatia.zephyr.platform.dal.api.objectapi.Location;
import com.jaltatia.zephyr.platform.dal.api.objectapi.Network;
import com.jaltatia.zephyr.platform.dal.api.objectapi.NetworkRegion;
import com.jaltatia.zephyr.platform.dal.api.objectapi.SysparamFeature;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extends the data-access base class that supplies dataSource, lock and setStatus;
 * getDependentTables returns the same five tables that updateDAO dispatches on.
 */
public class NetworkDAO extends DataAccessObject {

	private final Logger log = AsmLogger.getLogger(NetworkDAO.class);

	/**
	 * These table names are also the values that updateDAO compares event table names against,
	 * ignoring case.
	 */
	public static final String NETWORK_MAP_TABLE = "ipt_ip_network_map";
	public static final String SYSPARAM_FEATURES_TABLE = "ipt_sysparam_features";
	public static final String NETWORK_REGION_TABLE = "ipt_ip_network_region";
	public static final String LOCATIONS_TABLE = "ipt_locations";

	public static final String EXTENSION_TABLE = "ipt_extension";
	
	/**
	 * Each full-table query feeds one of the map mappers below, and each by-id query, bound to one
	 * id parameter, feeds the matching by-id mapper; the selected column names must match the
	 * names the mappers read.
	 */
	public static final String GET_NETWORK_MAPS = "select id, fromipaddress, toipaddress, cm_id, emeglocext_id, " +
			"networkregion_id from " + NETWORK_MAP_TABLE;
	public static final String GET_NETWORK_MAP_BY_ID = "select id, fromipaddress, toipaddress, cm_id, emeglocext_id, " +
			"networkregion_id from " + NETWORK_MAP_TABLE + " where id = ?";
	public static final String GET_LOCATIONS = "select id, display_name, station_location, cm_id from " + LOCATIONS_TABLE;
	public static final String GET_LOCATION_BY_ID = "select id, display_name, station_location, cm_id from " + LOCATIONS_TABLE + " where id = ?";
	public static final String GET_NETWORK_REGIONS = "select id, cm_id, location_id from " + NETWORK_REGION_TABLE;
	public static final String GET_NETWORK_REGION_BY_ID = "select id, cm_id, location_id from " + NETWORK_REGION_TABLE + " where id = ?";
	public static final String GET_SYSPARAM_FEATURES = "select id, cm_id, ucidnetworknodeid from " + SYSPARAM_FEATURES_TABLE;
	public static final String GET_SYSPARAM_FEATURE_BY_ID = "select id, cm_id, ucidnetworknodeid from " + SYSPARAM_FEATURES_TABLE + " where id = ?";

	public static final String GET_EXTENSIONS = "select id, cm_id, extension from " + EXTENSION_TABLE;
	public static final String GET_EXTENSION_BY_ID = "select id, cm_id, extension from " + EXTENSION_TABLE + " where id = ?";
	
	/**
	 * Each cache is keyed by the row's id column; init replaces the field with a new map, so these
	 * initial empty maps are only in use until the first successful init.
	 */
	private Map<Long, Network> networkMap = new ConcurrentHashMap<Long, Network>();

	private Map<Long, Location> locationMap = new ConcurrentHashMap<Long, Location>();

	private Map<Long, NetworkRegion> networkRegionMap = new ConcurrentHashMap<Long, NetworkRegion>();

	private Map<Long, SysparamFeature> featuresMap = new ConcurrentHashMap<Long, SysparamFeature>();
	
	private Map<Long,Extension> extensionMap = new ConcurrentHashMap<Long,Extension>();

	/**
	 * List of registered listeners
	 */
	protected static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

	/**
	 * Returns the live map, not a copy; a reference kept across init still points at the map that
	 * init replaced, and changes made through it reach the cache directly.
	 */
	public final Map<Long, Network> getNetworkMap() {
		return networkMap;
	}

	public final Map<Long, Location> getLocationMap() {
		return locationMap;
	}

	public final Map<Long, NetworkRegion> getNetworkRegionMap() {
		return networkRegionMap;
	}

	public final Map<Long, SysparamFeature> getFeaturesMap() {
		return featuresMap;
	}
	

	public final Map<Long, Extension> getExtensionMap(){
		return extensionMap;
	}

	/**
	 * Builds a mapper that turns the whole network table into an id-keyed map; a duplicate id
	 * overwrites the earlier row, and a SQL NULL in a numeric column reads as 0 through JDBC
	 * getLong.
	 */
	protected ResultSetMapper getNetworkMapMapper() {
		return new ResultSetMapper() {
			@Override
			public Map<Long, Network> mapResults(ResultSet results) throws SQLException, DMException {
				Map<Long, Network> map = new HashMap<Long, Network>();
				while(results.next()) {
					// The id column is read twice, once as the key and once for the object, so
					// each key equals its object's id.
					map.put(results.getLong("id"), new Network(
							results.getLong("id"),
							results.getString("fromipaddress"),
							results.getString("toipaddress"),
							results.getLong("cm_id"),
							results.getLong("emeglocext_id"),
							results.getLong("networkregion_id")));
				}
				// An empty table yields null rather than an empty map; init then starts that table
				// from an empty map.
				if(!map.isEmpty()) {
					return map;
				}
				return null;
			}
		};
	}

	/**
	 * Same shape as the network mapper for location rows, including the null result for an empty
	 * table that init turns into an empty map.
	 */
	protected ResultSetMapper getLocationMapMapper() {
		return new ResultSetMapper() {
			@Override
			public Map<Long, Location> mapResults(ResultSet results) throws SQLException, DMException {
				Map<Long, Location> map = new HashMap<Long, Location>();
				while(results.next()) {
					map.put(results.getLong("id"), new Location(
							results.getLong("id"),
							results.getString("display_name"),
							results.getString("station_location"),
							results.getLong("cm_id")));
				}
				if(!map.isEmpty()) {
					return map;
				}
				return null;
			}
		};
	}

	/**
	 * Same shape for network region rows; location_id is what getLocation later uses to join into
	 * the location cache.
	 */
	protected ResultSetMapper getNetworkRegionMapMapper() {
		return new ResultSetMapper() {
			@Override
			public Map<Long, NetworkRegion> mapResults(ResultSet results) throws SQLException, DMException {
				Map<Long, NetworkRegion> map = new HashMap<Long, NetworkRegion>();
				while(results.next()) {
					map.put(results.getLong("id"), new NetworkRegion(
							results.getLong("id"),
							results.getLong("cm_id"),
							results.getLong("location_id")));
				}
				if(!map.isEmpty()) {
					return map;
				}
				return null;
			}
		};
	}

	/**
	 * Same shape for feature rows; ucidnetworknodeid is the value getUcidNetworkNodeId returns.
	 */
	protected ResultSetMapper getSysparamFeatureMapMapper() {
		return new ResultSetMapper() {
			@Override
			public Map<Long, SysparamFeature> mapResults(ResultSet results) throws SQLException, DMException {
				Map<Long, SysparamFeature> map = new HashMap<Long, SysparamFeature>();
				while(results.next()) {
					map.put(results.getLong("id"), new SysparamFeature(
							results.getLong("id"),
							results.getLong("cm_id"),
							results.getLong("ucidnetworknodeid")));
				}
				if(!map.isEmpty()) {
					return map;
				}
				return null;
			}
		};
	}
	
	/**
	 * Same shape for extension rows, keyed by id, which getExtension looks up by emeglocext_id.
	 */
	protected ResultSetMapper getExtensionMapMapper(){
		return new ResultSetMapper() {
			@Override
			public Map<Long, Extension> mapResults(ResultSet results) throws SQLException, DMException {
				Map<Long, Extension> map = new HashMap<Long, Extension>();
				while(results.next()) {
					map.put(results.getLong("id"), new Extension(
							results.getLong("id"),
							results.getLong("cm_id"),
							results.getString("extension")));
				}
				if(!map.isEmpty()) {
					return map;
				}
				return null;
			}
		};
	}

	/**
	 * Reads only the first row of the by-id result, or returns null when no row has that id; that
	 * null makes the update handler remove the cached entry.
	 */
	protected ResultSetMapper getNetworkMapMapperByID() {
		return new ResultSetMapper() {
			@Override
			public Network mapResults(ResultSet results) throws SQLException, DMException {
				Network network = null;
				if(results.next()) {
					network =  new Network(
							results.getLong("id"),
							results.getString("fromipaddress"),
							results.getString("toipaddress"),
							results.getLong("cm_id"),
							results.getLong("emeglocext_id"),
							results.getLong("networkregion_id"));
					return network;
				}
				return null;
			}
		};
	}

	/**
	 * By-id counterpart for locations: first row only, null when the id is absent.
	 */
	protected ResultSetMapper getLocationMapMapperByID() {
		return new ResultSetMapper() {
			@Override
			public Location mapResults(ResultSet results) throws SQLException, DMException {
				Location location = null;
				if(results.next()) {
					location =  new Location(
							results.getLong("id"),
							results.getString("display_name"),
							results.getString("station_location"),
							results.getLong("cm_id"));
					return location;
				}
				return null;
			}
		};
	}

	/**
	 * By-id counterpart for network regions: first row only, null when the id is absent.
	 */
	protected ResultSetMapper getNetworkRegionMapMapperByID() {
		return new ResultSetMapper() {
			@Override
			public NetworkRegion mapResults(ResultSet results) throws SQLException, DMException {
				NetworkRegion networkRegion = null;
				if(results.next()) {
					networkRegion =  new NetworkRegion(
							results.getLong("id"),
							results.getLong("cm_id"),
							results.getLong("location_id"));
					return networkRegion;
				}
				return null;
			}
		};
	}

	/**
	 * By-id counterpart for feature rows: first row only, null when the id is absent.
	 */
	protected ResultSetMapper getSysparamFeatureMapMapperByID() {
		return new ResultSetMapper() {
			@Override
			public SysparamFeature mapResults(ResultSet results) throws SQLException, DMException {
				SysparamFeature sysparamFeature = null;
				if(results.next()) {
					sysparamFeature =  new SysparamFeature(
							results.getLong("id"),
							results.getLong("cm_id"),
							results.getLong("ucidnetworknodeid"));
					return sysparamFeature;
				}
				return null;
			}
		};
	}
	
	
	/**
	 * By-id counterpart for extensions: first row only, null when the id is absent.
	 */
	protected ResultSetMapper getExtensionMapperByID(){
		return new ResultSetMapper() {
			@Override
			public Extension mapResults(ResultSet results) throws SQLException, DMException {
				Extension extension = null;
				if(results.next()) {
					extension =  new Extension(
							results.getLong("id"),
							results.getLong("cm_id"),
							results.getString("extension"));
					return extension;
				}
				return null;
			}
		};
	}

	/**
	 * Returns a new list on each call with the five tables that updateDAO handles; a new table
	 * needs a constant here, a branch in updateDAO and a handler.
	 */
	public List<String> getDependentTables() {
		List<String> list = new ArrayList<String>();
		list.add(NETWORK_MAP_TABLE);
		list.add(SYSPARAM_FEATURES_TABLE);
		list.add(NETWORK_REGION_TABLE);
		list.add(LOCATIONS_TABLE);
		list.add(EXTENSION_TABLE);
		return list;
	}

	/**
	 * Returns the network map as the main collection; after init this is the newly built map, not
	 * the one created at construction.
	 */
	protected Object getMainCollection() {
		return networkMap;
	}

	/**
	 * Routes a table event to its table's handler by case-insensitive name, so an event for
	 * IPT_LOCATIONS goes to the location handler; events for other tables are ignored. The checks
	 * are separate ifs, but since the names differ, at most one matches.
	 */
	public void updateDAO(DAOTableEvent tableEvent) {

		if (tableEvent.getTableName().equalsIgnoreCase(NETWORK_MAP_TABLE)) {
			handleUpdateForNetworkMapTable(tableEvent);
		}
		if (tableEvent.getTableName().equalsIgnoreCase(NETWORK_REGION_TABLE)) {
			handleUpdateForNetworkRegionMapTable(tableEvent);
		}
		if (tableEvent.getTableName().equalsIgnoreCase(LOCATIONS_TABLE)) {
			handleUpdateForLocationMapTable(tableEvent);
		}
		if (tableEvent.getTableName().equalsIgnoreCase(SYSPARAM_FEATURES_TABLE)) {
			handleUpdateForSysparamFeatureMapTable(tableEvent);
		}
		if(tableEvent.getTableName().equalsIgnoreCase(EXTENSION_TABLE)){
			handleUpdateForExtensionMapTable(tableEvent);
		}
	}

	/**
	 * Applies one extension row change: insert or update re-reads the row and replaces the cached
	 * entry, any other operation removes it, and the old and new values go to listeners
	 * afterwards, outside the lock.
	 */
	protected void handleUpdateForExtensionMapTable(DAOTableEvent tableEvent){
		// obtain the operation type
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();

		// obtain the key value from the event
		Long id = tableEvent.getKey();
		Extension oldObj = null;
		Extension newObj = null;
		// The old value is read before the lock is taken, and the database query also runs outside
		// it; the write lock covers only the map change.
		if(operation.equals(DAOReplicationEvent.OperationType.UPDATE) || operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			// get the old object
			oldObj = extensionMap.get(id);
			// get a copy from the DB
			newObj = getExtensionByID(id);
			// getExtensionByID returns null both when the row is gone and when the query fails, so
			// either case drops the cached entry.
			try {
				lock.acquireWriteLock();
				// put the new object in the table, or drop the entry if the row could not be read
				if(newObj != null) {
					extensionMap.put(id, newObj);
				} else {
					extensionMap.remove(id);
				}
			} finally {
				lock.releaseWriteLock();
			}
		} else {
			// Any operation other than insert or update, such as a delete, removes the entry;
			// newObj stays null, so listeners receive (old, null), or (null, null) if the id was
			// not cached.
			try {
				lock.acquireWriteLock();
				// remove the corresponding object in the table
				oldObj = extensionMap.remove(id);
			} finally {
				lock.releaseWriteLock();
			}
		}
		// Listeners get (null, new) for a first insert, (old, new) for an update, and (old, null)
		// when the row was removed or could not be read.
		updateListeners(oldObj, newObj);
	}
	
	/**
	 * Same steps as the extension handler, applied to the feature map through
	 * getSysparamFeatureMapByID.
	 */
	protected void handleUpdateForSysparamFeatureMapTable(DAOTableEvent tableEvent) {
		// obtain the operation type
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();
		
		// obtain the key value from the event
		Long id = tableEvent.getKey();
		SysparamFeature oldObj = null;
		SysparamFeature newObj = null;
		if(operation.equals(DAOReplicationEvent.OperationType.UPDATE) || operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			// get the old object
			oldObj = featuresMap.get(id);
			// get a copy from the DB
			newObj = getSysparamFeatureMapByID(id);
			try {
				lock.acquireWriteLock();
				// put the new object in the table, or drop the entry if the row could not be read
				if(newObj != null) {
					featuresMap.put(id, newObj);
				} else {
					featuresMap.remove(id);
				}
			} finally {
				lock.releaseWriteLock();
			}
		} else {
			try {
				lock.acquireWriteLock();
				// remove the corresponding object in the table
				oldObj = featuresMap.remove(id);
			} finally {
				lock.releaseWriteLock();
			}
		}
		updateListeners(oldObj, newObj);
	}

	/**
	 * Same steps as the extension handler, applied to the network region map through
	 * getNetworkRegionMapByID.
	 */
	protected void handleUpdateForNetworkRegionMapTable(DAOTableEvent tableEvent) {
		// obtain the operation type
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();

		// obtain the key value from the event
		Long id = tableEvent.getKey();
		NetworkRegion oldObj = null;
		NetworkRegion newObj = null;
		if(operation.equals(DAOReplicationEvent.OperationType.UPDATE) || operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			// get the old object
			oldObj = networkRegionMap.get(id);
			// get a copy from the DB
			newObj = getNetworkRegionMapByID(id);
			try {
				lock.acquireWriteLock();
				// put the new object in the table, or drop the entry if the row could not be read
				if(newObj != null) {
					networkRegionMap.put(id, newObj);
				} else {
					networkRegionMap.remove(id);
				}
			} finally {
				lock.releaseWriteLock();
			}
		} else {
			try {
				lock.acquireWriteLock();
				// remove the corresponding object in the table
				oldObj = networkRegionMap.remove(id);
			} finally {
				lock.releaseWriteLock();
			}
		}
		updateListeners(oldObj, newObj);
	}

	/**
	 * Same steps as the extension handler, applied to the location map through getLocationMapByID.
	 */
	protected void handleUpdateForLocationMapTable(DAOTableEvent tableEvent) {
		// obtain the operation type
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();

		// obtain the key value from the event
		Long id = tableEvent.getKey();
		Location oldObj = null;
		Location newObj = null;
		if(operation.equals(DAOReplicationEvent.OperationType.UPDATE) || operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			// get the old object
			oldObj = locationMap.get(id);
			// get a copy from the DB
			newObj = getLocationMapByID(id);
			try {
				lock.acquireWriteLock();
				// put the new object in the table, or drop the entry if the row could not be read
				if(newObj != null) {
					locationMap.put(id, newObj);
				} else {
					locationMap.remove(id);
				}
			} finally {
				lock.releaseWriteLock();
			}
		} else {
			try {
				lock.acquireWriteLock();
				// remove the corresponding object in the table
				oldObj = locationMap.remove(id);
			} finally {
				lock.releaseWriteLock();
			}
		}
		updateListeners(oldObj, newObj);
	}

	/**
	 * Same steps as the extension handler, applied to the network map through getNetworkMapByID.
	 */
	protected void handleUpdateForNetworkMapTable(DAOTableEvent tableEvent) {
		// obtain the operation type
		DAOReplicationEvent.OperationType operation = tableEvent.getOperation();

		// obtain the key value from the event
		Long id = tableEvent.getKey();
		Network oldObj = null;
		Network newObj = null;
		if(operation.equals(DAOReplicationEvent.OperationType.UPDATE) || operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
			// get the old object
			oldObj = networkMap.get(id);
			// get a copy from the DB
			newObj = getNetworkMapByID(id);
			try {
				lock.acquireWriteLock();
				// put the new object in the table, or drop the entry if the row could not be read
				if(newObj != null) {
					networkMap.put(id, newObj);
				} else {
					networkMap.remove(id);
				}
			} finally {
				lock.releaseWriteLock();
			}
		} else {
			try {
				lock.acquireWriteLock();
				// remove the corresponding object in the table
				oldObj = networkMap.remove(id);
			} finally {
				lock.releaseWriteLock();
			}
		}
		updateListeners(oldObj, newObj);
	}

	/**
	 * Queries one network row by id; any exception is logged and swallowed, so callers cannot tell
	 * a failed query from a missing row, because both give null.
	 */
	protected Network getNetworkMapByID(Long id) {
		Network newObject = null;
		try {
			Object[] params = {id};
			// The cast matches what getNetworkMapMapperByID returns, either a Network or null.
			newObject = (Network) dataSource.executeQuery(GET_NETWORK_MAP_BY_ID, params, getNetworkMapMapperByID());
		} catch (Exception e) {
			log.error("Error while fetching NetworkMap of id="+id+" from DataBase : ", e);
		}
		return newObject;
	}

	/**
	 * Same pattern for one location row: failures are logged and give null.
	 */
	protected Location getLocationMapByID(Long id) {
		Location newObject = null;
		try {
			Object[] params = {id};
			newObject = (Location) dataSource.executeQuery(GET_LOCATION_BY_ID, params, getLocationMapMapperByID());
		} catch (Exception e) {
			log.error("Error while fetching NetworkMap of id="+id+" from DataBase : ", e);
		}
		return newObject;
	}

	/**
	 * Same pattern for one network region row: failures are logged and give null.
	 */
	protected NetworkRegion getNetworkRegionMapByID(Long id) {
		NetworkRegion newObject = null;
		try {
			Object[] params = {id};
			newObject = (NetworkRegion) dataSource.executeQuery(GET_NETWORK_REGION_BY_ID, params, getNetworkRegionMapMapperByID());
		} catch (Exception e) {
			log.error("Error while fetching NetworkMap of id="+id+" from DataBase : ", e);
		}
		return newObject;
	}

	/**
	 * Same pattern for one feature row: failures are logged and give null.
	 */
	protected SysparamFeature getSysparamFeatureMapByID(Long id) {
		SysparamFeature newObject = null;
		try {
			Object[] params = {id};
			newObject = (SysparamFeature) dataSource.executeQuery(GET_SYSPARAM_FEATURE_BY_ID, params, getSysparamFeatureMapMapperByID());
		} catch (Exception e) {
			log.error("Error while fetching NetworkMap of id="+id+" from DataBase : ", e);
		}
		return newObject;
	}

	/**
	 * Same pattern for one extension row: failures are logged and give null.
	 */
	protected Extension getExtensionByID(Long id) {
		Extension newObject = null;
		try {
			Object[] params = {id};
			newObject = (Extension) dataSource.executeQuery(GET_EXTENSION_BY_ID, params, getExtensionMapperByID());
		} catch (Exception e) {
			log.error("Error while fetching NetworkMap of id="+id+" from DataBase : ", e);
		}
		return newObject;
	}

	/**
	 * Loads all tables into the maps; sets status to FAIL if any query throws, OKAY otherwise.
	 */
	public void init() {
		// Results are collected into locals first, so the live maps stay untouched until every
		// query has succeeded.
		Map<Long, Network> tmpNetworkMap = null;
		Map<Long, Location> tmpLocationMap = null;
		Map<Long, NetworkRegion> tmpNetworkRegionMap = null;
		Map<Long, SysparamFeature> tmpFeaturesMap = null;
		Map<Long, Extension> tmpExtensionMap = null;
		log.fine("Initializing NetworkDAO...");
		try {
			// The queries run in this order, and a DMException from any of them skips the rest and
			// the swap. Only DMException is caught, so any other exception leaves the method with
			// maps and status unchanged.
			tmpNetworkMap = (Map<Long, Network>) dataSource.executeQuery(GET_NETWORK_MAPS, new Object[]{}, getNetworkMapMapper());
			tmpLocationMap = (Map<Long, Location>) dataSource.executeQuery(GET_LOCATIONS, new Object[]{}, getLocationMapMapper());
			tmpNetworkRegionMap = (Map<Long, NetworkRegion>) dataSource.executeQuery(GET_NETWORK_REGIONS, new Object[]{}, getNetworkRegionMapMapper());
			tmpFeaturesMap = (Map<Long, SysparamFeature>) dataSource.executeQuery(GET_SYSPARAM_FEATURES, new Object[]{}, getSysparamFeatureMapMapper());
			tmpExtensionMap = (Map<Long,Extension>) dataSource.executeQuery(GET_EXTENSIONS, new Object[]{}, getExtensionMapMapper());
		} catch (DMException e) {
			// On this path the previous maps stay in place and the status becomes FAIL.
			log.error("Error while initializing NetworkDAO, ",e);
			setStatus(DataMgr.Status.FAIL);
			return;
		}
		// All five fields are replaced one after another while the write lock is held; each result
		// is copied into a new ConcurrentHashMap because the mappers build plain HashMaps. Lookups
		// here do not take the lock and can see a mix of old and new maps during the swap.
		try {
			lock.acquireWriteLock();
			// A null result means the table had no rows, and the map is replaced by an empty one.
			networkMap = tmpNetworkMap != null ? new ConcurrentHashMap<Long, Network>(tmpNetworkMap)
					: new ConcurrentHashMap<Long, Network>();
			locationMap = tmpLocationMap != null ? new ConcurrentHashMap<Long, Location>(tmpLocationMap)
					: new ConcurrentHashMap<Long, Location>();
			networkRegionMap = tmpNetworkRegionMap != null ? new ConcurrentHashMap<Long, NetworkRegion>(tmpNetworkRegionMap)
					: new ConcurrentHashMap<Long, NetworkRegion>();
			featuresMap = tmpFeaturesMap != null ? new ConcurrentHashMap<Long, SysparamFeature>(tmpFeaturesMap)
					: new ConcurrentHashMap<Long, SysparamFeature>();
			extensionMap = tmpExtensionMap != null ? new ConcurrentHashMap<Long, Extension>(tmpExtensionMap)
					: new ConcurrentHashMap<Long, Extension>();
		} finally {
			// The status is set to OKAY only after the swap, including when every table was empty.
			lock.releaseWriteLock();
		}
		// Set status to up
		setStatus(DataMgr.Status.OKAY);
	}
	
	/**
	 * This function returns all network map data available in data map
	 * @return
	 */
	@SMConsole
	public Map<Long,Network> getAllNetworkMapData(){
		// Returns the live network map, the same reference that getNetworkMap returns.
		return networkMap;
	}

	/**
	 * Notifies each listener in turn; an Exception from one is logged and the rest still run. A
	 * NoClassDefFoundError unregisters that listener, and since CopyOnWriteArrayList iterates over
	 * a snapshot, removing it here does not disturb the loop.
	 */
	@Override
	protected void updateListeners(Object oldObj, Object newObj) {
		// LISTENERS is static, so listeners registered on any instance of this class receive
		// changes from every instance.
		for (DMListener listener : LISTENERS) {
			try {
				listener.objectChanged(oldObj, newObj);
			}
			catch (Exception e) {
				log.error("Exception on invoking objectChanged on " + listener + " from " + this.getClass().getName(), e);
			}
			catch (NoClassDefFoundError e) {
				log.error("updateListeners: NoClassDefFoundError on invoking objectChanged on " + listener + " from " + this.getClass().getName());
				log.error("Error is: ", e);
				log.error("updateListeners: Unregistering the listener " + listener + " from " + this.getClass().getName());
				removeListener(listener);
			}
		}
	}

	/**
	 * Used for updating listeners in case of batch operations.
	 * @param oldList
	 * @param newList
	 */
	protected void updateListeners(List<Object> oldList, List<Object> newList) {
		// Null or unequal-length lists are dropped silently with no notification; items are paired
		// by index, so oldList element 2 goes with newList element 2.
		if(oldList == null || newList == null || oldList.size()!=newList.size()) {
			return;
		}
		int size = oldList.size();
		for (DMListener listener : LISTENERS) {
			try {
				// An exception stops the remaining pairs for that listener only, and the next
				// listener still gets all pairs; unlike the single-object version, a
				// NoClassDefFoundError is not caught here.
				for(int i=0;i<size;i++) {
					listener.objectChanged(oldList.get(i), newList.get(i));
				}
			}
			catch (Exception e) {
				log.error("Exception on invoking objectChanged on " + listener + " from " + this.getClass().getName(), e);
			}
		}
	}

	/**
	 * Adds to the shared static list; a listener registered twice is notified twice per change,
	 * and each removeListener call drops one occurrence.
	 */
	public void registerListener(DMListener listener) {
		LISTENERS.add(listener);
	}

	public void removeListener(DMListener listener) {
		LISTENERS.remove(listener);
	}
	/**
	 * fetch the IP network map for given ip network and cm id if from condition matches
	 * @param fromIp
	 * @param toIp
	 * @param cmId
	 * @return
	 */
	public Network getNetworkMapWithFromIp (String fromIp, String toIp, Long cmId) {
		// Scans every cached network and returns the first match in the map's unspecified
		// iteration order. The from-address is compared case-sensitively, the to-address ignoring
		// case, and cmId with equals, so a null cmId never matches; null when nothing matches.
		if(!networkMap.isEmpty()) {
			for(Map.Entry<Long, Network> entry : networkMap.entrySet()) {
				if(entry.getValue().getFromIpAddress().equals(fromIp) 
						&& entry.getValue().getToIpAddress().equalsIgnoreCase(toIp) 
						&& entry.getValue().getCmId().equals(cmId)) {
					return entry.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Collects every network whose from-address equals fromIp ignoring case, unlike the
	 * three-argument overload; returns an empty list, never null, when nothing matches.
	 */
	public List<Network> getNetworkMapWithFromIp (String fromIp) {
		List<Network> nwlist = new ArrayList<Network>();
		if(!networkMap.isEmpty()) {
			for(Map.Entry<Long, Network> entry : networkMap.entrySet()) {
				if(entry.getValue().getFromIpAddress().equalsIgnoreCase(fromIp)) {
					nwlist.add(entry.getValue());
				}
			}
		}
		return nwlist;
	}

	/**
	 * Mirror of the single-argument from-address search, applied to the to-address and also
	 * ignoring case.
	 */
	public List<Network> getNetworkMapWithToIp (String toIp) {
		List<Network> nwlist = new ArrayList<Network>();
		if(!networkMap.isEmpty()) {
			for(Map.Entry<Long, Network> entry : networkMap.entrySet()) {
				if(entry.getValue().getToIpAddress().equalsIgnoreCase(toIp)) {
					nwlist.add(entry.getValue());
				}
			}
		}
		return nwlist;
	}

	/**
	 * fetch the UCID Network Node Id for given cm id
	 * @param cmId
	 * @return
	 */
	public Long getUcidNetworkNodeId (long cmId) {
		// Returns the node id of the first feature row with this cmId in iteration order, or null
		// if none; if several rows share a cmId, which one is returned is not fixed.
		if(!featuresMap.isEmpty()) {
			for(Map.Entry<Long, SysparamFeature> entry : featuresMap.entrySet()) {
				if(entry.getValue().getCmId() == cmId) {
					return entry.getValue().getUcidnetworknodeId();
				}
			}
		}
		return null;
	}

	/**
	 * fetch the station location for networkregionId 
	 * @param networkregionId
	 * @return
	 */
	public String getLocation(long networkregionId) {
		// Joins two caches: region id to its location id, then location id to its station
		// location. For example, region 7 with location_id 3 returns location 3's station
		// location; a missing region or a missing location both give null.
		NetworkRegion obj = networkRegionMap.get(networkregionId);
		if(obj != null) {
			Location location = locationMap.get(obj.getLocationId());
			if(location != null) {
				return location.getStationLocation();
			}
		}
		return null;
	}
	
	
	/**
	 * fetch the extension for emeglocext_id 
	 * @param emeglocextId
	 * @return
	 */
	public String getExtension(Long emeglocextId) {
		// ConcurrentHashMap rejects null keys, so a null emeglocextId makes this get throw
		// NullPointerException instead of returning null.
		Extension ext = extensionMap.get(emeglocextId);
		if(ext != null){
			return ext.getExtension();
		}
		

		return null;
	}
}
