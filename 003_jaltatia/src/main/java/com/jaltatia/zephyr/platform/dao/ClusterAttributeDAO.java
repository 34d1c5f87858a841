/*
 * Keeps in-memory caches of clusters, cluster profiles and per-cluster attribute values loaded
 * from the zr_cluster tables, and answers lookups for the cluster the local instance belongs to.
 * init runs three bulk queries and, only if all of them succeed, swaps the results into the cache
 * fields under the inherited write lock. While it reads rows, the attribute mapper also fills
 * clusterAttributeMapTmp, which init then installs as clusterAttributeMap. After that, updateDAO
 * takes single-row table events and re-reads or drops that row, keeping clusterAttributeMap and
 * clusterIdToAttributeMap in step and passing (old, new) pairs to the static listener list. The
 * getters resolve the current cluster id through AusInstanceDAO and read from these maps.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.collaboration.businessdata.api.ClusterNotFoundException;
import com.jaltatia.collaboration.businessdata.api.NoAttributeFoundException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.commons.lang.ArgAssert;
import com.jaltatia.zephyr.encrypt.EncryptDecrypt;
import com.jaltatia.zephyr.platform.dal.api.objectapi.Cluster;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ClusterAttribute;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ClusterProfile;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The lock, dataSource, setStatus and reinit members used throughout are not declared here and
 * come from DataAccessObject.
 */
public class ClusterAttributeDAO extends DataAccessObject {



	private static final Logger LOG = AsmLogger.getLogger(ClusterAttributeDAO.class);

	/**
	 * Attribute name that the bulk attribute mapper matches case-insensitively and whose default
	 * and override values it forces to "true". The single-row mappers read the stored columns for
	 * it instead.
	 */
	protected static final String PUBLIC_MACHINE_PROVISION = "GridPublicMachineProvision";

	/**
	 * These table names serve two purposes: getDependentTables lists them, and updateDAO matches
	 * them case-insensitively to choose a refresh routine.
	 */
	protected static final String ZR_CLUSTER = "zr_cluster";

	protected static final String ZR_CLUSTER_PROFILE = "zr_cluster_profile";

	protected static final String ZR_CLUSTER_PROFILE_ATTRIBUTE = "zr_cluster_profile_attribute";

	protected static final String ZR_MAP_CATTRIBUTE_CLUSTER = "zr_map_cattribute_cluster";

	protected static final String ZR_MAP_SATTRIBUTE_CLUSTER = "zr_map_sattribute_cluster";

	/**
	 * Column names here must match the names RSMgetClusterMapper and RSMgetClusterMapperByID read
	 * with getString, getLong and getBoolean.
	 */
	protected static final String getClusters = "select id, name, domain_name, managed_ip_addr, cluster_profile_id, description, cluster_db_enabled, auto_switch_over, fqdn from zr_cluster";

	protected static final String getClusterByID = "select id, name, domain_name, managed_ip_addr, cluster_profile_id, description, cluster_db_enabled, auto_switch_over, fqdn from zr_cluster where id = ?";

	/**
	 * Cache of clusters keyed by zr_cluster.id. init replaces the whole map, while updateZRCluster
	 * puts or removes single entries.
	 */
	private Map<Long, Cluster> clusterMap = new ConcurrentHashMap<Long, Cluster>();

	protected static final String getClusterProfiles = "select id, name from zr_cluster_profile";

	protected static final String getclusterProfileByID = "select id, name from zr_cluster_profile where id = ?";

	/**
	 * Cache of profiles keyed by zr_cluster_profile.id. getClusterProfileName reads it after
	 * resolving a profile id through clusterMap.
	 */
	private Map<Long, ClusterProfile> clusterProfileMap = new ConcurrentHashMap<Long, ClusterProfile>();

	protected static final String getClusterProfileAttributes = "select id, name, cluster_profile_id, default_value, cprofile_value from zr_cluster_profile_attribute";

	protected static final String clusterProfileAttributeByID = "select id, name, cluster_profile_id, default_value, cprofile_value from zr_cluster_profile_attribute where id = ?";

	/**
	 * The selected id is map_cattr.id, so every attribute cache entry is keyed by the mapping row
	 * id, not the profile attribute id. The result has one row per (attribute, cluster) pair.
	 */
	protected static final String getClusterAttributes = "select map_cattr.id, name, encrypted, default_value, cprofile_value, cluster_id, cluster_override_value from zr_cluster_profile_attribute cprofile_attr join zr_map_cattribute_cluster map_cattr on cprofile_attr.id = map_cattr.cattribute_id";

	protected static final String clusterAttributeByAttrMapID = "select map_cattr.id, name, encrypted, default_value, cprofile_value, cluster_id, cluster_override_value from zr_cluster_profile_attribute cprofile_attr join zr_map_cattribute_cluster map_cattr on cprofile_attr.id = map_cattr.cattribute_id where map_cattr.id = ?";

	/**
	 * Filters on the profile attribute id, so it yields one row for each cluster mapped to that
	 * attribute. That is why its mapper returns a list.
	 */
	protected static final String clusterAttributeByAttrID = "select map_cattr.id, name, encrypted, default_value, cprofile_value, cluster_id, cluster_override_value from zr_cluster_profile_attribute cprofile_attr join zr_map_cattribute_cluster map_cattr on cprofile_attr.id = map_cattr.cattribute_id where cprofile_attr.id = ?";

