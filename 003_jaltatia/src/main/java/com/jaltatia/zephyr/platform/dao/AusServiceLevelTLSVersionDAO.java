package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusService;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ServiceLevelTLSData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;

/**
 * Data Access Object for interacting with the data of the AUS service version and cluster map.
 */
public class AusServiceLevelTLSVersionDAO extends DataAccessObject
{
    private final Logger logger = Logger.getLogger(AusServiceLevelTLSVersionDAO.class);

    /**
     * The table that reflects the associations between service versions and clusters.
     */
    protected static final String SVERSION_CLUSTER_TABLE = "zr_map_sversion_cluster";

    /**
     * SQL Statement to get all records from the sversion cluster map table.
     */
    protected static final String GET_SVERSION_CLUSTER_TLSDATA_QUERY
            = "select id, cluster_id, sversion_id, selected_tls_version from " + SVERSION_CLUSTER_TABLE;
    /**
     * SQL Statement to get a record from the sversion cluster map table for the
     * given ID.
     */
    protected static final String GET_SVERSION_CLUSTER_TLSDATA_QUERY_BY_ID
            = "select id, cluster_id, sversion_id, selected_tls_version from " + SVERSION_CLUSTER_TABLE + " where id = ?";

    /**
     * Key is the service version id and cluster id joined by "-", e.g. sversion 12 on cluster 3
     * gives "12-3". init replaces the whole map under the write lock, and updateDAO changes
     * entries in place.
     */
    private Map<String, ServiceLevelTLSData> serviceToTLSDataMap; // key is built by Service ID and Cluster ID
    /**
     * Constructor.
     */
    public AusServiceLevelTLSVersionDAO()
    {
        super(true);
    }

    /**
     * Initialize the DAO. Get a list of all service to the cluster map from
     * reading the sversion cluster table.
     */
    @Override
    public void init()
    {
        logger.finer("init ENTER");

        Map<String, ServiceLevelTLSData> serviceToTLSDataMapTmp;
        try
        {
            // The query runs before the lock is taken. The cached map is swapped only after a
            // successful read.
            serviceToTLSDataMapTmp = (Map<String, ServiceLevelTLSData>) dataSource.executeQuery(GET_SVERSION_CLUSTER_TLSDATA_QUERY, new Object[0],
                                                                getResultSetMapper());
        }
        catch (DMException e)
        {
            setStatus(DataMgr.Status.FAIL);
            logger.error("init Error initializing AusServiceLevelTLSVersionDAO", e);
            // On failure the previously loaded map, if any, stays in place and status is FAIL.
            return;
        }

        setStatus(DataMgr.Status.OKAY);

        lock.acquireWriteLock();
        try
        {
            serviceToTLSDataMap = serviceToTLSDataMapTmp;
        }
        finally
        {
            lock.releaseWriteLock();
        }

        logger.finer("init EXIT");
    }

    /**
     * Get the Object that transforms the result set into a Map.
     * @return the object responsible for mapping the results.
     */
    protected ResultSetMapper getResultSetMapper()
    {
        return new ResultSetMapper()
        {
            @Override
            public Object mapResults(ResultSet results) throws SQLException, DMException
            {
                // A ConcurrentHashMap is used because the returned map becomes the live cache that
                // updateDAO changes. Two rows with the same sversion and cluster pair collapse
                // into one entry, and the last row read wins.
                Map<String, ServiceLevelTLSData> serviceToTLSData = new ConcurrentHashMap<>();
                while (results.next())
                {
                    // ResultSet.getLong yields 0 for SQL NULL, so a missing id becomes part of the
                    // key as 0.
                    Long serviceId = results.getLong("sversion_id");
                    Long clusterId = results.getLong("cluster_id");

                    serviceToTLSData.put(getSversionAndClusterKey(serviceId, clusterId),
                            new ServiceLevelTLSData(results.getLong("id"), serviceId, clusterId, results.getString("selected_tls_version")));
                }

                return serviceToTLSData;
            }
        };
    }

    /**
     * Returns the names of the tables the DAO depends upon.
     * @return a list of database table names.
     */
    @Override
    public List<String> getDependentTables()
    {
        return Arrays.asList(SVERSION_CLUSTER_TABLE);
    }

    /**
     * Returns the main collection of data contained in the DAO. This is used to
     * compare the contents of the DAO with its corresponding Data Manager.
     * @return a map of all service to cluster map objects.
     */
    @Override
    protected Object getMainCollection()
    {
        // A copy is returned so the comparison works on a snapshot rather than the live map.
        return new HashMap<>(serviceToTLSDataMap);
    }

