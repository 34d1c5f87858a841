/*
 * Keeps an in-memory cache of ASM storage clusters and of the links between ASM instances and
 * those clusters, loaded from two database tables and kept current from replication events. _init
 * queries both tables into local maps, derives two lookup indexes keyed by cluster type, and swaps
 * all four maps in under the write lock only after both queries succeed. updateDAO rereads the one
 * changed row, patches the matching base map and rebuilds both indexes from scratch under the same
 * lock. Read methods take the read lock and answer from the maps, so they see a base map and its
 * indexes from the same update.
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
import com.jaltatia.asm.datamgr.objectapi.AsmInstanceStorageCluster;
import com.jaltatia.asm.datamgr.objectapi.AsmStorageCluster;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data Access Object for ASM storage clusters.
 *
 */
public class AsmStorageClusterDAO extends DataAccessObject {
    private final Logger log = AsmLogger.getLogger(AsmStorageClusterDAO.class);
    
    /**
     * Clusters keyed by their own id; this is one of the two base maps that both indexes are
     * rebuilt from.
     */
    protected Map<Long, AsmStorageCluster> storageClusterMap = new HashMap<Long, AsmStorageCluster>();
    /**
     * Link rows keyed by the link row's own id, not by instance id or cluster id; the second base
     * map.
     */
    protected Map<Long, AsmInstanceStorageCluster> instanceStorageClusterMap = new HashMap<Long, AsmInstanceStorageCluster>();
    /**
     * Index from cluster type, then cluster id, to the link rows for that cluster; links whose
     * cluster id is not in storageClusterMap are left out.
     */
    protected Map<String, Map<Long, List<AsmInstanceStorageCluster>>> storageClusterListMap = new HashMap<String, Map<Long, List<AsmInstanceStorageCluster>>>();
    /**
     * Index from cluster type, then ASM instance id, to a single link row; if an instance has
     * several links to clusters of the same type, only one survives the rebuild.
     */
    protected Map<String, Map<Long, AsmInstanceStorageCluster>> instanceMap = new HashMap<String, Map<Long, AsmInstanceStorageCluster>>();
    
    protected static final String getStorageClustersQuery = "SELECT id, name, cluster_type FROM asm_storage_cluster";
    /**
     * Appends the id filter to the full-table query, so single-row reads return the same columns
     * that createStorageCluster reads.
     */
    protected static final String getStorageClusterByIdQuery = getStorageClustersQuery + " WHERE id=?";
    protected static final String getAsmInstanceStorageClustersQuery = "SELECT id, asminstance_id, asm_storage_cluster_id FROM asminstance_to_asm_storage_cluster";
    protected static final String getAsmInstanceStorageByIdQuery = getAsmInstanceStorageClustersQuery + " WHERE id=?";

    /**
     * Tables whose replication events updateDAO acts on; events for any other table return at
     * once.
     */
    private static final List<String> dependentTables = new ArrayList<String>();
    static {
        dependentTables.add("asm_storage_cluster");
        dependentTables.add("asminstance_to_asm_storage_cluster");
    }
    