	protected static final String getClusterAusInstances = "select instance.cluster_id,instance.managementaccesspointhostname,instance.lu_order from zr_fsinstance instance,zr_cluster cluster where cluster.id = instance.cluster_id";

	/**
	 * Final and created in the constructor, so it is never null. The bulk attribute mapper writes
	 * into it while reading rows, and init installs it as clusterAttributeMap.
	 */
	private final Map<Long, ClusterAttribute> clusterAttributeMapTmp;

	/**
	 * Cache of attribute entries keyed by mapping row id. It must hold the same objects as the
	 * inner maps of clusterIdToAttributeMap, and every update path writes both.
	 */
	private Map<Long, ClusterAttribute> clusterAttributeMap = new ConcurrentHashMap<Long, ClusterAttribute>();

	/**
	 * Cluster attributes per cluster id, keyed by attribute name.
	 */
	private Map<Long, Map<String, ClusterAttribute>> clusterIdToAttributeMap;

	/**
	 * Static, so every instance of this DAO shares one listener list. Copy-on-write lets
	 * updateListeners remove a listener while it is still iterating.
	 */
	private final static List<DMListener> listeners = new CopyOnWriteArrayList<DMListener>();

	/**
	 * The maps are created here so that getters and update paths never see null fields, even
	 * before init runs.
	 */
	public ClusterAttributeDAO() {
		super(true);
		this.clusterAttributeMapTmp = new ConcurrentHashMap<Long, ClusterAttribute>();
		this.clusterIdToAttributeMap = new ConcurrentHashMap<Long, Map<String, ClusterAttribute>>();
	}

	@Override
	public List<DMListener> getListeners() {
		return listeners;
	}

	/**
	 * Returns the live map rather than a copy. A reference kept across init stays pointed at the
	 * replaced map.
	 */
	public Map<Long, ClusterProfile> getClusterProfileMap() {
		return clusterProfileMap;
	}

	/**
	 * After a successful init, this returns the same object as getClusterAttributeMap.
	 */
	public Map<Long, ClusterAttribute> getClusterAttributeMapTmp() {
		return clusterAttributeMapTmp;
	}

	public Map<Long, ClusterAttribute> getClusterAttributeMap() {
		return clusterAttributeMap;
	}

	/**
	 * Replaces the field without taking the lock and without touching clusterIdToAttributeMap, so
	 * the caller must keep the two consistent.
	 */
	protected void setClusterAttributeMap(Map<Long, ClusterAttribute> clusterAttributeMap) {
		this.clusterAttributeMap = clusterAttributeMap;
	}

	public Map<Long, Map<String, ClusterAttribute>> getClusterIdToAttributeMap() {
		return clusterIdToAttributeMap;
	}

	public Map<Long, Cluster> getClusterMap() {
		return clusterMap;
	}

	/**
	 * Loads all three caches. The attribute query also refreshes clusterAttributeMapTmp as a side
	 * effect of its mapper.
	 */
	public void init() {

		Map <Long, Cluster> clusterMapTmp;
		Map <Long, ClusterProfile> clusterProfileMapTmp;
		Map <Long, Map<String, ClusterAttribute>> clusterIdToAttributeMapTmp;
		try {
			Object[] params = new Object[]{};
			// Each mapper returns null for an empty result set rather than an empty map. The null
			// is handled during the swap below.
			clusterMapTmp = (Map<Long, Cluster>) dataSource.executeQuery(getClusters, params,getClusterMapper());

			clusterProfileMapTmp = (Map<Long, ClusterProfile>) dataSource.executeQuery(
					getClusterProfiles, params, getClusterProfileMapper());

			clusterIdToAttributeMapTmp = (Map<Long, Map<String, ClusterAttribute>>) dataSource.executeQuery(
					getClusterAttributes, params, getClusterAttributeMapper());

		} catch (DMException e) {
			// On any query failure the method returns before the swap, so the caches keep their
			// previous contents. clusterAttributeMapTmp may already have been changed by the
			// mapper.
			this.setStatus(DataMgr.Status.FAIL);
			LOG.error("Error initializing " + getClass().getSimpleName(), e);
			return;
		}

		this.setStatus(DataMgr.Status.OKAY);

		// don't set the caches unless they are all successful
		lock.acquireWriteLock();
		try {
			// A null result means the table had no rows, so the cache becomes an empty map rather
			// than null. Later lookups can then call get without a null check on the map itself.
			clusterMap = (clusterMapTmp == null)? new ConcurrentHashMap <Long, Cluster>():clusterMapTmp;
			clusterProfileMap = (clusterProfileMapTmp == null) ? new ConcurrentHashMap <Long, ClusterProfile>(): clusterProfileMapTmp;
			// clusterAttributeMapTmp is final and never null, so after this assignment
			// clusterAttributeMap and clusterAttributeMapTmp refer to the same map object.
			clusterAttributeMap = (clusterAttributeMapTmp== null)?  new ConcurrentHashMap <Long, ClusterAttribute>():clusterAttributeMapTmp;
			clusterIdToAttributeMap = (clusterIdToAttributeMapTmp == null)? new ConcurrentHashMap <Long, Map<String, ClusterAttribute>>():clusterIdToAttributeMapTmp;
		} finally {
			lock.releaseWriteLock();
		}

	}

