package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DMUtilities;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.InstanceDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.Instance;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusInstance;
import com.jaltatia.zephyr.platform.dm.PlatformServiceDM;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The AusInstanceDAO class obtains AusInstance data from the database
 * and keeps it in memory.  This data will be refreshed on table
 * change notifications.
 *
 * @see Instance
 */
public class AusInstanceDAO extends InstanceDAO {

    /**
     * This class logs through LOG, while several methods below log through the inherited log; both
     * are used.
     */
    protected static final Logger LOG = AsmLogger.getLogger(AusInstanceDAO.class);

    protected static final String ZR_INSTANCE_TABLE = "zr_fsinstance";

    // Instance column names
    protected static final String ID = "id";
    protected static final String ASSET_ID = "asset_id";
    protected static final String SIPENTITY_ID = "sipentity_id";
    protected static final String MGMT_HOST_NAME = "managementaccesspointhostname";
    protected static final String DESCRIPTION = "description";
    protected static final String IS_MONITORING = "is_monitoring";
    protected static final String MONITOR_PRO_SECS = "monitor_proactive_secs";
    protected static final String MONITOR_REA_SECS = "monitor_reactive_secs";
    protected static final String MONITOR_RETRIES = "monitor_retries";
    // Instance cluster_id
    protected static final String CLUSTER_ID = "cluster_id";    
    // Column name which specifies the admined status of the AusInstance.
    protected static final String ADMINED_TO_DENY_NEW_SERVICE = "admined_to_deny_new_service";
     // Lookup service order, load balancer order and UCID node ID.
    protected static final String LU_ORDER = "lu_order";
    protected static final String LB_ORDER = "lb_order";
    protected static final String UCID_NODE = "ucid_node";    
    protected static final String HADB_ROLE = "hadb_role";
    protected static final String MGMT_HOST_NAME_IPV6 = "managementaccesspointhostname_ipv6";

    /**
     * The column order here does not matter to the mapper, which reads every column by name.
     */
    protected static final String GET_INSTANCES =
            "SELECT " +
                    ID + ", " +
                    DESCRIPTION + ", " +
                    MGMT_HOST_NAME + ", " +
                    IS_MONITORING + ", " +
                    MONITOR_PRO_SECS + ", " +
                    MONITOR_REA_SECS + ", " +
                    MONITOR_RETRIES + ", " +
                    ASSET_ID + ", " +
                    SIPENTITY_ID + ", " +
                    CLUSTER_ID + ", " +
                    ADMINED_TO_DENY_NEW_SERVICE + " ," +
                    LU_ORDER + ", " +
                    LB_ORDER + ", " +
                    UCID_NODE + ", " +
                    HADB_ROLE + ", " +
                    MGMT_HOST_NAME_IPV6 +" " +                 
                    "FROM " +
                    ZR_INSTANCE_TABLE;

    /**
     * GET_INSTANCE and GET_AUS_INSTANCE_BY_ID are the same query, each taking the instance id as
     * its only positional parameter.
     */
    protected static final String GET_INSTANCE =
        GET_INSTANCES + " WHERE " + ID + " = ?";
    protected static final String GET_AUS_INSTANCE_BY_ID =
        GET_INSTANCES + " WHERE " + ID + " = ?";

    // Cached AusInstance info
    private Map<Long, Instance> ausInstanceMap;
    /**
     * Outer key is cluster_id and inner key is management host name, so each cluster holds at most
     * one instance per host name.
     */
    private Map<Long, Map<String, AusInstance>> clusterIDToAusInstanceMap;
    /**
     * Set only by getMyClusterId and reset to null when no cluster lists this node's management
     * IP.
     */
    private Long cachedClusterId = null;

    /**
     * Turns the query rows into an id-to-AusInstance map that this DAO serves as its instance
     * cache.
     */
    protected static class GetResultSetMapper implements ResultSetMapper {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {

            // Rows are keyed by id, so if two rows share an id the later one replaces the earlier.
            Map<Long, AusInstance> map = new ConcurrentHashMap<Long, AusInstance>();

            while (rs.next()) {
                // By JDBC rules a SQL NULL numeric column reads as 0 and a NULL boolean as false,
                // so a missing cluster_id becomes cluster 0.
                map.put(rs.getLong(ID), new AusInstance(
                        rs.getLong(ID),
                        rs.getLong(SIPENTITY_ID),
                        rs.getLong(ASSET_ID),
                        rs.getString(MGMT_HOST_NAME),
                        rs.getString(DESCRIPTION),
                        rs.getBoolean(IS_MONITORING),
                        rs.getInt(MONITOR_PRO_SECS),
                        rs.getInt(MONITOR_REA_SECS),
                        rs.getInt(MONITOR_RETRIES),
                        rs.getLong(CLUSTER_ID),
                        rs.getBoolean(ADMINED_TO_DENY_NEW_SERVICE),
                        rs.getInt(LU_ORDER),
                        rs.getInt(LB_ORDER),
                        rs.getShort(UCID_NODE),
                        rs.getString(HADB_ROLE),
                        rs.getString(MGMT_HOST_NAME_IPV6)));
            }
            return map;
        }
    }

    protected static final ResultSetMapper instanceMapper = new GetResultSetMapper();

    /**
     * Obtain the cluster-ID-to-AusInstances cache, keyed per cluster by management host name.
     *
     * @return  cluster-ID-to-AusInstances cache
     */
    public Map<Long, Map<String, AusInstance>> getClusterIDToAusInstanceMap() {
        return clusterIDToAusInstanceMap;
    }

    /**
     * Obtain the ID-to-AusInstance cache for all clusters.
     *
     * @return  ID-to-AusInstance cache
     */
    public Map<Long, Instance> getAusInstanceMap() {
        return ausInstanceMap;
    }

    /**
     * Obtain the cached Cluster ID.
     *
     * @return  Cluster ID cache
     */
    public Long getCachedClusterId() {
        return cachedClusterId;
    }


    /**
     * Get the SQL for storing all the Instances in this DAO.
     *
     * @see InstanceDAO#getInstancesQuery()
     */
    protected String getInstancesQuery() {
        return GET_INSTANCES;
    }

    /**
     * Get the SQL for storing a single Instance in this DAO.
     *
     * @see InstanceDAO#getInstanceQuery()
     */
    protected String getInstanceQuery() {
        return GET_INSTANCE;
    }

    /**
     * Get the ResultSetMapper for this DAO from the static property.
     *
     * @see DataAccessObject#getMapper()
     */
    protected ResultSetMapper getMapper() {
        return instanceMapper;
    }

    /**
     * Resolve the local identity only when running on an AUS instance.
     *
     * @see InstanceDAO#tryResolveIdentity()
     */
    protected boolean tryResolveIdentity() {
        // The local instance identity is resolved only when DMUtilities reports this node as an
        // AUS instance.
        return DMUtilities.isAusInstance();
    }

    /**
     * Initialize the instance cache.
     *
     * @see InstanceDAO#init()
     */
    @Override
    public void init() {
        // Both caches are created before super.init() so they are non-null from the start of
        // initialization.
        clusterIDToAusInstanceMap = new ConcurrentHashMap<Long, Map<String, AusInstance>>();

        ausInstanceMap = new ConcurrentHashMap<Long, Instance>();

        super.init();
        
        // Cache all AusInstances, not only those of this cluster
        lock.acquireWriteLock();
        try {
        	// ausInstanceMap must be filled before the cluster map is built, because
        	// loadClusterIDToAusInstanceMap reads only from it.
        	ausInstanceMap.putAll(getAllInstances());
        } finally {
        	lock.releaseWriteLock();
        }

        // The cluster map is built into a fresh map without holding the write lock, and then the
        // reference is swapped in under the write lock. Readers therefore see either the old map
        // or the complete new one.
        Map<Long, Map<String, AusInstance>> tmpClusterIDToAusInstanceMap = loadClusterIDToAusInstanceMap();

        lock.acquireWriteLock();
        try {
            clusterIDToAusInstanceMap = tmpClusterIDToAusInstanceMap;
        } finally {
            lock.releaseWriteLock();
        }
    }