    /**
     * Builds a new map of every row keyed by id; if an id were repeated, the last row read would
     * win.
     */
    private static final ResultSetMapper storageClusterMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmStorageCluster> map = new HashMap<Long, AsmStorageCluster>();
            while (rs.next()) {
                AsmStorageCluster sc = createStorageCluster(rs);
                map.put(sc.getId(), sc);
            }
            return map;
        }
    };
    
    /**
     * Reads at most the first row and returns null when the query finds none, which updateDAO
     * treats the same as a deleted row.
     */
    private static final ResultSetMapper storageClusterByIdMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            AsmStorageCluster sc = null;
            if (rs.next()) {
                sc = createStorageCluster(rs);
            }
            return sc;
        }
    };
    
    private static final ResultSetMapper asmInstanceStorageClusterMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            Map<Long, AsmInstanceStorageCluster> map = new HashMap<Long, AsmInstanceStorageCluster>();
            while (rs.next()) {
                AsmInstanceStorageCluster sc = createAsmInstanceStorageCluster(rs);
                map.put(sc.getId(), sc);
            }
            return map;
        }
    };
    
    private static final ResultSetMapper asmInstanceStorageClusterByIdMapper = new ResultSetMapper() {
        @Override
        public Object mapResults(ResultSet rs) throws SQLException {
            AsmInstanceStorageCluster sc = null;
            if (rs.next()) {
                sc = createAsmInstanceStorageCluster(rs);
            }
            return sc;
        }
    };
    
    public AsmStorageClusterDAO() {
        super(true);
    }
    
    protected static ResultSetMapper getStorageClusterMapper() {
        return storageClusterMapper;
    }
    
    protected static ResultSetMapper getStorageClusterIdMapper() {
        return storageClusterByIdMapper;
    }
    
    /**
     * The column names must match the SELECT list of getStorageClustersQuery and
     * getStorageClusterByIdQuery.
     */
    private static AsmStorageCluster createStorageCluster(ResultSet rs) throws SQLException {
        long id = rs.getLong("id");
        String name = rs.getString("name");
        String clusterType = rs.getString("cluster_type");
        return new AsmStorageCluster(id, name, clusterType);
    }
    
    protected static ResultSetMapper getAsmInstanceStorageClusterMapper() {
        return asmInstanceStorageClusterMapper;
    }
    
    protected static ResultSetMapper getAsmInstanceStorageClusterIdMapper() {
        return asmInstanceStorageClusterByIdMapper;
    }
    
    /**
     * JDBC getLong returns 0 for a SQL NULL, so a link row with a null column yields 0 here rather
     * than a null Long.
     */
    private static AsmInstanceStorageCluster createAsmInstanceStorageCluster(ResultSet rs) throws SQLException {
        Long id = rs.getLong("id");
        Long asmInstanceId = rs.getLong("asminstance_id");
        Long storageClusterId = rs.getLong("asm_storage_cluster_id");
        return new AsmInstanceStorageCluster(id, asmInstanceId, storageClusterId);
    }
    
    @Override
    public void init() {
        if (log.isFineEnabled()) {
            log.fine("Initializing " + AsmStorageClusterDAO.class.getSimpleName());
        }
        _init();
    }
    
    /**
     * synchronized keeps two initialisations from running at the same time, while the separate
     * read/write lock guards the maps against readers.
     */
    protected synchronized void _init() {
        Map<Long, AsmStorageCluster> storageClusterMapTMP;
        Map<Long, AsmInstanceStorageCluster> instanceStorageClusterMapTMP;
        Map<String, Map<Long, List<AsmInstanceStorageCluster>>> storageClusterListMapTMP;
        Map<String, Map<Long, AsmInstanceStorageCluster>> instanceMapTMP;
        // Both queries and both index builds write only to locals, so a failure in either query
        // leaves the current cache exactly as it was.
        try {
            storageClusterMapTMP = (Map<Long, AsmStorageCluster>) dataSource.executeQuery(getStorageClustersQuery, new Object[0], getStorageClusterMapper());
            instanceStorageClusterMapTMP = (Map<Long, AsmInstanceStorageCluster>) dataSource.executeQuery(getAsmInstanceStorageClustersQuery, new Object[0], 
                    getAsmInstanceStorageClusterMapper());
            storageClusterListMapTMP = buildStorageClusterListMap(storageClusterMapTMP, instanceStorageClusterMapTMP);
            instanceMapTMP = buildInstanceMap(storageClusterMapTMP, instanceStorageClusterMapTMP);
            setStatus(DataMgr.Status.OKAY);
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            log.error("Error initializing " + getClass().getSimpleName(), e);
            handleFailureEvent(e);
            return;
        }
        // The four fields are assigned together inside one write-lock section, so a reader never
        // sees a new base map paired with an old index.
        if (okay()) {
            lock.acquireWriteLock();
            try {
                storageClusterMap = storageClusterMapTMP;
                instanceStorageClusterMap = instanceStorageClusterMapTMP;
                storageClusterListMap = storageClusterListMapTMP;
                instanceMap = instanceMapTMP;
            } finally {
                lock.releaseWriteLock();
            }
        }
    }
    
    /**
     * Groups link rows by their cluster's type, then by cluster id. Example: clusters {1: type T},
     * links {10: instance 5 to cluster 1, 11: instance 6 to cluster 1, 12: instance 7 to cluster
     * 9} give {T: {1: [link 10, link 11]}}; link 12 is dropped because cluster 9 is unknown. List
     * order follows HashMap iteration over the link rows, so it is not fixed.
     */
    private Map<String, Map<Long, List<AsmInstanceStorageCluster>>> buildStorageClusterListMap( 
            Map<Long, AsmStorageCluster> storageClusterMap, Map<Long, AsmInstanceStorageCluster> instanceStorageClusterMap) {
        Map<String, Map<Long, List<AsmInstanceStorageCluster>>> storageClusterListMap = new HashMap<String, Map<Long, List<AsmInstanceStorageCluster>>>();
        for (AsmInstanceStorageCluster asmInstStorageCluster : instanceStorageClusterMap.values()) {
            AsmStorageCluster storageCluster = storageClusterMap.get(asmInstStorageCluster.getStorageClusterId());
            if (storageCluster != null) {
                String clusterType = storageCluster.getClusterType();
                Map<Long, List<AsmInstanceStorageCluster>> clusterListMap = storageClusterListMap.get(clusterType);
                if (clusterListMap == null) {
                    clusterListMap = new HashMap<Long, List<AsmInstanceStorageCluster>>();
                    storageClusterListMap.put(clusterType, clusterListMap);
                }
                List<AsmInstanceStorageCluster> clusterList = clusterListMap.get(asmInstStorageCluster.getStorageClusterId());
                if (clusterList == null) {
                    clusterList = new ArrayList<AsmInstanceStorageCluster>();
                    clusterListMap.put(asmInstStorageCluster.getStorageClusterId(), clusterList);
                }
                clusterList.add(asmInstStorageCluster);
            }
        }
        return storageClusterListMap;
    }
    
    /**
     * Indexes link rows by cluster type, then ASM instance id. With the example above the result
     * is {T: {5: link 10, 6: link 11}}. If instance 5 also linked to another cluster of type T,
     * whichever link is iterated later overwrites the earlier one.
     */
    private Map<String, Map<Long, AsmInstanceStorageCluster>> buildInstanceMap( 
            Map<Long, AsmStorageCluster> storageClusterMap, Map<Long, AsmInstanceStorageCluster> instanceStorageClusterMap) {
        Map<String, Map<Long, AsmInstanceStorageCluster>> instanceMap = new HashMap<String, Map<Long, AsmInstanceStorageCluster>>();
        for (AsmInstanceStorageCluster asmInstStorageCluster : instanceStorageClusterMap.values()) {
            AsmStorageCluster storageCluster = storageClusterMap.get(asmInstStorageCluster.getStorageClusterId());
            if (storageCluster != null) {
                String clusterType = storageCluster.getClusterType();
                Map<Long, AsmInstanceStorageCluster> asmIdMap = instanceMap.get(clusterType);
                if (asmIdMap == null) {
                    asmIdMap = new HashMap<Long, AsmInstanceStorageCluster>();
                    instanceMap.put(clusterType, asmIdMap);
                }
                asmIdMap.put(asmInstStorageCluster.getAsmInstanceId(), asmInstStorageCluster);
            }
        }
        return instanceMap;
    }

    /**
     * Applies one replication event to the cache. Events for other tables or with a null operation
     * are ignored. For a cluster row or a link row, the row is reread by key unless the operation
     * is DELETE, then the base map is patched and both indexes are rebuilt under the write lock.
     */
    @Override
    public void updateDAO(DAOTableEvent event) {
        DAOReplicationEvent.OperationType operation = event.getOperation();
        String fcn_name = "updateDAO";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        
        String tableName = event.getTableName();
        if (!getDependentTables().contains(tableName) || operation == null) {
            return;
        }
        
        Long id = event.getKey();
        if (isFiner) {
            log.finer("updateDAO: enter, operation=" + operation + ", tableName=" + tableName + ", id=" + id);
        }
        
        AsmStorageCluster oldCluster = null;
        AsmStorageCluster newCluster = null;
        AsmInstanceStorageCluster oldAsmInstanceCluster = null;
        AsmInstanceStorageCluster newAsmInstanceCluster = null;
        
        boolean lockHeld = false;
        try {
            if ("asm_storage_cluster".equals(tableName)) { // id is the same for old and new objects
                // The row is read before the write lock is taken, so readers are not held up by
                // the query; for DELETE no read happens and newCluster stays null.
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    // read from the db
                    Object[] params = { id };
                    try {
                        newCluster = (AsmStorageCluster) dataSource.executeQuery(getStorageClusterByIdQuery, params, getStorageClusterIdMapper());
                    } catch (DMException e) {
                        log.error("updateDAO: DMException reading asm_storage_cluster id=" + id + ", re-initializing DAO", e);
                        reinit();
                        if (!okay()) {
                            log.error(getClass().getSimpleName() + " Update NOT successful!");
                        }
                        return;
                    }
                    
                    if (newCluster != null && isFinest) {
                        log.finest("updateDAO: retrieved new cluster " + newCluster);
                    }
                }
                lock.acquireWriteLock();
                lockHeld = true;
                // Old and new present means replace; only old present means remove, which covers
                // DELETE and a row the reread no longer finds; only new means add; neither leaves
                // the map unchanged.
                oldCluster = storageClusterMap.get(id);
                if (oldCluster != null) {
                    if (newCluster != null) {
                        storageClusterMap.put(id, newCluster);
                        if (isFinest) {
                            log.finest("updateDAO: replaced oldCluster=" + oldCluster + " with newCLuster=" + newCluster);
                        }
                    } else {
                        storageClusterMap.remove(id);
                        if (isFinest) {
                            log.finest("updateDAO: removed oldCluster=" + oldCluster);
                        }
                    }
                } else if (newCluster != null) {
                    storageClusterMap.put(id, newCluster);
                    if (isFinest) {
                        log.finest("updateDAO: added newCluster=" + newCluster);
                    }
                }
                // A changed cluster can change its links' type or orphan its links, so both
                // indexes are rebuilt from the patched base maps rather than edited in place.
                storageClusterListMap = buildStorageClusterListMap(storageClusterMap, instanceStorageClusterMap);
                instanceMap = buildInstanceMap(storageClusterMap, instanceStorageClusterMap);
            } else if ("asminstance_to_asm_storage_cluster".equals(tableName)) { // id is the same for old and new objects
                // The link-table branch mirrors the cluster branch: reread unless DELETE, falling
                // back to reinit on a failed read.
                if (operation != DAOReplicationEvent.OperationType.DELETE) {
                    // read from the db
                    Object[] params = { id };
                    try {
                        newAsmInstanceCluster = (AsmInstanceStorageCluster) dataSource.executeQuery(getAsmInstanceStorageByIdQuery, params, 
                                getAsmInstanceStorageClusterIdMapper());
                    } catch (DMException e) {
                        log.error("updateDAO: DMException reading asminstance_to_asm_storage_cluster id=" + id + ", re-initializing DAO", e);
                        reinit();
                        if (!okay()) {
                            log.error(getClass().getSimpleName() + " Update NOT successful!");
                        }
                        return;
                    }
                    
                    if (newAsmInstanceCluster != null && isFinest) {
                        log.finest("updateDAO: retrieved new cluster " + newAsmInstanceCluster);
                    }
                }
                lock.acquireWriteLock();
                lockHeld = true;
                // Same replace, remove and add rules as for clusters, applied to link rows keyed
                // by link row id.
                oldAsmInstanceCluster = instanceStorageClusterMap.get(id);
                if (oldAsmInstanceCluster != null) {
                    if (newAsmInstanceCluster != null) {
                        instanceStorageClusterMap.put(id, newAsmInstanceCluster);
                        if (isFinest) {
                            log.finest("updateDAO: replaced oldAsmInstanceCluster=" + oldAsmInstanceCluster + " with newAsmInstanceCluster=" + 
                                    newAsmInstanceCluster);
                        }
                    } else {
                        instanceStorageClusterMap.remove(id);
                        if (isFinest) {
                            log.finest("updateDAO: removed oldAsmInstanceCluster=" + oldAsmInstanceCluster);
                        }
                    }
                } else if (newAsmInstanceCluster != null) {
                    instanceStorageClusterMap.put(id, newAsmInstanceCluster);
                    if (isFinest) {
                        log.finest("updateDAO: added newAsmInstanceCluster=" + newAsmInstanceCluster);
                    }
                }
                // The derived maps are rebuilt in full from the current base maps, under the same
                // write lock. This happens for events on both tables.
                storageClusterListMap = buildStorageClusterListMap(storageClusterMap, instanceStorageClusterMap);
                instanceMap = buildInstanceMap(storageClusterMap, instanceStorageClusterMap);
            }
        } finally {
            // lockHeld stops the finally block from releasing a lock never taken, as on the early
            // returns after a failed read.
            if (lockHeld) {
                lock.releaseWriteLock();
                lockHeld = false;
            }
        }
        
        // Only cluster-table events set oldCluster or newCluster, so link-table events notify no
        // listeners.
        if ((oldCluster != null) || (newCluster != null))
            // we have some change
            updateListeners(oldCluster, newCluster);
        
        if (isFiner) {
            log.finer("updateDAO leave, update successful");
        }
    }
    
    @Override
    public List<String> getDependentTables() {
        return dependentTables;
    }
    
    /**
     * Returns null when the id is not cached.
     */
    public AsmStorageCluster getStorageClusterById(long id) {
        lock.acquireReadLock();
        try {
            return storageClusterMap.get(id);
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Returns a new list of instance ids linked to the cluster, empty rather than null when the
     * type or the cluster id is unknown. Example: with the index {T: {1: [link 10, link 11]}},
     * asking for cluster 1 and type T gives [5, 6] in the list's order; asking for type U gives
     * [].
     */
    public List<Long> getAsmInstanceIdsByClusterIdAndType(long storageClusterId, String clusterType) {
        List<Long> asmIds = new ArrayList<Long>();
        lock.acquireReadLock();
        try {
            Map<Long, List<AsmInstanceStorageCluster>> clusterListMap = storageClusterListMap.get(clusterType);
            if (clusterListMap != null) {
                List<AsmInstanceStorageCluster> clusterList = clusterListMap.get(storageClusterId);
                if (clusterList != null) {
                    for (AsmInstanceStorageCluster asmInstStorageCluster : clusterList) {
                        asmIds.add(asmInstStorageCluster.getAsmInstanceId());
                    }
                }
            }
            return asmIds;
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Looks up the one link kept for this instance and type in instanceMap and returns its cluster
     * id, or null when the type or the instance has no entry.
     */
    public Long getStorageClusterIdByAsmInstanceIdAndType(long asmInstanceId, String clusterType) {
        lock.acquireReadLock();
        try {
            Map<Long, AsmInstanceStorageCluster> asmIdMap = instanceMap.get(clusterType);
            if (asmIdMap == null) {
                return null;
            }

            AsmInstanceStorageCluster asmInstStorageCluster = asmIdMap.get(asmInstanceId);
            if (asmInstStorageCluster == null) {
                return null;
            }

            return asmInstStorageCluster.getStorageClusterId();
        } finally {
            lock.releaseReadLock();
        }
    }
    
    @SMConsole(description="Get all SM Storage Clusters.")
    public Map<Long, AsmStorageCluster> getStorageClusters() {
        lock.acquireReadLock();
        try {
            // The view wraps a copy of the map taken at call time, so later edits by updateDAO
            // or a later _init are not seen through it.
            return Collections.unmodifiableMap(new HashMap<Long, AsmStorageCluster>(storageClusterMap));
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Wraps the index current at call time; updates replace the field with a newly built map, so
     * the returned view keeps showing the state from the call. Only the outer map is made
     * unmodifiable; the inner maps and lists are returned as they are.
     */
    @SMConsole(description="Get mapping of storage clusters to ASM instances by cluster type.")
    public Map<String, Map<Long, List<AsmInstanceStorageCluster>>> getStorageClusterListMap() {
        lock.acquireReadLock();
        try {
            return Collections.unmodifiableMap(storageClusterListMap);
        } finally {
            lock.releaseReadLock();
        }
    }
    
    /**
     * Returns the live cluster map held in the field rather than a copy.
     */
    @Override
    protected Object getMainCollection() {
        return storageClusterMap;
    }
    
    /**
     * Raises an alarm with this DAO as the source; _init calls it when loading fails.
     */
    protected void handleFailureEvent(Exception e) {
        GenericAlarmHandler.handleFailureEvent(this, e);
    }
}