	/**
	 * The mapper returns cluster id to attribute name to attribute. As a side effect it fills and
	 * prunes the outer clusterAttributeMapTmp by mapping row id.
	 */
	protected ResultSetMapper getClusterAttributeMapper() {
		return new ResultSetMapper() {

			@Override
			public Map<Long, Map<String, ClusterAttribute>> mapResults(ResultSet results) throws SQLException, DMException {
				Map<Long, Map<String, ClusterAttribute>> clusterIdToAttributeMapTmp = new ConcurrentHashMap<Long, Map<String, ClusterAttribute>>();
				ClusterAttribute clusterAttributeTmp = null;
				// Records every mapping id seen in this result, so stale ids can be pruned from
				// clusterAttributeMapTmp after the loop.
				Set<Long> mappedIds = new HashSet<Long>();
				while(results.next()) {
					Long id = results.getLong("id");
					Long clusterId = results.getLong("cluster_id");
					String attrName = results.getString("name");
					// For the GridPublicMachineProvision row, the stored default_value and
					// cluster_override_value are replaced with "true". Only cprofile_value and
					// encrypted come from the row.
					if(attrName.equalsIgnoreCase(PUBLIC_MACHINE_PROVISION)) {
						clusterAttributeTmp = new ClusterAttribute(id, attrName, results.getBoolean("encrypted"),"true", results.getString("cprofile_value"), clusterId, "true");
					} else {
						clusterAttributeTmp = new ClusterAttribute(id, attrName, results.getBoolean("encrypted"), results.getString("default_value"), results.getString("cprofile_value"), clusterId, results.getString("cluster_override_value"));
					}
					// The inner map is created on the first attribute seen for a cluster. Two rows
					// with the same name for one cluster leave only the later row in the inner
					// map.
					if(clusterIdToAttributeMapTmp.get(clusterId) == null){
							clusterIdToAttributeMapTmp.put(clusterId, new ConcurrentHashMap<String, ClusterAttribute>());
					}
					clusterIdToAttributeMapTmp.get(clusterId).put(attrName, clusterAttributeTmp);
					// This write happens while the query is still running, before init takes the
					// write lock.
					clusterAttributeMapTmp.put(id, clusterAttributeTmp);
					mappedIds.add(id);
				}
				// Drops ids that no longer appear in the table. For example, if a previous load
				// held ids 1, 2 and 3 and this result has 1 and 3, entry 2 is removed. If no rows
				// come back, the map is emptied.
				clusterAttributeMapTmp.keySet().retainAll(mappedIds);
				//map not populated,return NULL to caller,(initialilze method will handle that)
				if(!clusterIdToAttributeMapTmp.isEmpty())
					return clusterIdToAttributeMapTmp;
				else
					return null;
			}
		};
	}
	/**
	 * Maps a single cluster attribute by its entry id in the zr_map_cattribute_cluster table
	 */
	protected ResultSetMapper getClusterAttributeMapperByMapID() {
		return new RSMgetClusterAttributeMapperByMapID();
	}

	/**
	 * Used for profile attribute updates. It returns every cluster's row for one attribute as an
	 * ArrayList, which is empty rather than null when nothing matches.
	 */
	protected ResultSetMapper getClusterAttributeMapperByAttrID() {
		return new RSMgetClusterMapperByAttrID();
	}

	protected ResultSetMapper getClusterMapper() {
		return new RSMgetClusterMapper();
	}

	protected ResultSetMapper getClusterMapperByID() {
		return new RSMgetClusterMapperByID();
	}

	protected ResultSetMapper getClusterProfileMapper() {
		return new RSMgetClusterProfileMapper();
	}


	/**
	 * If several rows come back, the last row read wins. With no rows the mapper returns null, and
	 * updateZRClusterProfile then leaves the cache unchanged.
	 */
	protected ResultSetMapper getClusterProfileMapperByID() {
		return new ResultSetMapper() {

			@Override
			public ClusterProfile mapResults(ResultSet results) throws SQLException, DMException {
				ClusterProfile clusterProfile = null;
				while(results.next()) {
					Long id = (Long)results.getObject("id");
					clusterProfile = new ClusterProfile(id, results.getString("name"));
				}
				//map not populated,return NULL to caller
				if(clusterProfile!=null)
					return clusterProfile;
				else
					return null;
			}
		};
	}

	/**
	 * Lists five tables, but updateDAO only acts on four of them. Events for
	 * zr_map_sattribute_cluster reach no branch.
	 */
	public List<String> getDependentTables() {
		return Arrays.asList(ZR_CLUSTER, ZR_CLUSTER_PROFILE, ZR_CLUSTER_PROFILE_ATTRIBUTE, ZR_MAP_CATTRIBUTE_CLUSTER,
				ZR_MAP_SATTRIBUTE_CLUSTER);
	}

	/**
	 * Returns null: the caches here are the several maps above, not a single collection.
	 */
	protected Object getMainCollection() {
		return null;
	}