    /**
     * Static, so every AusInstanceDAO in the class loader shares one listener list. The
     * copy-on-write list allows a listener to be removed while updateListeners iterates.
     */
    private static final List<DMListener> LISTENERS = new CopyOnWriteArrayList<DMListener>();

    /**
     * Register a listener for AusInstance changes.
     *
     * @param listener listener
     */
    public void registerListener(DMListener listener) {
        // Duplicates are detected with equals, so an equal listener is never added twice.
        if (!LISTENERS.contains(listener)) {
            LISTENERS.add(listener);
        } else {
            if (listener instanceof DataMgr) {
                for (DMListener l : LISTENERS) {
                    if (l.equals(listener)) {
                        if (l != listener) {
                            log.finer("registerListener: We are replacing this listener with a new version: "
                                    + listener.getClass().getSimpleName() + " for " + this.getClass().getSimpleName());
                            LISTENERS.remove(l);
                            LISTENERS.add(listener);
                        }
                    }
                }
            }
        }
    }

    /**
     * Remove the provided listener.
     *
     * @param listener listener to be removed if present
     */
    public void removeListener(DMListener listener) {
        LISTENERS.remove(listener);
    }

    /**
     * Notify all registered listeners of changes to the provided
     * objects.
     *
     * @param oldObj object for which changes were made
     * @param newObj object for which changes were made
     */
    protected final void updateListeners(Object oldObj, Object newObj) {
        // Every listener is called even if one throws. Exceptions are only logged, but a
        // NoClassDefFoundError also unregisters that listener so it is not called again.
        for (DMListener listener : LISTENERS) {
            try {
                listener.objectChanged(oldObj, newObj);
            } catch (Exception e) {
                log.error("Exception on invoking objectChanged on " + listener + " from " + this.getClass().getName());
                log.error("Exception is: ", e);
            } catch (NoClassDefFoundError e) {
                LOG.error("updateListeners NoClassDefFoundError on invoking objectChanged on " + listener + " from " + this.getClass().getName());
                LOG.error("updateListeners Error is: ", e);

                // Unregister the broken listener
                LOG.error("updateListeners Unregistering the listener " + listener + " from " + this.getClass().getName());
                removeListener(listener);
            }
        }
    }

    /**
     * Groups the cached instances by cluster_id and then by management host name. If two instances
     * share both, the later one in iteration order is kept. An empty instance cache yields an
     * empty map, never null.
     */
    protected Map<Long, Map<String, AusInstance>> loadClusterIDToAusInstanceMap() {

        Map<Long, Map<String, AusInstance>> tmpClusterIDToAusInstanceMap =
                new ConcurrentHashMap<Long, Map<String, AusInstance>>();

        AusInstance ausInst = null;
        Long clusterId = null;

        lock.acquireReadLock();
        try {

            if (ausInstanceMap.isEmpty()) {
                return tmpClusterIDToAusInstanceMap;
            }

            for (Map.Entry<Long,Instance> instance : ausInstanceMap.entrySet()) {
                ausInst = (AusInstance) instance.getValue();
                clusterId = ausInst.getCluster_id();

                // The per-cluster map is created the first time an instance of that cluster is
                // seen.
                if (tmpClusterIDToAusInstanceMap.get(clusterId) == null) {
                    tmpClusterIDToAusInstanceMap.put(clusterId, new ConcurrentHashMap<String, AusInstance>());
                }
                tmpClusterIDToAusInstanceMap.get(clusterId).put(ausInst.getManagementAccessPointHostName(), ausInst);
            }
        } finally {
            lock.releaseReadLock();
        }

        return tmpClusterIDToAusInstanceMap;
    }