    /**
     * Update the cached contents of the DAO after a database change occurs. This
     * updates the cached Map depending on which change was made i.e. add/remove
     * service/cluster.
     * @param tableEvent contains info about the database table change.
     */
    @Override
    public void updateDAO(DAOTableEvent tableEvent)
    {
        if (logger.isFinerEnabled())
        {
            logger.finer("updateDAO(" + tableEvent + ") ENTER");
        }

        String tableName = tableEvent.getTableName();
        long id = tableEvent.getKey();

        DAOReplicationEvent.OperationType operationType = tableEvent.getOperation();

        Object oldObject = null;
        Object newObject = null;

        if (SVERSION_CLUSTER_TABLE.equalsIgnoreCase(tableName))
        {
            try
            {
                lock.acquireWriteLock();
                // Update the service to cluster map according to the operation
                switch (operationType)
                {
                    // Events carry only the row id, but the map is keyed by sversion and cluster.
                    // The values are scanned to find the entry and rebuild its key, so the cost
                    // grows with the number of mappings.
                    case DELETE:
                        // A key removed, so we need to find the value and update the map key appropriately
                        Optional<ServiceLevelTLSData> deletedTLSDataOptional = serviceToTLSDataMap.values().stream()
                                .filter(tlsData -> tlsData.getId() == id)
                                .findFirst();
                        if (deletedTLSDataOptional.isPresent())
                        {
                            ServiceLevelTLSData deletedTLSData = deletedTLSDataOptional.get();
                            oldObject = serviceToTLSDataMap.remove(getSversionAndClusterKey(deletedTLSData.getSVersionId(), deletedTLSData.getClusterId()));
                        }
                        else
                        {
                            // An unknown id is only logged; with both objects still null,
                            // listeners are not notified.
                            logger.error("updateDAO - deleted record with id" + id + " not found");
                        }

                        break;
                    // Add service to cluster from map, either a new mapping or updated mapping
                    case UPDATE:
                    // UPDATE and INSERT both re-read the row by id. put returns any earlier entry
                    // under the same sversion-cluster key, which is passed to listeners as the old
                    // object.
                    case INSERT:
                        // The database query runs while the write lock is held. If it returns
                        // null, the map stays unchanged.
                        ServiceLevelTLSData newConfigData = getServiceLevelTLSData(id);
                        if (newConfigData != null)
                        {
                            newObject = newConfigData;
                            String newKey = getSversionAndClusterKey(newConfigData.getSVersionId(), newConfigData.getClusterId());
                            serviceToTLSDataMap.entrySet().removeIf(entry -> entry.getValue().getId() == id && !entry.getKey().equals(newKey));
                            oldObject = serviceToTLSDataMap.put(newKey, newConfigData);
                        }
                        break;
                    default:
                        break;
                }
            }
            finally
            {
                lock.releaseWriteLock();
            }
            // Listeners are called after the lock is released, and only when something was removed
            // or stored.
            if (oldObject != null || newObject != null)
            {
                updateListeners(oldObject, newObject);
            }
        }
    }

    /**
     * Get the ServiceLevelTLSData object for the given ID.
     * @param id the ID of the ServiceLevelTLSData object
     * @return the ServiceLevelTLSData object associated with the given ID
     */
    @SMConsole(parameterNames = { "id" }, description = "Get the Service Level TLS Data object for the given ID")
    public ServiceLevelTLSData getServiceLevelTLSData(long id)
    {
        ServiceLevelTLSData serviceLevelTLSData = null;
        Map<Long, ServiceLevelTLSData> serviceLevelTLSDataMap = null;
        try
        {
            serviceLevelTLSDataMap = (Map<Long, ServiceLevelTLSData>) dataSource.executeQuery(GET_SVERSION_CLUSTER_TLSDATA_QUERY_BY_ID, new Object[] { id },
                                                                 getResultSetMapper());
        }
        catch (DMException e)
        {
            logger.error("getServiceLevelTLSData Error", e);
        }

        // Returns null when the query fails or finds no row; a query error is only logged.
        if (MapUtils.isNotEmpty(serviceLevelTLSDataMap))
        {
            // The mapper keys rows by sversion-cluster, so only the values are used and the first
            // one is taken.
            serviceLevelTLSData = (ServiceLevelTLSData) serviceLevelTLSDataMap.values().toArray()[0];
        }

        return serviceLevelTLSData;
    }

    protected AusInstanceDAO getAusInstanceDAO()
    {
        return DMFactory.getInstance().getDataMgr(AusInstanceDAO.class);
    }

    protected AusServiceDAO getAusServiceDAO()
    {
        return DMFactory.getInstance().getDataMgr(AusServiceDAO.class);
    }

    protected String getSversionAndClusterKey(long sversionId, long clusterId)
    {
        return sversionId + "-" + clusterId;
    }

    @SMConsole(parameterNames = { "serviceName", "serviceVersion" }, description = "Get the cluster level TLS Version for the given service version")
    public String getServiceLevelTLSVersionForMyCluster(String serviceName, String serviceVresion)
    {
        // The application name is the service name and version joined by "-", e.g. "svc" and "1.0"
        // give "svc-1.0".
        AusService serviceNameVersion = getAusServiceDAO().getServiceByApplicationName(serviceName + "-" + serviceVresion);

        if (serviceNameVersion == null)
            throw new IllegalArgumentException("Service " + serviceName + "-" + serviceVresion + " can not be found on cluster");

        long sVersionId = serviceNameVersion.getId();
        // The lookup is for the local cluster only. A missing service or missing mapping throws
        // IllegalArgumentException rather than returning null.
        long clusterId = getAusInstanceDAO().getMyClusterId();

        ServiceLevelTLSData serviceLevelTLSData = serviceToTLSDataMap.get(getSversionAndClusterKey(sVersionId, clusterId));
        if (serviceLevelTLSData != null)
            return serviceLevelTLSData.getSelectedTLSVersion();

        throw new IllegalArgumentException("TLS Version not found for " + serviceName + "-" + serviceVresion);
    }
}