	/**
	 * Table updates take the following forms:
	 * 	INSERT operation tableName key
	 * 	DELETE operation tableName key
	 * 	UPDATE operation tableName key
	 *
	 * If it doesn't match a table Name below then nothing is invoked
	 *
	 */
	public void updateDAO(DAOTableEvent tableEvent) {

		// get the changed value
		String tableName = tableEvent.getTableName();
		OperationType operation = tableEvent.getOperation();
		// The key is the primary key of the changed row. For the mapping table that is the mapping
		// id used as the clusterAttributeMap key.
		Long id = tableEvent.getKey();

		// quick check to see if we need to do anything
		if (operation == null){
			return;
		}

		// Separate if statements rather than else-if; each table name can match only one branch
		// anyway.
		if (tableName.equalsIgnoreCase(ZR_CLUSTER)) {
			updateZRCluster(id, operation);
		}

		if (tableName.equalsIgnoreCase(ZR_CLUSTER_PROFILE)) {
			updateZRClusterProfile(id, operation);
		}

		// A change to a profile attribute row affects every cluster mapped to it, so it takes the
		// by-attribute-id path.
		if (tableName.equalsIgnoreCase(ZR_CLUSTER_PROFILE_ATTRIBUTE)) {
			updateZRClusterAttributeByAttrId(id, operation);
		}

		// Changes to a single cluster's mapping row take the by-mapping-id path.
		if (tableName.equalsIgnoreCase(ZR_MAP_CATTRIBUTE_CLUSTER)) {
			updateZRClusterAttribute(id, operation);
		}

	}

	/**
	 * Refreshes one cluster entry. Listeners receive (removed, null) for a delete and (null,
	 * reloaded) for an insert or update; the previous value is never read on update.
	 */
	protected void updateZRCluster(Long id, OperationType operation) {
		Cluster oldObject = null;
		Cluster newObject = null;

		// Check to see if we need to remove the object from the cache
		if (operation.equals(OperationType.DELETE)){
			try{
				lock.acquireWriteLock();
				// remove returns the previous value, or null if the id was not cached. A null
				// result suppresses the listener call below.
				oldObject = clusterMap.remove(id);
			}finally{
				lock.releaseWriteLock();
			}
		}

		// if the object was updated or inserted we need to retrieve it from the database
		if (operation.equals(OperationType.UPDATE) || operation.equals(OperationType.INSERT)){
			try {
				// The database read runs before the write lock is taken, so the lock is held only
				// for the map put.
				newObject = (Cluster) dataSource.executeQuery(getClusterByID, new Object[]{id},  getClusterMapperByID());

				lock.acquireWriteLock();
				try {
					if (newObject != null) {
						// If the row no longer exists, the mapper returns null, the cached entry
						// stays as it was and no listener is called.
						clusterMap.put(id, newObject);
					}
				} finally {
					lock.releaseWriteLock();
				}
			} catch (DMException e) {
				// A query failure is only logged: the cache keeps its old entry and no reinit is
				// issued, unlike the attribute update paths.
				LOG.error("Error while updating Cache for table zr_cluster "+e.getMessage());
			}

		}

		// notify the listeners of the change
		if (oldObject != null || newObject != null){
			// Listeners are called after the lock has been released.
			this.updateListeners(oldObject, newObject);
		}


	}

	/**
	 * Same flow as updateZRCluster, but for the profile cache and the profile-by-id query.
	 */
	protected void updateZRClusterProfile(Long id, OperationType operation) {
		ClusterProfile oldObject = null;
		ClusterProfile newObject = null;

		// Check to see if we need to remove the object from the cache
		if (operation.equals(OperationType.DELETE)){
			try{
				lock.acquireWriteLock();
				oldObject = clusterProfileMap.remove(id);
			}finally{
				lock.releaseWriteLock();
			}

		}

		// if the object was updated or inserted we need to retrieve it from the database
		if (operation.equals(OperationType.UPDATE) || operation.equals(OperationType.INSERT)){
			try {
				newObject = (ClusterProfile) dataSource.executeQuery(getclusterProfileByID,new Object[]{id},  getClusterProfileMapperByID());

				lock.acquireWriteLock();
				try {
					if (newObject != null) {
						clusterProfileMap.put(id, newObject);
					}
				} finally {
					lock.releaseWriteLock();
				}
			} catch (DMException e) {
				LOG.error("Error while updating Cache for table zr_cluster_profile "+e.getMessage());
			}
		}

		// notify the listeners of the change
		if (oldObject != null || newObject != null){
			this.updateListeners(oldObject, newObject);
		}

	}

	/**
	 * Only UPDATE events are handled. INSERT and DELETE on zr_cluster_profile_attribute change
	 * neither cache and notify nobody.
	 */
	protected void updateZRClusterAttributeByAttrId(Long id, OperationType operation) {
		ClusterAttribute oldObject = null;
		ArrayList <ClusterAttribute> newObjects = null;

		// on update, reload every cluster mapping of this attribute from the database
		if (operation.equals(OperationType.UPDATE)) {
			try {

				// One row per cluster that maps this attribute. If no cluster maps it, the list is
				// empty and the loop does nothing.
				newObjects = (ArrayList<ClusterAttribute>)dataSource.executeQuery(clusterAttributeByAttrID, new Object[]{id},getClusterAttributeMapperByAttrID());

				if (newObjects != null) {
					for (ClusterAttribute obj: newObjects) {
						// The previous entry is looked up by cluster id and attribute name,
						// without the lock, before being replaced.
						if ((clusterIdToAttributeMap.get(obj.getClusterID()) != null) ) {
							oldObject = (clusterIdToAttributeMap.get(obj.getClusterID())).get(obj.getAttributeName());
						}

						try {
							lock.acquireWriteLock();
							clusterAttributeMap.put(obj.getId(),obj);
							// Expects an inner map to exist for this cluster. Any exception in the
							// loop is caught below, and entries already written for earlier
							// clusters stay in place.
							clusterIdToAttributeMap.get(obj.getClusterID()).put(obj.getAttributeName(), obj);
						} finally {
							lock.releaseWriteLock();
						}
						// notify the listeners of the change
						this.updateListeners(oldObject, obj);
					}
				}


			} catch (Exception e) {
				// Any exception, whether from the query or from the cache writes, is logged and
				// followed by reinit, and the method then returns.
				LOG.error("Error while updating cache for change in table zr_cluster_profile_attribute For id=" + id + "Exception:"+ e.getMessage());
				// issue a reinit because that would try to force a recovery
				reinit();
				return;
			}

		}

	}

