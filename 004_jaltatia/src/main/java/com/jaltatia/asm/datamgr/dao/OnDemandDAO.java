/*
 * Runs one-off lookups against two JDBC data sources: a general one for names, comm profile set
 * IDs, the instance count and SIP device data, and a local one for the name/value rows of
 * asmlocalparm. Each query method pairs a SQL string with an anonymous ResultSetMapper that turns
 * the ResultSet into its return value. Failures are caught and logged, and the method then returns
 * a fallback (unknownName, an empty set, null, 0 or false) instead of throwing. The data sources
 * come from DMFactory unless a JUnit run has set an override through the static setters.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.dao.jdbc.DAOResult;
import com.jaltatia.asm.datamgr.dao.jdbc.JDBCBasedDAO;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.objectapi.NameableDBObject;
import com.jaltatia.asm.datamgr.objectapi.ppm.AsmSipDeviceData;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains DAO routines for ASM Data elements that may or may not exist.
 */
public class OnDemandDAO {

    /**
     * The default value returned by getName()
     */
    public static final String unknownName = "<Not Named>";

//------------------------------------------------------------------------------
// Static Data
//------------------------------------------------------------------------------
    private static final Logger log = AsmLogger.getLogger(OnDemandDAO.class);

    /**
     * Used for unit testing
     */
    private static JDBCBasedDAO asmDataSource = null;
    /**
     * Like asmDataSource, this stays null outside tests, so getAsmLocalDataSource falls through to
     * DMFactory.
     */
    private static JDBCBasedDAO asmLocalDataSource = null;

    /**
     * Only allowed when AsmCommon.jUnitEnvironment is set, so production code cannot replace the
     * factory data source. Passing null restores the factory lookup.
     */
    public static void setAsmDataSource(final JDBCBasedDAO dataSource) {
        if (!AsmCommon.jUnitEnvironment) {
            throw new IllegalArgumentException(
                    "Attempt to set \"asm\" DataSource outside JUnit!");
        }
        asmDataSource = dataSource;
    }

    /**
     * Same guard as setAsmDataSource, applied to the source used for asmlocalparm reads and
     * writes.
     */
    public static void setAsmLocalDataSource(final JDBCBasedDAO dataSource) {
        if (!AsmCommon.jUnitEnvironment) {
            throw new IllegalArgumentException(
                    "Attempt to set \"asmlocal\" DataSource outside JUnit!");
        }
        asmLocalDataSource = dataSource;
    }

    /**
     * An override set by a test wins. Otherwise the DMFactory singleton is asked on every call
     * rather than cached here.
     */
    private static JDBCBasedDAO getAsmDataSource() {
        if (asmDataSource != null) {
            return asmDataSource;
        }
        return DMFactory.getInstance().getDataSource();
    }

    private static JDBCBasedDAO getAsmLocalDataSource() {
        if (asmLocalDataSource != null) {
            return asmLocalDataSource;
        }
        return DMFactory.getInstance().getLocalDataSource();
    }

//------------------------------------------------------------------------------
// Inner Classes
//------------------------------------------------------------------------------
    protected static final ResultSetMapper getFieldMapper(final String field) {
        return new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                String name = unknownName;
                if (rs.next()) {
                    name = rs.getString(field);
                }
                return name;
            }
        };
    }

    /**
     * Collects every row's cscommprofilesetid into a HashSet, so duplicates from the joins
     * collapse into one entry. An empty result gives an empty set, never null.
     */
    protected static final ResultSetMapper getCommProfileSetMapper() {
        return new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                Set<Long> commProfileSetIds = new HashSet<Long>();

                while (rs.next()) {
                    commProfileSetIds.add(rs.getLong("cscommprofilesetid"));
                }
                return commProfileSetIds;
            }
        };
    }

    /**
     * Returns null when the query yields no row. numAsmInstances turns that null into 0.
     */
    protected static final ResultSetMapper getAsmInstanceCountMapper() {
        return new ResultSetMapper() {

            @Override
            public Object mapResults(ResultSet rs)
                    throws SQLException, DMException {
                Integer count = null;

                if (rs.next()) {
                    count = rs.getInt("count");
                }

                return count;
            }
        };
    }
    