    /**
     * Update the cache with any changes made to the table in the DAEvent.
     *
     * @see DataAccessObject#updateDAO(DAOTableEvent)
     */
    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        String tableName = tableEvent.getTableName();
        DAOReplicationEvent.OperationType operation = tableEvent.getOperation();

        // Let the parent class do its work
        super.updateDAO(tableEvent);

        if (tableName.equals(ZR_INSTANCE_TABLE) && operation != null) {

            if (operation.equals(DAOReplicationEvent.OperationType.INSERT)) {
                insertClusterIDToAusInstanceMap(tableEvent.getKey());
            } else if (operation.equals(DAOReplicationEvent.OperationType.UPDATE)) {
                // An UPDATE replaces the cached entry and drops the previous cluster entry. That way
                // a changed cluster_id or host name does not leave the old entry behind.
                // Of the three branches, only the UPDATE path notifies listeners.
                updateClusterIDToAusInstanceMap(tableEvent.getKey());
            } else {
                // Any operation other than INSERT or UPDATE is treated as a removal.
                deleteFromClusterIDToAusInstanceMap(tableEvent.getKey());
            }
        }
    }

    public List<String> getDependentTables() {
        List<String> list = new ArrayList<String>();
        list.add(ZR_INSTANCE_TABLE);
        return list;
    }

    /**
     * If the id is absent from getAllInstances, nothing is changed. On any exception the whole DAO
     * is reinitialised so the two caches agree again.
     */
    protected void insertClusterIDToAusInstanceMap(Long id) {
        
        try {
        	AusInstance newInstance =(AusInstance) getAllInstances().get(id);
        	
        	if(newInstance!=null){
	            try {
	            	lock.acquireWriteLock();
	            	ausInstanceMap.put(id, newInstance);
	                if (clusterIDToAusInstanceMap.get(newInstance.getCluster_id()) == null) {
	                    clusterIDToAusInstanceMap.put(newInstance.getCluster_id(), new ConcurrentHashMap<String, AusInstance>());
	                }
	                clusterIDToAusInstanceMap.get(newInstance.getCluster_id()).put(newInstance.getManagementAccessPointHostName(), newInstance);
	            } finally {
	            	lock.releaseWriteLock();
	            }                
        	}
        } catch(Exception exception){
        	LOG.error("Error while updating cache for change in table "+ZR_INSTANCE_TABLE+" For id=" + id +"Exception:"+exception.getMessage());
        	reinit(); //reinit , as cache would be inconsistent.
        }
    }

    /**
     * The previous cached instance, possibly null, is captured under the write lock so that
     * listeners receive the old and new values together.
     */
    protected void updateClusterIDToAusInstanceMap(Long id) {

        try {
        	AusInstance oldInstance=null;
        	AusInstance newInstance =(AusInstance) getAllInstances().get(id);
        	
        	if(newInstance!=null){
        		Long clusterId=newInstance.getCluster_id();
	            
	            try {
	            	lock.acquireWriteLock();
	            	oldInstance=(AusInstance) ausInstanceMap.get(id);
	            	Long oldClusterId = (oldInstance == null) ? null : oldInstance.getCluster_id();
	            	if (oldClusterId != null && clusterIDToAusInstanceMap.get(oldClusterId) != null) {
	            		clusterIDToAusInstanceMap.get(oldClusterId).remove(oldInstance.getManagementAccessPointHostName());
	            	}
	            	ausInstanceMap.put(id,newInstance);
	                if (clusterIDToAusInstanceMap.get(clusterId) == null) {
	                    clusterIDToAusInstanceMap.put(clusterId, new ConcurrentHashMap<String, AusInstance>());
	                }
	                clusterIDToAusInstanceMap.get(clusterId).put(newInstance.getManagementAccessPointHostName(), newInstance);
	            } finally {
	            	lock.releaseWriteLock();
	            }
	
	            // Listeners are called after the write lock is released.
	            updateListeners(oldInstance, newInstance);
        	} else {
        		deleteFromClusterIDToAusInstanceMap(id);
        	}
        }
        catch(Exception exception){
        	LOG.error("Error while updating cache for change in table "+ZR_INSTANCE_TABLE+" For id=" + id +"Exception:"+exception.getMessage());
        	reinit(); //reinit , as cache would be inconsistent.
        }
    }

    /**
     * Removes the id from both caches under one write lock. Any exception triggers reinit so both
     * caches are rebuilt from scratch.
     */
    protected void deleteFromClusterIDToAusInstanceMap(Long id) {

        AusInstance oldInstance = null;
        String hostName = null;
        Long clusterId = null;
        
        try {
            try {
                lock.acquireWriteLock();
                oldInstance = (AusInstance) ausInstanceMap.get(id);
                if (oldInstance == null) {
                    return;
                }
                ausInstanceMap.remove(id);
                
                clusterId =oldInstance.getCluster_id();
                hostName=oldInstance.getManagementAccessPointHostName();
                
                if (clusterId != null) {
                    clusterIDToAusInstanceMap.get(clusterId).remove(hostName);
                    // A cluster whose last instance is removed is dropped, so the cluster map
                    // never holds an empty inner map after a delete.
                    if (clusterIDToAusInstanceMap.get(clusterId).isEmpty()) {
                        clusterIDToAusInstanceMap.remove(clusterId);
                    }
                }
            } finally {
                lock.releaseWriteLock();
            }
        }
        catch(Exception exception){
        	LOG.error("Error while updating cache for change in table "+ZR_INSTANCE_TABLE+" For id=" + id +"Exception:"+exception.getMessage());
        	reinit(); //reinit , as cache would be inconsistent.
        }
    }

    protected DMFactory getDMFactory() {
        return DMFactory.getInstance();
    }

    /**
     * Get the AusInstance object for this EDP instance.
     *
     * @return AusInstance object (or null if this ASM is not an AUS)
     */
    @SMConsole(description="Get the AusInstance object for this EDP instance.")
    public AusInstance getMyAusInstance() {
        return (AusInstance) getMyInstance();
    }

    /**
     * Get the AusInstance object for the given ID.
     *
     * @param ausInstanceId ausInstanceId
     *
     * @return AusInstance object
     */
    @SMConsole(parameterNames={"ausInstanceId"}, description="Get the AusInstance object for the given ID.")
    public AusInstance getAusInstance(Long ausInstanceId) {
        return (AusInstance) getInstance(ausInstanceId);
    }

    /**
     * Get all the provisioned Session Manager instances.
     *
     * @return Map of all provisioned Session Manager Instances
     */
    @SMConsole(description="Get all provisioned Session Manager instances.")
    public Map<Long,Instance> getAllAusInstances() {
        return getAllInstances();
    }

    /**
     * Get all the provisioned Session Manager entities.
     *
     */
    @SMConsole(description="Get all provisioned Session Manager entities.")
    public Map<Long,Instance> getAllAsmEntities() {
        return   getAllInstanceEntities();
    }
    
    /**
     * Get the management host names of the AusInstances in the local cluster.
     *
     * @return List of management host names for the local cluster id
     */
    @SMConsole(description="Get all AusInstances for this cluster.")
    public List<String> getAusInstances() {

        ArrayList<String> instances = new ArrayList<String>();

        Long clusterId = getMyClusterId();
        // A cluster id of 0 is treated like null, which matches how a NULL cluster_id column is
        // read. In both cases an empty list is returned.
        if (clusterId == null || clusterId.equals(0L)) {
            LOG.warn("getAusInstances got a null cluster ID for server; may not belong to a cluster yet. Check SMGR provisioning.");
            return instances;
        }

        try {
            lock.acquireReadLock();
            Map<String, AusInstance> ausInstances = clusterIDToAusInstanceMap.get(clusterId);
            // Any exception here is logged, and the list gathered so far is returned.
            instances.addAll(ausInstances.keySet());
        } catch (Exception e) {
            LOG.error("getAusInstances Unable to obtain AusInstance data.   Exception: ", e);
        } finally {
            lock.releaseReadLock();
        }

        return instances;
    }

    /**
     * Fetch the AusInstances that belong to the given cluster.
     *
     * @param clusterId clusterId
     * 
     * @return List<String> of Management host Name of Aus instances 
     */
    @SMConsole(description = "Get all AusInstances for the cluster with given cluster Id.")
    public List<String> getAusInstances(Long clusterId) {

    	ArrayList<String> instances = new ArrayList<String>();
        
        // Null or 0 returns an empty list without touching the cache, and so does an unknown
        // cluster.
        if (clusterId == null || clusterId.equals(0L)) {
            return instances;
        }
        
    	try {
    		lock.acquireReadLock();
    		Map<String, AusInstance> ausInstances = clusterIDToAusInstanceMap.get(clusterId);
    		if(ausInstances!=null){
    			instances.addAll(ausInstances.keySet());
    		}
    	} catch (Exception e) {
            LOG.error("getAusInstances Unable to obtain AusInstance data.   Exception: ", e);
    	} finally {
    		lock.releaseReadLock();
    	}

        return instances;
    }

    /**
     * Get the Parent Cluster ID for this AUS.
     *
     * @return the parent Cluster ID for this AUS
     *         (or null if this AUS does not have a parent).
     */
    @SMConsole(description="Returns the clusterId of this EDP instance")
    public Long getMyClusterId() {

        Long tmpClusterId = null;
        DMFactory dmFactory = getDMFactory();
        PlatformServiceDM dm = dmFactory.getDataMgr(PlatformServiceDM.class);

        // The instance IP is matched against the management host names that key the inner cluster
        // maps.
        String myInstaceIP = dm.getMyInstanceIP();

        if (myInstaceIP == null) {
            LOG.warn("getMyClusterId management IP is null, cannot retrieve the cluster ID; check Replication status");
            return null;
        }

        // For efficiency reasons, we will only do the following checks when we have to
        // update the cached cluster ID value
        lock.acquireReadLock();
        try {
            // Fast path: the cached id is reused only while that cluster still lists this node's
            // IP. Otherwise the whole cluster map is scanned.
            if (cachedClusterId != null && clusterIDToAusInstanceMap.get(cachedClusterId) != null && clusterIDToAusInstanceMap.get(cachedClusterId).keySet().contains(myInstaceIP)) {
                return cachedClusterId;
            }

            for (Map.Entry<Long,Map<String, AusInstance>> instance : clusterIDToAusInstanceMap.entrySet()) {
                // The first cluster containing this IP wins. If none does, tmpClusterId stays null
                // and the cached value is cleared below.
                if (instance.getValue().keySet().contains(myInstaceIP)) {
                    tmpClusterId = instance.getKey();
                    break;
                }
            }
        } finally {
            lock.releaseReadLock();
        }

        // The read lock is released before the write lock is taken, so another thread may store
        // its own result in between.
        lock.acquireWriteLock();
        try {
            cachedClusterId = tmpClusterId;
        } finally {
            lock.releaseWriteLock();
        }

        return cachedClusterId;
    }

    /**
     * Returns the value of ADMINED_TO_DENY_NEW_SERVICE property in DB for current Ausinstance in sql table zr_fsinstance.
     */
    @SMConsole(description="Returns the admined_to_deny_new_service flag of current EDP instance")
    final public boolean getAdminedToDenyNewServiceFlag() {
    	// Relies on getMyAusInstance, which returns null when this node is not an AUS instance.
    	return getMyAusInstance().getAdmined_to_deny_new_service();
    }
    
     /**
     * Returns the Netwrk node id assigned to current Ausinstance for UCID generation.
     */
    @SMConsole(description="Returns the UCID Network Node ID of current EDP instance")    
    final public short getMyNetworkNodeId() {
    	return getMyAusInstance().getUcid_node();
    }
    
    /**
     * Lookup service Order: Primary[1] Secondary[2] Backup[3] 
     */    
    @SMConsole(description = "Returns an AusInstance list with LUS. First entry being Primary and then secondary.")
    public ArrayList<AusInstance> getLookUpService() {
    	Long clusterId = getMyClusterId();
    	if (clusterId == null) {
    		return new ArrayList<AusInstance>();
    	}
    	return getLookUpService(clusterId);    
    }
    
    /**
     * Lookup service Order: Primary[1] Secondary[2] Backup[3] 
     */    
    @SMConsole(description = "Returns an AusInstance list with LUS, For a given cluster Id. First entry being Primary and then secondary.")
    public ArrayList<AusInstance> getLookUpService(Long clusterId) {
    	ArrayList<AusInstance> instanceList = new ArrayList<AusInstance>();
    	 
    	try {
    		lock.acquireReadLock();
    		Map<String, AusInstance> ausInstances = clusterIDToAusInstanceMap.get(clusterId);
    		if (ausInstances == null || ausInstances.size() == 0) {
    			return instanceList; // no instances cached for this cluster
    		}

    		for (Map.Entry<String,AusInstance> instance : ausInstances.entrySet()) {
    			AusInstance ausInst = instance.getValue();
    			// At most three entries are collected. Instances whose lu_order is not 1, 2 or 3
    			// are ignored, and an order-1 instance is always moved to the front.
    			if (instanceList.size() < 3) {
    				if (ausInst.getLu_order() == 1) { // If AusInstance instance is Primary LUS then keep this instance at start.
    					instanceList.add(0, ausInst);
    				} else if (ausInst.getLu_order() == 2) {// If AusInstance instance is Secondary LUS then keep this instance at second place, before backup LUS.
    					instanceList.add(!instanceList.isEmpty() && instanceList.get(0).getLu_order() == 1 ? 1 : 0, ausInst);
    				} else if (ausInst.getLu_order() == 3) {// If AusInstance instance is Backup LUS then keep this instance at end.
    					instanceList.add(ausInst);
    				}
    			}
    		}
    	} finally {
    		lock.releaseReadLock();
    	}
    	return instanceList;    
    }
    
    /**
     * Load Balancer Order: Primary[1] Secondary[2] 
     */    
    @SMConsole(description = "Returns an AusInstance list with Load Balancer.First entry being Primary and then secondary.")
    public ArrayList<AusInstance> getLoadBalancer() {
    	ArrayList<AusInstance> instanceList = new ArrayList<AusInstance>();
    	Long clusterId = getMyClusterId();
    	
    	try {
    		lock.acquireReadLock();
    		Map<String, AusInstance> ausInstances = clusterId == null ? null : clusterIDToAusInstanceMap.get(clusterId);
    		if (ausInstances == null) {
    			return instanceList;
    		}
    		for (Map.Entry<String,AusInstance> instance : ausInstances.entrySet()) {
    			AusInstance ausInst = instance.getValue();
    			// At most two entries are collected. Instances whose lb_order is not 1 or 2 are
    			// ignored, and an order-1 instance is moved to the front.
    			if (instanceList.size() < 2) {
    				if (ausInst.getLb_order() == 1) {// If AusInstance instance is Primary Load Balancer then keep this instance at start.
    					instanceList.add(0, ausInst);
    				} else if (ausInst.getLb_order() == 2) {// If AusInstance instance is Secondary Load Balancer then keep this instance at second place.
    					instanceList.add(ausInst);
    				}
    			}
    		}
    	} finally {
    		lock.releaseReadLock();
    	}
    	return instanceList;    
    }
}
