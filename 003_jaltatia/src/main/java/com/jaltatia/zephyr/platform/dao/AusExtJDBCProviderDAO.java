package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusJDBCProvider;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This DAO class is responsible for making AusJDBCProvider objects available in the cache from DB.
 * AusJDBCProvider represents JDBC drivers in the system
 *
 */
public class AusExtJDBCProviderDAO extends DataAccessObject {
    protected static final Logger LOGGER = Logger.getLogger(AusExtJDBCProviderDAO.class);

    protected static final String ZR_EXT_JDBC_PROVIDER = "zr_ext_jdbc_provider";

    protected static final String GET_ALLJDBC_PROVIDRS_QUERY = "select id, name_version, impl_class_name, driver_lib_path, " +
            "sversion_id,custom_properties, description from " +
            ZR_EXT_JDBC_PROVIDER;

    /**
     * The by-id query only appends a filter to the full query, so both return the same columns the
     * mapper reads.
     */
    protected static final String GET_JDBC_PROVIDRBYID_QUERY = GET_ALLJDBC_PROVIDRS_QUERY + " where id = ?";

    //<jdbcProviderName,AusJDBCProvider>
    private Map<String, AusJDBCProvider> jdbcProviderMap;

    //<jdbcProviderId,jdbcProviderName>
    private Map<Long, String> jdbcProviderIdToNameMap;

    public AusExtJDBCProviderDAO() {
        super(true);
    }

    @Override
    public final List<String> getDependentTables() {
        return Arrays.asList(ZR_EXT_JDBC_PROVIDER);
    }

    @Override
    protected final Object getMainCollection() {
        return null;
    }

    /**
     * A new mapper is built on each call. It keeps no state between queries.
     */
    protected final ResultSetMapper getJDBCProviderDataMapper() {
        //Get the jdbc provider result mapper.
        return new ResultSetMapper() {
            @Override
            public Map<String, AusJDBCProvider> mapResults(ResultSet results) throws SQLException, DMException {
                // Each query gets its own map keyed by name_version. If two rows share a
                // name_version, the later row replaces the earlier one.
                Map<String, AusJDBCProvider> map = new ConcurrentHashMap<String, AusJDBCProvider>();
                while (results.next()) {
                    map.put(results.getString("name_version"),
                            new AusJDBCProvider(results.getLong("id"),
                                    results.getLong("sversion_id"),
                                    results.getString("name_version"),
                                    results.getString("impl_class_name"),
                                    results.getString("driver_lib_path"),
                                    results.getString("custom_properties"),
                                    results.getString("description")));
                }
                return map;
            }
        };
    }

    /**
     * Initialize the data.
     */
    @Override
    public final void init() {
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("init ENTER");
        }

        //Define temporary variables for carrying out initialization.
        Map<String, AusJDBCProvider> jdbcProviderDataMapTmp;

        //<jdbcProviderId,jdbcProviderName>
        Map<Long, String> jdbcProviderIdToNameMapTmp;

        try {

            jdbcProviderDataMapTmp = (Map<String, AusJDBCProvider>) dataSource.executeQuery(
                    GET_ALLJDBC_PROVIDRS_QUERY, new Object[]{}, getJDBCProviderDataMapper());

            // The reverse map is derived from the loaded providers. For example, a provider with
            // id 4 and name_version N gives the entry 4 -> N. Providers dropped as duplicate names
            // do not appear in it.
            jdbcProviderIdToNameMapTmp = prepareIdToNameMap(jdbcProviderDataMapTmp);

        } catch (DMException e) {
            //set status of DAO to fail.
            setStatus(DataMgr.Status.FAIL);
            // On failure, the previous maps are kept, which means null if nothing has loaded yet.
            LOGGER.error("init Error initializing AusExtJDBCProviderDAO", e);
            return;
        }

        //Mark ds as ready to be used.
        setStatus(DataMgr.Status.OKAY);

