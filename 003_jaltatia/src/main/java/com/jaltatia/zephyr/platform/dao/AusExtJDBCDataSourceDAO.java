package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusJDBCDataSource;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusJDBCDataSourceKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This DAO class is responsible for making AusJDBCDataSource objects available in the cache from DB.
 * AusJDBCDataSource represents JDBC data sources
 *
 */
public class AusExtJDBCDataSourceDAO extends DataAccessObject {
    protected static final Logger LOGGER = Logger.getLogger(AusExtJDBCDataSourceDAO.class);

    protected static final String ZR_EXT_JDBC_DATASOURCE = "zr_ext_jdbc_datasource";

    protected static final String GET_DSINFO_BYPROVIDER_NAME_AND_CLUSTER = "select " +
                                                "provider.name_version, " +
                                                "ds.id, " +
                                                "ds.cluster_id, " +
                                                "ds.provider_id, " +
                                                "ds.name, " +
                                                "ds.jndi_name, " +
                                                "ds.url, " +
                                                "ds.db_server_ip, " +
                                                "ds.db_user_name, " +
                                                "ds.db_password, " +
                                                "ds.validation_query, " +
                                                "ds.custom_properties, " +
                                                "ds.description " +
                                            "from " +
                                                "zr_ext_jdbc_provider provider join " +
                                                "zr_ext_jdbc_datasource ds " +
                                            "on provider.id = ds.provider_id";

    protected static final String GET_DSINFO_BYPROVIDER_NAME_AND_CLUSTER_DS_ID = "select " +
                "provider.name_version, " +
                "ds.id, " +
                "ds.cluster_id, " +
                "ds.provider_id, " +
                "ds.name, " +
                "ds.jndi_name, " +
                "ds.url, " +
                "ds.db_server_ip, " +
                "ds.db_user_name, " +
                "ds.db_password, " +
                "ds.validation_query, " +
                "ds.custom_properties, " +
                "ds.description " +
                "from " +
                "zr_ext_jdbc_provider provider join " +
                "zr_ext_jdbc_datasource ds " +
                "on provider.id = ds.provider_id where ds.id = ?";

    // clusterId, <ausJDBCProviderName,<dataSourceId,JDBCDataSourceObject>>
    private Map<Long, Map<String, Map<Long, AusJDBCDataSource>>> dataSourceMap;

    //This map gives the cluster,provider details of a data source without executing a find query on DB.
    // dataSourceId, AusJDBCDataSourceKey
    private Map<Long, AusJDBCDataSourceKey> dsIdToClusterAndProviderMap;

    public AusExtJDBCDataSourceDAO() {
        super(true);
    }

    @Override
    public final List<String> getDependentTables() {
        return Arrays.asList(ZR_EXT_JDBC_DATASOURCE);
    }

    @Override
    protected final Object getMainCollection() {
        // The cache lives in the maps of this class, so no main collection is exposed.
        return null;
    }

    /**
     * Initialize the data.
     */
    @Override
    public final void init() {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("init ENTER");
        }

        //Get the data source result mapper.
        final AusExtJDBCDataSoruceResultMapper dataSourceMapper = new AusExtJDBCDataSoruceResultMapper();

        //Define temporary variables for carrying out initialization.
        Map<Long, Map<String, Map<Long, AusJDBCDataSource>>> dataSourceMapTmp;
        Map<Long, AusJDBCDataSourceKey> dsIdToClusterAndProviderMapTmp;

        // The mapper fills the reverse id map as a side effect of executeQuery, so it must be read
        // from this same mapper instance after the query returns. The inner join leaves out data
        // sources whose provider row is missing.
        try {
            //Get the DS data along with its corresponding provider.
            dataSourceMapTmp = (Map<Long,Map<String, Map<Long,AusJDBCDataSource>>>) dataSource.executeQuery(GET_DSINFO_BYPROVIDER_NAME_AND_CLUSTER,
                                                                        new Object[]{}, dataSourceMapper);

            //Get the data source to cluster,provider name mapping.
            dsIdToClusterAndProviderMapTmp = dataSourceMapper.getDatasourceIdToClusterAndProviderNameMap();

        } catch (DMException e) {
            //set status of DAO to fail.
            setStatus(DataMgr.Status.FAIL);
            // The cached maps are left as they were, which means null if no load has ever
            // succeeded.
            LOGGER.error("init Error initializing AusExtJDBCDataSourceDAO", e);
            return;
        }