	/**
	 * Keeps both attribute caches in step for one mapping row. Deletes update the caches silently;
	 * inserts and updates also notify listeners.
	 */
	protected void updateZRClusterAttribute(Long id, OperationType operation) {
		ClusterAttribute oldObject = null;
		ClusterAttribute newObject = null;
		Long oldClusterId = null;

		// Check to see if we need to remove the object from the cache
				if (operation.equals(OperationType.DELETE)) {
					try {
						// The deleted row can no longer be read from the database, so its cluster
						// and name come from the cached entry. An id missing from the cache makes
						// the next call throw, which the catch below handles.
						oldObject = clusterAttributeMap.get(id);
						oldClusterId = oldObject.getClusterID();
						try {
							lock.acquireWriteLock();
							clusterAttributeMap.remove(id);
							// Removes the entry by attribute name from that cluster's inner map,
							// keeping it consistent with the removal from clusterAttributeMap.
							clusterIdToAttributeMap.get(oldClusterId).remove(oldObject.getAttributeName());
							// remove the cluster from the cluster attribute map
							// once it has no attributes left
							if (clusterIdToAttributeMap.get(oldClusterId).isEmpty()) {
								// An empty inner map is dropped, so the getters treat the cluster
								// as having no attributes and return null.
								clusterIdToAttributeMap.remove(oldClusterId);
							}
						} finally {
							lock.releaseWriteLock();
						}
					} catch (Exception e) {
						// A failed delete logs, calls reinit and returns. Deletes never reach the
						// listener call further down in either case.
						LOG.error("Error while updating cache for change in table zr_map_cattribute_cluster For id="
								+ id + " Exception:" + e.getMessage());
						// issue a reinit because that would try to force a
						// recovery
						reinit();
						return;
					}

				}

		// if the object was updated or inserted we need to retrieve it from
		// the database
		if (operation.equals(OperationType.UPDATE) || operation.equals(OperationType.INSERT)) {
			try {

				// Reads the mapping row joined with its profile attribute. The mapper returns null
				// if the row is gone, and nothing is changed in that case.
				newObject = (ClusterAttribute)dataSource.executeQuery(clusterAttributeByAttrMapID, new Object[]{id} ,getClusterAttributeMapperByMapID());

				if (newObject != null) {
					if ((clusterIdToAttributeMap.get(newObject.getClusterID()) != null)) {
						// The old value is found by the new row's cluster and name. If a mapping
						// row moves to another cluster, the entry under its former cluster is not
						// removed here.
						oldObject = (clusterIdToAttributeMap.get(newObject.getClusterID())).get(newObject.getAttributeName());
					}
					try {
						lock.acquireWriteLock();
						// The event key is the mapping id, so it matches the id that the bulk
						// mapper stored.
						clusterAttributeMap.put(id, newObject);
						/**
						 * Create a new ConcurrentHashMap if the cluster does
						 * not exist yet, then add the attribute to it
						 */
						if (clusterIdToAttributeMap.get(newObject.getClusterID()) == null) {
							// A cluster's first attribute gets a new inner map here, mirroring the
							// bulk mapper.
							clusterIdToAttributeMap.put(newObject.getClusterID(),
									new ConcurrentHashMap<String, ClusterAttribute>());
						}
						clusterIdToAttributeMap.get(newObject.getClusterID()).put(newObject.getAttributeName(),
								newObject);

					} finally {
						lock.releaseWriteLock();
					} 
				}

			} catch (Exception e) {
				LOG.error("Error while updating cache for change in table zr_map_cattribute_cluster For id=" + id
						+ "Exception:" + e.getMessage());
				// A failure returns before notifying, so listeners hear nothing about this change.
				reinit();
				return;
			}

			// notify the listeners of the change
			if (oldObject != null || newObject != null) {
				// Listeners receive (null, new) for a first insert and (previous, new) when the
				// cluster already had an attribute with this name.
				this.updateListeners(oldObject, newObject);
			}

		}

	}

	/**
	 * Looked up from the DMFactory singleton on every call rather than cached in a field.
	 */
	protected AusInstanceDAO getAusInstaceDAO() {
		return DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
	}
	/**
	 * Reads the encrypted flag that the mappers copied from the row's encrypted column.
	 */
	protected Boolean isEncryptedAttribute(ClusterAttribute clusterAttr) {
				return clusterAttr.getEncrypted();
			}


	public void removeListener(DMListener listener) {
		ClusterAttributeDAO.listeners.remove(listener);
	}

	public void registerListener(DMListener listener) {
		ClusterAttributeDAO.listeners.add(listener);
	}