        //Get the write lock before updating.
        lock.acquireWriteLock();
        // Both maps are swapped together under the write lock, so holders of the lock always see a
        // matching name map and id map.
        try {
            //mark the initialization complete by updating the actual jdbcProvider data object reference.
            this.jdbcProviderMap = jdbcProviderDataMapTmp;

            this.jdbcProviderIdToNameMap = jdbcProviderIdToNameMapTmp;

        } finally {
            lock.releaseWriteLock();
        }
        if (LOGGER.isFinerEnabled()) {
            LOGGER.finer("init EXIT");
        }
    }

    private Map<Long, String> prepareIdToNameMap(Map<String, AusJDBCProvider> jdbcProviderDataMapTmp) {
        Map<Long, String> jdbcIdToNameMap = new ConcurrentHashMap<Long, String>();
        for (AusJDBCProvider ausJDBCProvider : jdbcProviderDataMapTmp.values()) {
            jdbcIdToNameMap.put(ausJDBCProvider.getId(), ausJDBCProvider.getNameVersion());
        }
        return jdbcIdToNameMap;
    }

    /**
     * Update the dao on DB change event.
     * @param event object containing the event details.
     */
    @Override
    public final void updateDAO(DAOTableEvent event) {
        final Long id = event.getKey();
        AusJDBCProvider oldEntry = null;
        AusJDBCProvider newEntry = null;

        if (event.getTableName().equals(ZR_EXT_JDBC_PROVIDER) && event.getOperation() != null) {
            try {
                //Acquire writelock.
                lock.acquireWriteLock();

                if (event.getOperation().equals(DAOReplicationEvent.OperationType.DELETE)) {
                    //Get jdbc provider name for this id.
                    String jdbcName = this.jdbcProviderIdToNameMap.get(id);

                    //Get the object for corresponding name
                    oldEntry = jdbcName == null ? null : this.jdbcProviderMap.get(jdbcName);

                    //if object exists delete it.
                    if (oldEntry != null) {
                        // Both maps are cleared together, and only when the id resolves to a
                        // cached provider. An unknown id leaves the cache unchanged.
                        this.jdbcProviderMap.remove(jdbcName);
                        this.jdbcProviderIdToNameMap.remove(id);
                    }
                }else {
                    // The by-id query gives zero or one rows. Zero rows leaves the cache
                    // unchanged, and listeners then receive two nulls.
                    try {

                        //Get data for updated/added jdbc provider(s).
                        Map<String, AusJDBCProvider> updatedJdbcDataMap = (Map<String, AusJDBCProvider>) dataSource.executeQuery(
                                                                            GET_JDBC_PROVIDRBYID_QUERY, new Object[]{id}, getJDBCProviderDataMapper());

                        //Update the AusJDBCProvider object. Usually it will be only one but catering for more.
                        if (updatedJdbcDataMap != null) {
                            for (AusJDBCProvider ausJDBCProvider : updatedJdbcDataMap.values()) {
                                newEntry = ausJDBCProvider;
                                // Put returns the object previously stored under this name, which
                                // becomes the old entry. With several rows, only the last pair
                                // reaches the listeners.
                                oldEntry = this.jdbcProviderMap.put(ausJDBCProvider.getNameVersion(), ausJDBCProvider);
                                String oldName = this.jdbcProviderIdToNameMap.put(ausJDBCProvider.getId(), ausJDBCProvider.getNameVersion());
                                if (oldName != null && !oldName.equals(ausJDBCProvider.getNameVersion())) {
                                    oldEntry = this.jdbcProviderMap.remove(oldName);
                                }
                            }
                        }

                    } catch (DMException e) {
                        LOGGER.error("Error while updating cache for change in table " + ZR_EXT_JDBC_PROVIDER +
                                " For id=" + id + " Exception:" + e.getMessage());
                        // A failed read reloads the whole provider cache, and the old and new
                        // entries remain null.
                        reinit();
                    }
                }
            } finally {
                // The lock is released before listeners are called, so they never run under this
                // DAO's write lock.
                lock.releaseWriteLock();
            }
            //call update listener.
            updateListeners(oldEntry, newEntry);
        }
    }

    /**
     * Get the JDBC provider information for given AusJDBCProvider name.
     * @param name jdbc provider name.
     * @return AusJDBCProvider object , may return null if not found.
     */
    @SMConsole(description = "Get JDBC Provider Information by provider name")
    public AusJDBCProvider getJDBCProviderInfoByName(String name) {
        // Returns null when no provider has this name.
        return jdbcProviderMap.get(name);
    }

    @SMConsole(description = "Get names of all the JDBC Providers")
    public Set<String> getAllJDBCProviderNames() {
        // This is a live view of the current map. It shows later inserts and deletes, but not a
        // map installed by a later init.
        return jdbcProviderMap.keySet();
    }
}