        //Mark ds as ready to be used.
        setStatus(DataMgr.Status.OKAY);

        //Get the write lock before updating.
        lock.acquireWriteLock();
        // Both references are swapped together under the write lock, so code holding the lock
        // never sees a data source map paired with a reverse map from another load.
        try {
            //mark the initialization complete by updating the actual data source object references.
            this.dataSourceMap = dataSourceMapTmp;

            this.dsIdToClusterAndProviderMap = dsIdToClusterAndProviderMapTmp;

        } finally {
            lock.releaseWriteLock();
        }
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("init EXIT");
        }
    }

    /**
     * Update the dao on DB change event.
     * @param event object containing the event details.
     */
    @Override
    public final void updateDAO(DAOTableEvent event) {
        final Long id = event.getKey();
        AusJDBCDataSource oldEntry = null;
        AusJDBCDataSource newEntry = null;

        // Events for other tables, or with no operation, are ignored and no listener is called.
        if (event.getTableName().equals(ZR_EXT_JDBC_DATASOURCE) && event.getOperation() != null) {
            try {
                //Acquire writelock.
                lock.acquireWriteLock();

                // Any operation other than DELETE is treated as an insert or update and re-reads
                // that one row from the database.
                if (event.getOperation().equals(DAOReplicationEvent.OperationType.DELETE)) {

                    //Need to get cluster,provider,dataSource details
                    //Get cluster,providerName
                    AusJDBCDataSourceKey ausJDBCDataSourceKey = this.dsIdToClusterAndProviderMap.get(id);

                    //Get ds Map
                    Map<String, Map<Long, AusJDBCDataSource>> jdbcNameToDSMap = ausJDBCDataSourceKey == null ? null : dataSourceMap.get(ausJDBCDataSourceKey.getClusterId());

                    if (jdbcNameToDSMap != null) {
                        //Get ds id to obj map
                        Map<Long, AusJDBCDataSource> dsIdToDSObjectMap = jdbcNameToDSMap.get(ausJDBCDataSourceKey.getJdbcProviderName());

                        if (dsIdToDSObjectMap != null) {
                            // Removal returns the cached object, or null when this id was not
                            // cached under that cluster and provider; that value goes to the
                            // listeners as the old entry.
                            oldEntry = dsIdToDSObjectMap.remove(id);
                        }
                    }
                }else {
                    try {

                        //Execute query to get updated/inserted data source
                        //Get the data source result mapper.
                        AusExtJDBCDataSoruceResultMapper dataSourceMapper = new AusExtJDBCDataSoruceResultMapper();

                        //Get the DS data along with its corresponding provider.
                        Map<Long, Map<String, Map<Long, AusJDBCDataSource>>> dataSourceMapTmp =
                                (Map<Long, Map<String, Map<Long, AusJDBCDataSource>>>) dataSource.executeQuery(GET_DSINFO_BYPROVIDER_NAME_AND_CLUSTER_DS_ID,new Object[]{id},dataSourceMapper);

                        //Get the dsIdToCluster and provider name mapping.
                        Map<Long, AusJDBCDataSourceKey> dsIdToClusterAndProviderMapTmp = dataSourceMapper.getDatasourceIdToClusterAndProviderNameMap();

                        // The single-row result has the same cluster, provider, id nesting as the
                        // full cache. For example, data source 10 of provider P in cluster 3 is
                        // found at [3][P][10].
                        AusJDBCDataSourceKey ausJDBCDataSourceKey = getAusJDBCDataSourceKey(dsIdToClusterAndProviderMapTmp, id);
                        if (ausJDBCDataSourceKey == null) {
                            LOGGER.error("No row found in table " + ZR_EXT_JDBC_DATASOURCE + " for id=" + id);
                            return;
                        }

                        // An update may move the data source to another cluster or provider, so the
                        // entry is first taken out of the place where it was cached before.
                        AusJDBCDataSourceKey previousKey = this.dsIdToClusterAndProviderMap.get(id);
                        if (previousKey != null) {
                            Map<String, Map<Long, AusJDBCDataSource>> previousJdbcNameToDSMap = dataSourceMap.get(previousKey.getClusterId());
                            if (previousJdbcNameToDSMap != null && previousJdbcNameToDSMap.get(previousKey.getJdbcProviderName()) != null) {
                                oldEntry = previousJdbcNameToDSMap.get(previousKey.getJdbcProviderName()).remove(id);
                            }
                        }

                        AusJDBCDataSource ausJDBCDataSourceToInsert = dataSourceMapTmp.get(ausJDBCDataSourceKey.getClusterId())
                                .get(ausJDBCDataSourceKey.getJdbcProviderName()).get(id);

                        // put it in cache
                        Map<String, Map<Long, AusJDBCDataSource>> jdbcNameToDSMap = dataSourceMap.get(ausJDBCDataSourceKey.getClusterId());

                        // A data source for a cluster not seen before needs its provider level
                        // created before it can be stored.
                        if (jdbcNameToDSMap == null) {
                            jdbcNameToDSMap = new ConcurrentHashMap<>();
                            dataSourceMap.put(ausJDBCDataSourceKey.getClusterId(), jdbcNameToDSMap);
                        }

                        Map<Long, AusJDBCDataSource> dsIdToObjectMap = jdbcNameToDSMap.get(ausJDBCDataSourceKey.getJdbcProviderName());

                        // The same applies at the provider level, so the first data source of a
                        // provider in a cluster gets a fresh id map.
                        if (dsIdToObjectMap == null) {
                            dsIdToObjectMap = new ConcurrentHashMap<>();
                            jdbcNameToDSMap.put(ausJDBCDataSourceKey.getJdbcProviderName(), dsIdToObjectMap);
                        }

                        //put both details
                        AusJDBCDataSource replacedEntry = dsIdToObjectMap.put(id, ausJDBCDataSourceToInsert);
                        oldEntry = oldEntry != null ? oldEntry : replacedEntry;
                        newEntry = ausJDBCDataSourceToInsert;

                        // The reverse entry is kept in step so a later DELETE, which only carries
                        // the id, can find the cluster and provider without querying the database.
                        this.dsIdToClusterAndProviderMap.put(id, ausJDBCDataSourceKey);

                    } catch (DMException e) {
                        LOGGER.error("Error while updating cache for change in table " + ZR_EXT_JDBC_DATASOURCE +
                                " For id=" + id + " Exception:" + e.getMessage());
                        // When the row cannot be read, the whole cache is reloaded instead of
                        // patching this id. The old and new entries stay null, so listeners
                        // receive two nulls.
                        reinit();
                    }
                }


            } finally {
                // The lock is released before listeners run, so listener code never runs under
                // this DAO's write lock.
                lock.releaseWriteLock();
            }
            //call update listener.
            updateListeners(oldEntry, newEntry);
        }
    }

    /**
     * Get the JDBC data source information for given cluster and JDBC provider name.
     * @param clusterId cluster id.
     * @param jdbcProviderName jdbc provider name.
     * @return list of data source info
     */
    @SMConsole(description = "Get JDBC data source Information by data source name")
    public List<AusJDBCDataSource> getDataSoruceInfoByJDBCNameAndCluster(long clusterId,String jdbcProviderName) {
        // A new list is returned each call. It is empty when the cluster or provider is unknown,
        // and it holds the cached objects themselves.
        List<AusJDBCDataSource> dataSourceList = new ArrayList<AusJDBCDataSource>();

        Map<String, Map<Long, AusJDBCDataSource>> jdbcNameToDSObjectMap = dataSourceMap.get(clusterId);
        if (jdbcNameToDSObjectMap != null) {
            Map<Long, AusJDBCDataSource> dataSourceIdToObjectMap = jdbcNameToDSObjectMap.get(jdbcProviderName);
            if (dataSourceIdToObjectMap != null) {
                for (AusJDBCDataSource ausJDBCDataSource : dataSourceIdToObjectMap.values()) {
                    dataSourceList.add(ausJDBCDataSource);
                }
            }
        }
        return dataSourceList;
    }

    /**
     * Returns null when the id is absent from the given map. Kept as a protected method so
     * subclasses can change the lookup.
     */
    protected AusJDBCDataSourceKey getAusJDBCDataSourceKey(Map<Long, AusJDBCDataSourceKey> dsIdToClusterAndProviderMapTmp,
                                                                  Long id) {
        return dsIdToClusterAndProviderMapTmp.get(id);
    }
}
