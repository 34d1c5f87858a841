/*
 * Turns JDBC data source rows into a three-level map from cluster id to JDBC provider name to data
 * source id to AusJDBCDataSource, decrypting each stored password on the way. As a side effect it
 * records, for each data source id, an AusJDBCDataSourceKey of cluster id and provider name, which
 * the caller reads through getDatasourceIdToClusterAndProviderNameMap after mapResults returns.
 * That map is an instance field that is never cleared, so reusing one mapper for several queries
 * accumulates entries from all of them.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.zephyr.encrypt.EncryptDecrypt;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusJDBCDataSource;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusJDBCDataSourceKey;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AusExtJDBCDataSoruceResultMapper implements ResultSetMapper
{
    /**
     * Key name passed to EncryptDecrypt.decrypt for the db_password column.
     */
    protected static final String JDBC_DB_PWD_KEY = "JDBC_DB_PWD_KEY";

    /**
     * Filled by mapResults; it lasts as long as this mapper instance does.
     */
    private final Map<Long, AusJDBCDataSourceKey> dsIdToClusterAndProviderNameMap = new ConcurrentHashMap<Long, AusJDBCDataSourceKey>();

    @Override
    public final Object mapResults(final ResultSet resultset) throws SQLException, DMException
    {
        // Data source map for all clusters
        // <Key=cluster id, DS*>
        Map<Long, Map<String, Map<Long, AusJDBCDataSource>>> dataSourceMap = new ConcurrentHashMap<Long, Map<String, Map<Long, AusJDBCDataSource>>>();

        // Each row becomes one data source, with its password decrypted before it is stored.
        while (resultset.next())
        {
            AusJDBCDataSource ausJDBCDataSource = new AusJDBCDataSource(
                resultset.getLong("id"),
                resultset.getLong("cluster_id"),
                resultset.getLong("provider_id"),
                resultset.getString("name"),
                resultset.getString("jndi_name"),
                resultset.getString("url"),
                resultset.getString("db_server_ip"),
                resultset.getString("db_user_name"),
                EncryptDecrypt.decrypt(resultset.getString("db_password"), JDBC_DB_PWD_KEY),
                resultset.getString("validation_query"),
                resultset.getString("custom_properties"),//CustomProperties
                resultset.getString("description"), //Description
                resultset.getString("name_version") 
            );

            // data sources of one cluster, keyed by JDBC provider name
            Map<String, Map<Long, AusJDBCDataSource>> jdbcNameToDSMap = dataSourceMap.get(ausJDBCDataSource.getClusterId());
            // The first row of a cluster creates its provider level. Example: rows (cluster 1,
            // provider p, id 10) and (1, p, 11) give {1: {p: {10, 11}}}.
            if (jdbcNameToDSMap == null)
            {
                jdbcNameToDSMap = new ConcurrentHashMap<String, Map<Long, AusJDBCDataSource>>();
                dataSourceMap.put(ausJDBCDataSource.getClusterId(), jdbcNameToDSMap);
            }

            Map<Long, AusJDBCDataSource> dsIdToObjectMap = jdbcNameToDSMap.get(ausJDBCDataSource.getJdbcProviderName());
            // The first data source of a provider within a cluster creates its id level.
            if (dsIdToObjectMap == null)
            {
                dsIdToObjectMap = new ConcurrentHashMap<Long, AusJDBCDataSource>();
                jdbcNameToDSMap.put(ausJDBCDataSource.getJdbcProviderName(), dsIdToObjectMap);
            }

            // data sources of one cluster and provider, keyed by data source id
            dsIdToObjectMap.put(ausJDBCDataSource.getId(), ausJDBCDataSource);

            // remember the cluster and provider name of each data source id
            dsIdToClusterAndProviderNameMap.put(ausJDBCDataSource.getId(), new AusJDBCDataSourceKey(ausJDBCDataSource.getClusterId(), ausJDBCDataSource
                .getJdbcProviderName()));

        }

        // Returned as Object, so the caller has to cast it to the nested map type.
        return dataSourceMap;
    }

    /**
     * Returns the cluster and provider name key of each data source id mapped so far.
     */
    public final Map<Long, AusJDBCDataSourceKey> getDatasourceIdToClusterAndProviderNameMap()
    {
        return dsIdToClusterAndProviderNameMap;
    }
}
