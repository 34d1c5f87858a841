/*
 * Caches the rows of the tmconfdata table in memory, keyed by each row's key column, and serves
 * lookups such as the global minimum TLS version. init loads the full table through the mapper
 * from getResultSetMapper and swaps the map in under the inherited write lock. updateDAO then
 * applies single-row replication events to that map under the same lock and notifies listeners
 * with the old and new entries. getTMConfig reads one row straight from the database and is reused
 * by updateDAO for inserts and updates.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.TMConfData;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class TMConfDataDAO extends DataAccessObject {

    private final Logger logger = Logger.getLogger(TMConfDataDAO.class);

    protected static final String TMCONFDATA_TABLE = "tmconfdata";
    protected static final String GET_ALLTMCONFDATA_QUERY  = "select * from " + TMCONFDATA_TABLE;
    protected static final String GET_ALLTMCONFDATA_QUERY_BY_ID   = "select * from " + TMCONFDATA_TABLE + " where id = ?";
    protected static final String MIN_TLS_VERSION_KEY = "TLS_VERSION";

    private Map<String, TMConfData> tmConfDataMap;


    public TMConfDataDAO() {
        super(true);
    }

    @Override
    public void init() {
        logger.finer("init ENTER");
        Map<String, TMConfData> tmConfDataMapTmp = null;
        try {
            tmConfDataMapTmp = (Map<String, TMConfData>) dataSource.executeQuery(GET_ALLTMCONFDATA_QUERY,
                                                                                 new Object[]{}, getResultSetMapper());
        } catch (DMException e) {
            // On a DMException the status becomes FAIL and the map keeps whatever value it already
            // had.
            setStatus(DataMgr.Status.FAIL);
            logger.error("init Error initializing TMConfDataDAO", e);
            return;
        }

        setStatus(DataMgr.Status.OKAY);
        this.lock.acquireWriteLock();
        try {
            tmConfDataMap = tmConfDataMapTmp;
        } finally {
            this.lock.releaseWriteLock();
        }

        logger.finer("init EXIT");

    }

    /**
     * Maps every row to a TMConfData keyed by the key column; if two rows share a key, the later
     * row replaces the earlier one. An empty result gives an empty map, not null.
     */
    protected ResultSetMapper getResultSetMapper() {
        return new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet results) throws SQLException, DMException {
                Map<String, TMConfData> tmConfResultsMap = new ConcurrentHashMap<>();
                while (results.next()) {
                    String tmConfDatakey=results.getString("key");
                    tmConfResultsMap.put(tmConfDatakey, new TMConfData(
                                                results.getLong("id"),
                                                tmConfDatakey,
                                                results.getString("keytype"),
                                                results.getString("value")));
                }
                return tmConfResultsMap;
            }

        };
    }

    @Override
    public List<String> getDependentTables() {
        return Arrays.asList(TMCONFDATA_TABLE);
    }

    @Override
    protected Object getMainCollection() {
        // Hands out a shallow copy so callers cannot add or remove entries in the cached map.
        return new HashMap<>(tmConfDataMap);
    }

    @Override
    public void updateDAO(DAOTableEvent tableEvent) {

        if(logger.isFinerEnabled()) {
            logger.finer("updateDAO(" + tableEvent + ") ENTER");
        }
        String tableName = tableEvent.getTableName();
        long id = tableEvent.getKey();
        DAOReplicationEvent.OperationType operationType = tableEvent.getOperation();

        TMConfData newObject = null;
        TMConfData oldObject = null;

        if (TMCONFDATA_TABLE.equalsIgnoreCase(tableName)) {
            try {
                lock.acquireWriteLock();
                // The whole switch runs under the write lock, including the database read that
                // getTMConfig does for inserts and updates.
                switch (operationType) {
                    case DELETE:
                        // A delete event carries only the row id while the map is keyed by name,
                        // so the entry is found by scanning the values for a matching id.
                        Optional<TMConfData> deletedTmConfDataOptional = this.tmConfDataMap.values().stream()
                            .filter(tmConfData -> tmConfData.getTmConfigurationId() == id).findFirst();
                        if(deletedTmConfDataOptional.isPresent()) {
                            TMConfData deletedTmConfData = deletedTmConfDataOptional.get();
                            oldObject = tmConfDataMap.remove(deletedTmConfData.getTmConfigurationName());
                        }
                        else {
                            logger.error("updateDAO - deleted record with id" + id + " not found");
                        }
                        break;
                    case UPDATE:
                    case INSERT:
                        // Inserts and updates share one path: the row is re-read by id, and
                        // nothing changes if it is no longer there or the read fails.
                        TMConfData newConfigData = getTMConfig(id);
                        if(newConfigData != null) {
                            newObject = newConfigData;
                            // The previous entry is looked up by id before the put so that a
                            // rename is still found. Example: id 7 renamed from A to B; the put
                            // under B returns null, the lookup finds the A entry, its name
                            // differs, so A is removed and reported as the old object. Without a
                            // rename, put returns the replaced entry directly.
                            Optional<TMConfData> previousTmConfDataOptional = this.tmConfDataMap.values().stream()
                                .filter(tmConfData -> tmConfData.getTmConfigurationId() == id).findFirst();
                            oldObject = tmConfDataMap.put(newConfigData.getTmConfigurationName(), newConfigData);                            
                            if (previousTmConfDataOptional.isPresent()) {
                                TMConfData previousTmConfData = previousTmConfDataOptional.get();
                                if (!previousTmConfData.getTmConfigurationName().equals(newConfigData.getTmConfigurationName())) {
                                    tmConfDataMap.remove(previousTmConfData.getTmConfigurationName());
                                    oldObject = previousTmConfData;
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }
            } finally {
                this.lock.releaseWriteLock();
            }

            // Listeners are called only when something changed; an unmatched delete or a failed
            // lookup sends nothing.
            if (oldObject != null || newObject != null) {
                updateListeners(oldObject, newObject);
            }
        }
    }

    @SMConsole(parameterNames = "configId", description = "Get the TM Configuration object for the given ID")
    public TMConfData getTMConfig(long configId) {
        TMConfData tmConfData = null;
        Map<String, TMConfData> tmConfDataMapTmp = null;
        try {
            tmConfDataMapTmp = (Map<String, TMConfData>) dataSource.executeQuery(GET_ALLTMCONFDATA_QUERY_BY_ID,
                                new Object[]{configId}, getResultSetMapper());
        } catch (DMException e) {
            setStatus(DataMgr.Status.FAIL);
            logger.error("getTMConfig Error", e);
        }
        if (MapUtils.isNotEmpty(tmConfDataMapTmp)) {
            tmConfData = (TMConfData) tmConfDataMapTmp.values().toArray()[0];
        }
        return tmConfData;
    }

    @SMConsole(description = "Get the Global Minimum TLS Version")
    public String getGlobalMinimumTLSVersion() {
        // Reads the cached entry under the TLS_VERSION key; a missing entry or a blank value
        // throws IllegalArgumentException instead of returning null.
        TMConfData tmConfData = tmConfDataMap.get(MIN_TLS_VERSION_KEY);
        if(tmConfData != null) {
            String minGlobalTLSVersion = tmConfData.getTmConfigurationValue();
            if (StringUtils.isNotBlank(minGlobalTLSVersion)) {
                return minGlobalTLSVersion;
            }
        }
        throw new IllegalArgumentException("GLOBAL Minimum TLS Version not found");
    }
}
