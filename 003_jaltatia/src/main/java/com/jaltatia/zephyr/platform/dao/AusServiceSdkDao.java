/*
 * Loads every zr_service_version row into a map from application name to its SDK version and
 * build. init runs the full query and swaps the map in under the write lock. updateDAO does
 * nothing, so the cached map changes only when init runs again. getSdkVersionByApplicationName
 * does not read that cache; it queries the database on each call.
 */
package com.jaltatia.zephyr.platform.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.zephyr.platform.dal.api.objectapi.AusServiceSdk;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.collections.MapUtils;

/**
 * This class provides an abstraction of the database and is responsible for
 * retrieving the SDK versions of the services.
 */

public class AusServiceSdkDao  extends DataAccessObject {
    
    private static final Logger LOG = AsmLogger.getLogger(AusServiceSdkDao.class);

    protected static final String SERVICE_VERSION = "zr_service_version";

    /**
     * There is no filter, so every service version row is read. Rows that share an
     * application_name collapse into one map entry.
     */
    protected static final String GET_ALL_SERVICES =
            "SELECT service_version_table.service_id,service_version_table.application_name," +
            "service_version_table.sdk_version,service_version_table.sdk_build " +
            "FROM zr_service_version service_version_table";
    
    protected static final String GET_SDK_VERSION =
            "SELECT service_version_table.service_id,service_version_table.application_name," +
            "service_version_table.sdk_version,service_version_table.sdk_build " +
            "FROM zr_service_version service_version_table " +
            "WHERE service_version_table.application_name = ?";

    private Map<String, AusServiceSdk> appNameToServiceSdkVersionMap;

    public AusServiceSdkDao() {
        super(true);
    }


    protected ResultSetMapper getappNameToServiceSdkVersionMapper() {
        return new ResultSetMapper() {

            // Keys each row by application_name, and a later row overwrites an earlier one with
            // the same name. ConcurrentHashMap rejects null keys, so every row needs a non-null
            // application_name.
            public Map<String, AusServiceSdk> mapResults(ResultSet results) throws SQLException, DMException {
                Map<String, AusServiceSdk> tmpMap = new ConcurrentHashMap<String, AusServiceSdk>();
                while (results.next()) {
                    String appName = (String) results.getObject("application_name");
                    AusServiceSdk serviceSdk = new AusServiceSdk(appName, results.getString("sdk_version"),results.getString("sdk_build"));
                    tmpMap.put(appName, serviceSdk);
                }
                return tmpMap;
            }
        };
    }
    
    @Override
    public List<String> getDependentTables() {
        return Arrays.asList(new String[] {
                SERVICE_VERSION
        });
    }

    @Override
    protected Object getMainCollection() {
        return getAppNameToServiceSdkVersionMap();
    }
    
    
    /**
     * Method for updating DAOs on changes in DB tables
     */
    @Override
    public void updateDAO(DAOTableEvent tableEvent) {
        // nothing to update
    }

    @Override
    public void init() {
        Map<String, AusServiceSdk> tmpappNameToServiceSdkVersionMap = null;
        try {
            final Object[] params = new Object[] {};
            tmpappNameToServiceSdkVersionMap = (Map<String, AusServiceSdk>) this.dataSource
                .executeQuery(GET_ALL_SERVICES, params,
                        getappNameToServiceSdkVersionMapper());
        } catch (DMException e) {
            // On failure the status becomes FAIL, an alarm is raised, and the existing map is left
            // unchanged.
            setStatus(DataMgr.Status.FAIL);
            LOG.error("Error initializing " + this.getClass().getSimpleName(), e);
            GenericAlarmHandler.handleFailureEvent(this, e);
            return;
        }
        setStatus(DataMgr.Status.OKAY);
        this.lock.acquireWriteLock();
        try {
            setAppNameToServiceSdkVersionMap(tmpappNameToServiceSdkVersionMap);
        } finally {
            this.lock.releaseWriteLock();
        }
    }

    /**
     * Gets the relevant sdk version corresponding to the application name
     */
    @SMConsole(description = "Given the application name, find the sdk version which has this application name.", parameterNames = "applicationName")
    public String getSdkVersionByApplicationName(String applicationName) {
        // The mapper keys by application name, so the result holds at most one entry. Example: two
        // rows for app x with versions 1.0 then 2.0 leave only the 2.0 entry. Returns null when no
        // row matches or when the query fails, which is logged.
        String sdkVersion = null;
        final Object[] params = {applicationName};
        Map<String, AusServiceSdk> tmpMap = null;
        try {
        tmpMap = (Map<String, AusServiceSdk>) this.dataSource
            .executeQuery(GET_SDK_VERSION, params,
                    getappNameToServiceSdkVersionMapper());
            if ((MapUtils.isNotEmpty(tmpMap))) {
                for(AusServiceSdk serviceSdk : tmpMap.values()) {
                    sdkVersion = serviceSdk.getsdkVersion();
                }
            }

        } catch (DMException e) {
            LOG.error("Unable to find sdk version for given application name : " + applicationName, e);    
        }

        return sdkVersion;
    }

    /**
     * Returns the field itself, not a copy. It is null before a successful init.
     */
    public Map<String, AusServiceSdk> getAppNameToServiceSdkVersionMap() {
        return appNameToServiceSdkVersionMap;
    }


    public void setAppNameToServiceSdkVersionMap(Map<String, AusServiceSdk> appNameToServiceSdkVersionMap) {
        this.appNameToServiceSdkVersionMap = appNameToServiceSdkVersionMap;
    }

}