//------------------------------------------------------------------------------
// OnDemand Queries
//------------------------------------------------------------------------------
    protected static String getFieldSqlStmt(String field, String table, Long id) {
        return "SELECT " + field + " FROM " + table + " WHERE id = " + id;
    }

    public static String getName(String table, Long id) {
        return getField("name", table, id);
    }

    /**
     * Binds no parameters, because id is already part of the statement text. The result is
     * unknownName when no row matches or the query throws. It is null when the matching row's
     * column is NULL.
     */
    public static String getField(final String field, final String table,
            final Long id) {
        String name = unknownName;
        String sqlStmt = getFieldSqlStmt(field, table, id);
        Object[] params = {};

        try {
            name = (String) getAsmDataSource().executeQuery(sqlStmt, params,
                    getFieldMapper(field));
        } catch (DMException e) {
            log.error("Unable to obtain name.", e);
        }

        return name;
    }

    /**
     * Lets the object supply its own column, table and id, so callers need not know where its
     * label is stored.
     */
    public static String getName(NameableDBObject namedObject) {
        return getField(namedObject.getFieldName(), namedObject.getTableName(),
                namedObject.getId());
    }

    @SuppressWarnings("unchecked")
    public static Set<Long> getCPSetIdsForESH(Long asmAppId) {
        Object[] params = {asmAppId};

        Set<Long> commProfileSetIds = new HashSet<Long>();

        try {
            commProfileSetIds = (Set<Long>) getAsmDataSource().executeQuery(
                    getSetIdsForESH, params, getCommProfileSetMapper());
        } catch (DMException e) {
            log.error("Error obtaining the list of CommProfileSet IDs for AsmApplication " + asmAppId, e);
        }

        return commProfileSetIds;
    }

    @SuppressWarnings("unchecked")
    public static Set<Long> getCPSetIdsForAppSetAssign(Long appsetId) {
        Object[] params = {appsetId, appsetId};

        Set<Long> commProfileSetIds = new HashSet<Long>();

        try {
            commProfileSetIds = (Set<Long>) getAsmDataSource().executeQuery(
                    getSetIdsForAppSetAssign, params,
                    getCommProfileSetMapper());
        } catch (DMException e) {
            log.error("Error obtaining the list of CommProfileSet IDs for AsmApplicationSet " + appsetId, e);
        }

        return commProfileSetIds;
    }

    /**
     * Synchronized on the class together with updateAsmParam, so a read never interleaves with the
     * update-then-insert sequence.
     */
    public static synchronized String readAsmParam(
            final String parameterName) {
        String parameterValue = null;
        String sqlStmt = "SELECT value FROM asmlocalparm WHERE name = ?";
        Object[] params = {parameterName};

        try {
            // The shared field mapper returns the unknownName constant itself when no row has this
            // name, and that is turned into null here, as it is when the query throws.
            parameterValue = (String) getAsmLocalDataSource().executeQuery(
                    sqlStmt, params, getFieldMapper("value"));
            if (parameterValue == unknownName) {
                parameterValue = null;
            }
        } catch (DMException e) {
            log.error("Unable to read parameter from asmlocalparm.", e);
        }

        return parameterValue;
    }

    /**
     * Runs an upsert in two steps: update first, then insert only if no row matched. Holding the
     * class lock keeps two callers in this JVM from both inserting the same name. It returns true
     * whenever neither statement throws.
     */
    public static synchronized boolean updateAsmParam(
            final String parameterName, final String parameterValue) {
        try {
            String sqlStmt = "UPDATE asmlocalparm SET value=? WHERE name=?";
            Object[] params = {parameterValue, parameterName};
            DAOResult result = getAsmLocalDataSource().executeUpdate(sqlStmt,
                    params);

            // No existing row was updated, so insert a new one
            if (result.empty()) {
                sqlStmt = "INSERT INTO asmlocalparm (name, value) VALUES (?, ?)";
                params = new Object[]{parameterName, parameterValue};

                result = getAsmLocalDataSource().executeUpdate(sqlStmt, params);
            }

            return true;
        } catch (DMException e) {
            log.error("could not update asmlocalparm table", e);
            return false;
        }
    }

    /**
     * Reports 0 both when the count query fails and when it returns no row. The failure is logged
     * only at finest level, because an empty database still loading is expected to fail here.
     */
    public static int numAsmInstances() {
        String fcn_name = "numAsmInstances";

        try {
            Object[] params = {};

            Integer count = (Integer) getAsmDataSource().executeQuery(
                    getAsmInstanceCount, params, getAsmInstanceCountMapper());
            return count == null ? 0 : count.intValue();
        } catch (DMException e) {
            if (log.isFinestEnabled()) {
                log.finest(
                        "numAsmInstances: error obtaining asm instance count from db. This is normal if the database is empty and has" +
                        " not finished initial load", e);
            }
            return 0;
        }
    }

    /**
     * Builds one AsmSipDeviceData per row, in result-set order. The datavalue column is already
     * resolved by the CASE in getAnySipDeviceData. No rows gives an empty list.
     */
    protected static final ResultSetMapper getAnyDeviceDataMapper() {
        return new ResultSetMapper() {
            @Override
            public Object mapResults(ResultSet rs) throws SQLException {
                ArrayList<AsmSipDeviceData> deviceDataList = new ArrayList<AsmSipDeviceData>();
                AsmSipDeviceData deviceData = null;

                while (rs.next()) {
                    deviceData = new AsmSipDeviceData(
                            rs.getLong("id"),
                            rs.getLong("device_id"),
                            rs.getString("datacategory"),
                            rs.getString("dataname"),
                            rs.getTimestamp("updatedatetime"),
                            rs.getString("datavalue"));
                    deviceDataList.add(deviceData);
                }

                return deviceDataList;
            }
        };
    }

    @SuppressWarnings("unchecked")
    public static List<AsmSipDeviceData> getAnyDeviceData(Long deviceId, String category, String name) {
        final String fcn_name = "getAnyDeviceData";
        // Timing is recorded only when finer logging is on, so nanos stays 0 and is never read
        // otherwise.
        Boolean isFiner = log.isFinerEnabled();
        long nanos = 0;

        if (isFiner) {
            log.finer(fcn_name + ": Enter with deviceId: " + deviceId + ", category: " + category + ", and name: " + name);
            nanos = System.nanoTime();
        }

        // Stays null if the query throws, so callers must handle null (error) as well as an empty
        // list (no rows).
        List<AsmSipDeviceData> deviceDataList = null;
        List<Object> paramList = new ArrayList<Object>(3);
        paramList.add(deviceId);
        String query = getAnySipDeviceData;

        if (category != null) {
            query += " AND datacategory = ?";
            paramList.add(category);
        }

        if (name != null) {
            query += " AND dataname = ?";
            paramList.add(name);
        }

        try {
            deviceDataList = (List<AsmSipDeviceData>) getAsmDataSource().executeQuery(
                    query, paramList.toArray(), getAnyDeviceDataMapper());
        } catch (DMException e) {
            log.error(fcn_name + ": error obtaining AsmSipDeviceData for deviceId: " + deviceId + ", category: " + category + ", and name: " + name, e);
        }

        if (isFiner) {
            log.finer(fcn_name + ": Leave: SQL query for deviceId: " + deviceId + ", category: " + category
                    + ", and name: " + name + " took " + (System.nanoTime() - nanos) + " nsec.");
        }
        return deviceDataList;
    }