	@Override
	protected void updateListeners(Object oldObject, Object newObject) {
		// The copy-on-write iterator walks a snapshot, so removeListener inside the loop does not
		// disturb it.
		for (DMListener listener : listeners) {
			try {
				// Each listener runs in its own try, so one listener failing does not stop the
				// rest from being called.
				listener.objectChanged(oldObject, newObject);
			} catch (Exception e) {
				LOG.error("Exception on invoking objectChanged on " + listener + " from " + this.getClass().getName());
				LOG.error("Exception is: ", e);
			} catch (NoClassDefFoundError e){
				LOG.error("updateListeners NoClassDefFoundError on invoking objectChanged on " + listener + " from " + this.getClass().getName());
				LOG.error("updateListeners Error is: ", e);
				LOG.error("updateListeners Unregistering the listener " + listener + " from " + this.getClass().getName());
				removeListener(listener);
			}
		}
	}

	/*
	 * Get the value of a cluster attribute for this cluster.
	 */
	@SMConsole(description="Get The Attribute Value For This Cluster")
	public String getClusterAttribute (String attributeName) throws NoAttributeFoundException {
		// Every per-cluster getter starts by resolving the local cluster id. A null id, or a
		// cluster with no cached attributes, returns null rather than throwing.
		Long clusterId = getAusInstaceDAO().getMyClusterId();
		if (clusterId == null || clusterIdToAttributeMap.get(clusterId) == null) {
			return null;
		}
		try {
			// The read lock keeps init and the update paths from writing between the lookup and
			// the checks below.
			lock.acquireReadLock();
			ClusterAttribute clustAttr = clusterIdToAttributeMap.get(clusterId).get(attributeName);
		if (clustAttr == null) {
				throw new NoAttributeFoundException("No Cluster Attribute "+attributeName+" returned for clusterId:"+clusterId);
			}
		// Encrypted attributes are refused here, so their stored ciphertext is never returned as
		// plain text.
		if (this.isEncryptedAttribute(clustAttr)) {
			throw new UnsupportedOperationException(this.getClass()+":Attribute name:"+attributeName+ " is Encrypted. Please call different method for retrieving encrypted attributes");
		}
		// Returns the cluster override value, not the default or profile value. It may be null if
		// the column is null.
		return clustAttr.getOverrideValue();
		} finally {
			lock.releaseReadLock();
		}

	}
	/*
	 * Get the decrypted value of an encrypted cluster attribute for this cluster.
	 */

	public String getClusterEncryptedAttribute (String attributeName) throws NoAttributeFoundException {
		// The counterpart of getClusterAttribute for encrypted attributes: it returns the
		// decrypted override value.
		Long clusterId = null;
		String attrValue = null;
		clusterId = getAusInstaceDAO().getMyClusterId();
		if (clusterId == null || clusterIdToAttributeMap.get(clusterId) == null) {
			return null;
		}

		try{
		lock.acquireReadLock();
		ClusterAttribute clustAttr = clusterIdToAttributeMap.get(clusterId).get(attributeName);
		// Both a missing attribute and a plain attribute raise NoAttributeFoundException, so
		// callers must know which getter fits each attribute.
		if (clustAttr == null ||  !this.isEncryptedAttribute(clustAttr)) {
			throw new NoAttributeFoundException("No Cluster Attribute "+attributeName+" returned for clusterId:"+clusterId);
		}
		// With no stored override there is nothing to decrypt, so the method returns null.
		if (clustAttr.getOverrideValue() == null) {
			return null;
		}
		try {
				// The attribute name is passed to EncryptDecrypt.decrypt as its second argument,
				// after the stored value.
				attrValue = EncryptDecrypt.decrypt(clustAttr.getOverrideValue(), attributeName);
			} catch (Exception e) {
				LOG.error("Error while Decrypting attribute."+e.getMessage());
			}
			// If decryption threw, attrValue is still null, so a decryption failure looks the same
			// to callers as a missing value.
			return attrValue;

		}finally{
		lock.releaseReadLock();
		}
	}
	/*
	 * Get the default value of a cluster attribute for this cluster.
	 */
	@SMConsole(description="Get The Default Attribute Value For This Cluster")
	public String getClusterAttributeDefault (String attributeName) {
		// Unlike the getters above, this one takes no lock and returns null instead of throwing
		// when the attribute is missing.
		String attrValue = null;
		Long clusterId = getAusInstaceDAO().getMyClusterId();
		if (clusterId == null || clusterIdToAttributeMap.get(clusterId) == null) {
			return null;
		}
		if (clusterIdToAttributeMap.get(clusterId).get(attributeName) != null) {
			attrValue = (clusterIdToAttributeMap.get(clusterId).get(attributeName)).getDefaultValue();
		}
		return attrValue;
	}
	/*
	 * Get the list of cluster attributes for this cluster.
	 */
	@SMConsole(description="Get The List of Cluster Attributes For This Cluster")
	public ArrayList<String> getClusterAttributeList () {
		ArrayList<String> attributeList = new ArrayList<String>();
		Long clusterId = getAusInstaceDAO().getMyClusterId();
		if (clusterId == null || clusterIdToAttributeMap.get(clusterId) == null) {
			// Returns null rather than an empty list when the cluster id is unknown or the cluster
			// has no cached attributes.
			return null;
		}
		try{
			lock.acquireReadLock();
			// Copies the attribute names into a new list, so later cache changes do not alter the
			// returned list.
			attributeList.addAll((clusterIdToAttributeMap.get(clusterId)).keySet());
			return attributeList;
		}finally{
			lock.releaseReadLock();
		}

	}


	@SMConsole(description="Get The Name of the Cluster for current EDP instance")
	public final String getClusterName(){
		// This getter and the four cluster getters below read clusterMap without the lock. Each
		// returns null if the cluster id or the cached cluster is missing.
		String name = null;

		Long clusterId = getAusInstaceDAO().getMyClusterId();
		Cluster cluster = (clusterId != null) ? clusterMap.get(clusterId) : null;
		if (cluster != null) {
			name = cluster.getName();
		}

		return name;
	}

	@SMConsole(description="Get The Domain Name of the Cluster for current EDP instance")
	public final String getClusterDomainName(){
		String domainName = null;

		Long clusterId = getAusInstaceDAO().getMyClusterId();
		Cluster cluster = (clusterId != null) ? clusterMap.get(clusterId) : null;
		if (cluster != null) {
			domainName = cluster.getDomainName();
		}

		return domainName;

	}

	@SMConsole(description="Get The Host of the Cluster for current EDP instance")
	public final String getClusterHost(){
		String host = null;

		Long clusterId = getAusInstaceDAO().getMyClusterId();
		Cluster cluster = (clusterId != null) ? clusterMap.get(clusterId) : null;
		if (cluster != null) {
			host = cluster.getHost();
		}

		return host;
	}

	@SMConsole(description="Get The Description of the Cluster for current EDP instance")
	public final String getClusterDescription(){
		String desc = null;

		Long clusterId = getAusInstaceDAO().getMyClusterId();
		Cluster cluster = (clusterId != null) ? clusterMap.get(clusterId) : null;
		if (cluster != null) {
			desc = cluster.getDescription();
		}

		return desc;
	}

	@SMConsole(description="Get The Profile ID of the Cluster for current EDP instance")
	public final Long getClusterProfileID(){
		Long profileID = null;

		Long clusterId = getAusInstaceDAO().getMyClusterId();
		// Like the getters above, this one tolerates a cluster id with no cached cluster and
		// returns null.
		if(clusterId != null && clusterMap.get(clusterId)!= null){
			// The profile id comes from the cluster_profile_id column that the cluster mappers
			// read with getLong.
			profileID = clusterMap.get(clusterId).getClusterProfileID();
		}

		return profileID;
	}

	@SMConsole(description="Get The Profile Name of the Cluster for current EDP instance")
	public final String getClusterProfileName(){
		String name = null;

		// Resolves in two steps: cluster id to profile id through clusterMap, then profile id to
		// profile through clusterProfileMap. A gap at either step gives null.
		Long profileID = getClusterProfileID();
		ClusterProfile profile = (profileID != null) ? clusterProfileMap.get(profileID) : null;
		if(profile != null){
			name = profile.getName();
		}

		return name;
	}
	/**
	 * Collects every row instead of keeping the last one, because one profile attribute can be
	 * mapped to several clusters.
	 */
	public static class RSMgetClusterMapperByAttrID implements ResultSetMapper {

		@Override
		public final ArrayList<ClusterAttribute> mapResults(ResultSet results) throws SQLException, DMException {
			ArrayList<ClusterAttribute> clusterAttrList = new ArrayList<ClusterAttribute>();
			ClusterAttribute clusterAttribute = null;
			while (results.next()) {
				// The cast requires the driver to return a Long for the id column; any other type
				// throws ClassCastException.
				Long id = (Long) results.getObject("id");
				clusterAttribute = new ClusterAttribute(id, results.getString("name"),
						results.getBoolean("encrypted"), results.getString("default_value"),
						results.getString("cprofile_value"), results.getLong("cluster_id"),
						results.getString("cluster_override_value"));
				clusterAttrList.add(clusterAttribute);
			}
			return clusterAttrList;

		}
	};


	/**
	 * Builds the whole cluster map for init and returns null when the table is empty.
	 */
	public static class RSMgetClusterMapper implements ResultSetMapper {

		@Override
		public final Map<Long, Cluster> mapResults(ResultSet results) throws SQLException, DMException {
			Map<Long, Cluster> clusterMapTmp = new ConcurrentHashMap<Long, Cluster>();
			while(results.next()) {
				Long id = (Long)results.getObject("id");
				clusterMapTmp.put(id, new Cluster(id, results.getString("name"), results.getString("domain_name"),
						results.getString("managed_ip_addr"), results.getLong("cluster_profile_id"), results.getString("description"),
						results.getBoolean("cluster_db_enabled"), results.getBoolean("auto_switch_over"),
						results.getString("fqdn")));
			}
			//map not populated,return NULL to caller,(initialilze method will handle that)
			if(!clusterMapTmp.isEmpty())
				return clusterMapTmp;
			else
				return null;
		}
	};

	/**
	 * Single-row form of RSMgetClusterMapper. If several rows come back, the last one wins; with
	 * none it returns null.
	 */
	public static class RSMgetClusterMapperByID implements ResultSetMapper {

		@Override
		public final Cluster mapResults(ResultSet results) throws SQLException, DMException {
			Cluster cluster = null;
			while(results.next()) {
				Long id = (Long)results.getObject("id");
				cluster = new Cluster(id, results.getString("name"), results.getString("domain_name"),
						results.getString("managed_ip_addr"), results.getLong("cluster_profile_id"), results.getString("description"),
						results.getBoolean("cluster_db_enabled"), results.getBoolean("auto_switch_over"),
						results.getString("fqdn"));

			}
			//map not populated,return NULL to caller
			if(cluster!=null)
				return cluster;
			else
				return null;
		}
	};