//------------------------------------------------------------------------------
// OnDemand Queries String constants
//------------------------------------------------------------------------------
    protected static final String getSetIdsForESH = "SELECT cscommprofilesetid FROM cscommprofile cs "
            + "JOIN asmcommprofile asm ON asm.id=cs.id "
            + "JOIN asmappsetassign appset ON (asm.origappset_id = appset.appset_id OR asm.termappset_id = appset.appset_id) "
            + "AND appset.application_id = ?";
    protected static final String getSetIdsForAppSetAssign = "SELECT cscommprofilesetid FROM cscommprofile cs "
            + "JOIN asmcommprofile asm ON asm.id=cs.id "
            + "WHERE (origappset_id = ? OR termappset_id = ?)";
    /**
     * Its count column is read by getAsmInstanceCountMapper under the label "count".
     */
    protected static final String getAsmInstanceCount = "SELECT count(*) FROM asminstance";
    /**
     * Takes datavalue_64k when it is non-null and falls back to datavalue otherwise. The statement
     * ends at the device_id condition so that getAnyDeviceData can append AND clauses.
     */
    protected static final String getAnySipDeviceData =
            "SELECT id, device_id, datacategory, dataname, updatedatetime, "
            + " CASE WHEN datavalue_64k IS NULL THEN datavalue ELSE datavalue_64k END AS datavalue"
            + " FROM asmsipdevicedata"
            + " WHERE device_id = ?";
}