	/**
	 * Builds the whole profile map for init and returns null when the table is empty.
	 */
	public static class RSMgetClusterProfileMapper implements ResultSetMapper {

		@Override
		public final Map<Long,ClusterProfile> mapResults(ResultSet results) throws SQLException, DMException {
			Map<Long,ClusterProfile> clusterProfileMapTmp = new ConcurrentHashMap<Long,ClusterProfile>();
			while(results.next()) {
				Long id = (Long) results.getObject("id");
				clusterProfileMapTmp.put(id, new ClusterProfile(id, results.getString("name")));
			}
			//map not populated,return NULL to caller, (initialilze method will handle that)
			if(!clusterProfileMapTmp.isEmpty())
				return clusterProfileMapTmp;
			else
				return null;
		}
	};


	/**
	 * Single-row form of the attribute mapper. Unlike the bulk mapper it does not touch
	 * clusterAttributeMapTmp and does not force the GridPublicMachineProvision values.
	 */
	public static class RSMgetClusterAttributeMapperByMapID implements ResultSetMapper {

		@Override
		public final ClusterAttribute mapResults(ResultSet results) throws SQLException, DMException {
			ClusterAttribute clusterAttribute = null;
			while(results.next()) {
				Long id = (Long)results.getObject("id");
				clusterAttribute = new ClusterAttribute(id,results.getString("name"), results.getBoolean("encrypted"), results.getString("default_value"),
						results.getString("cprofile_value"), results.getLong("cluster_id"), results.getString("cluster_override_value"));
			}
			if(clusterAttribute!=null)
				return clusterAttribute;
			else
				return null;
		}
	};
	/**
	 * getClusterIDByClusterName
	 *
	 * Given a cluster name, find the id for the cluster by comparing it to all clusters available
	 *
	 * @param  clusterName
	 * @return Long the id of the cluster
	 */
	@SMConsole(description = "Given a cluster name, find cluster ID which has this name.", parameterNames = "clusterName")
	public Long getClusterIDByClusterName(String clusterName) {
		// A null name is logged at fine level and answered with null; no exception is thrown.
		if (clusterName == null) {
			LOG.fine("getClusterIDByClusterName: clusterName is null");
			return null;
		}

		try {
			lock.acquireReadLock();
			// Names are compared case-sensitively. If two clusters share a name, the one found
			// first in the ConcurrentHashMap's unspecified iteration order is returned.
			for (Cluster cluster: clusterMap.values()) {
				// found the cluster configured by name?
				if (clusterName.equals(cluster.getName()))
					// return ID of the cluster
					return cluster.getId();
			}

			if (LOG.isFineEnabled())
				LOG.fine("getClusterIDByClusterName: Cluster ID not found for cluster:" + clusterName);

			return null;
		} finally {
			lock.releaseReadLock();
		}
	}

    /**
     * getClusterHostByName
     *
     * Given a cluster name, find the cluster host(IP) for the cluster by comparing it to all clusters available
     *
     * @param  clusterName
     * @return The host IP of the cluster
     */
    @SMConsole(description = "Given a cluster name, find Cluster IP which has this name.", parameterNames = "clusterName")
    public String getClusterHostByName(String clusterName) throws ClusterNotFoundException {
        // The blank check is delegated to ArgAssert, so this method adds no separate handling for
        // a null name.
        ArgAssert.assertNotBlank(clusterName);

        try {
            lock.acquireReadLock();
            for (Cluster cluster: clusterMap.values()) {
                // found the cluster configured by name?
                if (clusterName.equals(cluster.getName()))
                    // return host IP of the cluster
                    return cluster.getHost();
            }
            if (LOG.isFineEnabled())
                LOG.finest("getClusterHostByName: Cluster not found for cluster name:" + clusterName);
        } finally {
            lock.releaseReadLock();
        }
        // Reached only when no cached cluster has this name. The lock has already been released by
        // the finally block.
        throw new ClusterNotFoundException("getClusterHostByName: No cluster found with name " + clusterName);
    }

	/**
	 * getClusterFqdnByClusterName
	 * 
	 * Given a cluster name, find the cluster's FQDN for 
	 * the cluster by comparing it to all clusters available
	 * 
	 * @param  clusterName 
	 * @return The cluster's FQDN
	 */
	@SMConsole(description = "Given a cluster name, find Cluster FQDN which has this name.", parameterNames = "clusterName")
	public String getClusterFqdnByClusterName(String clusterName) throws ClusterNotFoundException {
		// Follows the same search as getClusterHostByName but returns the fqdn column value.
		ArgAssert.assertNotBlank(clusterName);

		try {
			lock.acquireReadLock();
			for (Cluster cluster : clusterMap.values()) {
				// found the cluster configured by name?
				if (clusterName.equals(cluster.getName()))
					// return the cluster FQDN
					return cluster.getFqdn();
			}
			if (LOG.isFineEnabled())
				LOG.finest("getClusterFqdnByClusterName: Cluster not found for cluster name:" + clusterName);
		} finally {
			lock.releaseReadLock();
		}
		// A missing name is reported by exception, whereas getClusterIDByClusterName returns null
		// for the same case.
		throw new ClusterNotFoundException(
				"getClusterFqdnByClusterName: No cluster found with name " + clusterName);
	}
}
