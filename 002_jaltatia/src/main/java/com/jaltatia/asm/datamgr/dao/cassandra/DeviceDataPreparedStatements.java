/*
 * Builds the CQL text for each DeviceDataPreparedStatementType against the device table and hands
 * it, with the caller's keyspace builder, to the inherited prepareQuery. Static strings supply the
 * column lists, the table name and WHERE clauses keyed on a growing prefix of acpid, datacategory,
 * devicehandle and dataname. prepareStatement switches on the query type, joins those pieces in a
 * StringBuilder and returns whatever prepareQuery yields. The order of columns and WHERE fields in
 * each string is the order callers must bind values in.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

/**
 * The generic argument ties this class to the device-data query enum, and the constructor passes
 * that enum class up to the superclass along with the session DAO.
 */
public class DeviceDataPreparedStatements extends PreparedStatements<DeviceDataPreparedStatementType> {

    /**
     * Used both as a plain column name and inside TOKEN() expressions, so renaming it changes
     * every query built here.
     */
    public static final String ACP_ID = "acpid";
    private static final String SET = " SET ";

    /**
     * Every query built here contains the literal __KEYSPACE__ token rather than a real keyspace
     * name, and the keyspace builder travels with the text into prepareQuery.
     */
    public static final String DEVICE_CF = "__KEYSPACE__.device";

    /**
     * Eight columns, matching the eight bind markers of ADD_DEVICE; their order is the bind order.
     */
    private static final String ALL_DEVICE_DATA_FIELDS =
        ACP_ID + ", " +
        "datacategory, " +
        "devicehandle, " +
        "dataname, " +
        "datavalue, " +
        "ownercsuserid, " +
        "createddatetime, " +
        "updatedatetime";

    /**
     * Same eight columns with families appended last, matching the nine markers of
     * GLOBAL_ADD_DEVICE.
     */
    private static final String ALL_DEVICE_DATA_FIELDS_WITH_FAMILIES =
        ACP_ID + ", " +
        "datacategory, " +
        "devicehandle, " +
        "dataname, " +
        "datavalue, " +
        "ownercsuserid, " +
        "createddatetime, " +
        "updatedatetime, " +
        "families";

    /**
     * The eight base columns plus is_global_migrated, read by both migration queries.
     */
    private static final String ALL_DEVICE_DATA_FIELDS_WITH_IS_GLOBAL_MIGRATED =
            ACP_ID + ", " +
            "datacategory, " +
            "devicehandle, " +
            "dataname, " +
            "datavalue, " +
            "ownercsuserid, " +
            "createddatetime, " +
            "updatedatetime, " +
            "is_global_migrated";

    /**
     * Five-column projection for the SMEM reads: it leaves out datacategory, ownercsuserid and
     * createddatetime.
     */
    public static final String SMEM_DEVICE_DATA_FIELDS =
            ACP_ID + ", " +
            "devicehandle, " +
            "dataname, " +
            "datavalue, " +
            "updatedatetime";

    /**
     * Seven columns without createddatetime; since a CQL INSERT is an upsert, an existing row
     * keeps its created time when UPDATE_DEVICE writes it.
     */
    private static final String UPDATE_DEVICE_DATA_FIELDS =
        ACP_ID + ", " +
        "datacategory, " +
        "devicehandle, " +
        "dataname, " +
        "datavalue, " +
        "ownercsuserid, " +
        "updatedatetime";

    /**
     * Eight columns with families last, bound in this order by GLOBAL_UPDATE_DEVICE.
     */
    private static final String GLOBAL_UPDATE_DEVICE_DATA_FIELDS =
        ACP_ID + ", " +
        "datacategory, " +
        "devicehandle, " +
        "dataname, " +
        "datavalue, " +
        "ownercsuserid, " +
        "updatedatetime," +
        "families" ;

    /**
     * Base columns without datavalue, for listing a partition's rows without loading their values.
     */
    private static final String DEVICE_DATA_NO_VALUE_FIELDS =
        ACP_ID + ", " +
        "datacategory, " +
        "devicehandle, " +
        "dataname, " +
        "ownercsuserid, " +
        "createddatetime, " +
        "updatedatetime";

    private static final String INSERT_DEVICE_QRY = "INSERT INTO " + DEVICE_CF;
    private static final String DELETE_DEVICE_QRY = "DELETE FROM " + DEVICE_CF;

    /**
     * Filters on datacategory across the whole table, hence ALLOW FILTERING; binds category then
     * row limit.
     */
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_DATACATEGORY_AND_LIMIT = "SELECT " + SMEM_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE datacategory=? LIMIT ? ALLOW FILTERING";

    /**
     * Pages across partitions: binding the last acpid seen returns rows from partitions whose
     * token follows it; binds acpid, category, limit.
     */
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_AND_DATACATEGORY_AND_LIMIT = "SELECT " + SMEM_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE TOKEN(" + ACP_ID + ") > TOKEN(?) AND datacategory=? LIMIT ? ALLOW FILTERING";

    /**
     * Reads one partition's rows for a category from a start handle upward, with no upper bound or
     * limit; binds acpid, category, handle.
     */
    public static final String GET_DEVICE_QRY_FOR_SMEM_FOR_ACPID_DATACATEGORY_AND_HANDLE_RANGE = "SELECT " + SMEM_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE " + ACP_ID + " = ? AND datacategory = ? AND " +
                "deviceHandle >= ?";

    /**
     * Binds raw token values for a half-open range, so ranges such as [0,100) and [100,200) share
     * no partition; binds start, end, category, limit.
     */
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_START_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT = "SELECT " + SMEM_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE TOKEN(" + ACP_ID + ") >= ? AND TOKEN(" + ACP_ID + ") < ? AND datacategory=? LIMIT ? ALLOW FILTERING";

    /**
     * Resumes inside a token range just after a given acpid while keeping the exclusive end token;
     * binds acpid, end token, category, limit.
     */
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_NEXT_ACPID_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT = "SELECT " + SMEM_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE TOKEN(" + ACP_ID + ") > TOKEN(?) AND TOKEN(" + ACP_ID + ") < ? AND datacategory=? LIMIT ? ALLOW FILTERING";

    /**
     * Open-ended variant with only a lower token bound; binds start token, category, limit.
     */
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_START_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT = "SELECT " + SMEM_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE TOKEN(" + ACP_ID + ") >= ? AND datacategory=? LIMIT ? ALLOW FILTERING";

    /**
     * Open-ended variant with only an exclusive upper token bound; binds end token, category,
     * limit.
     */
    public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_END_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT = "SELECT " + SMEM_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE TOKEN(" + ACP_ID + ") < ? AND datacategory=? LIMIT ? ALLOW FILTERING";

    /**
     * Full-column read of handles in the half-open range [start, end) inside one acpid and
     * category.
     */
    public static final String GET_DEVICE_QRY_FOR_SMGR_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE = "SELECT " + ALL_DEVICE_DATA_FIELDS +
                " FROM " + DEVICE_CF + " WHERE " + ACP_ID + " = ? AND datacategory = ? AND " +
                "deviceHandle >= ? AND deviceHandle < ?";

    /**
     * Bare SELECT with no WHERE; prepareStatement appends the key clause that picks the scope.
     */
    public static final String GET_DEVICE_QRY = "SELECT " + ALL_DEVICE_DATA_FIELDS + " FROM " + DEVICE_CF;

    public static final String GET_DEVICE_QRY_WITH_FAMILIES = "SELECT " + ALL_DEVICE_DATA_FIELDS_WITH_FAMILIES + " FROM " + DEVICE_CF;

    public static final String GET_DEVICE_QRY_NO_VALUES = "SELECT " + DEVICE_DATA_NO_VALUE_FIELDS +
        " FROM " + DEVICE_CF;

    private static final String UPDATE_DEVICE_QRY = "UPDATE " + DEVICE_CF;

    /**
     * The WHERE clauses below bind acpid, then datacategory, then devicehandle, then dataname,
     * each adding one more key field.
     */
    private static final String ONE_WHERE_CLAUSE_FIELD = " WHERE " + ACP_ID + "=?";

    private static final String TWO_WHERE_CLAUSE_FIELDS = " WHERE " +
        ACP_ID + "=?" + " AND " +
        "datacategory" + "=?";

    private static final String THREE_WHERE_CLAUSE_FIELDS = " WHERE " +
        ACP_ID + "=?" + " AND " +
        "datacategory" + "=?" + " AND " +
        "devicehandle" + "=?";

    private static final String FOUR_WHERE_CLAUSE_FIELDS = " WHERE " +
        ACP_ID + "=?" + " AND " +
        "datacategory" + "=?" + " AND " +
        "devicehandle" + "=?" + " AND " +
        "dataname" + "=?";

    /**
     * Ends with ALLOW FILTERING, so it must be the last piece appended to a query; binds acpid
     * then the migrated flag.
     */
    private static final String TWO_WHERE_CLAUSE_WITH_ISGLOBALMIGRATED = " WHERE " +
            ACP_ID + "=?" + " and " +
            "is_global_migrated" + "=? ALLOW FILTERING";

    // Fetches the distinct ACP ids of a keyspace
    private static final String GET_DISTINCT_ACP_IDS_FROM_KEYSPACE = "SELECT DISTINCT " + ACP_ID +
        " FROM " + DEVICE_CF;

    public DeviceDataPreparedStatements(SessionDAO sessionDao) {
        super(DeviceDataPreparedStatementType.class, sessionDao);
    }

    /**
     * Maps each query type to its text; every case appends to the same builder, and only the table
     * token and bind markers are left for prepareQuery.
     */
    @Override
    public PreparedStatement prepareStatement(DeviceDataPreparedStatementType queryType,
        UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {

        StringBuilder query = new StringBuilder();

        switch (queryType) {
        // Full insert of a device row; eight markers line up with ALL_DEVICE_DATA_FIELDS.
        case ADD_DEVICE:
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(ALL_DEVICE_DATA_FIELDS).append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
            break;

        // Same insert plus the families column as the ninth value.
        case GLOBAL_ADD_DEVICE:
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(ALL_DEVICE_DATA_FIELDS_WITH_FAMILIES).append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?,?)");
            break;

        // The deletes narrow their reach as key fields are added: four fields remove one data
        // name, while ONE_WHERE_CLAUSE_FIELD removes every row of an acpid.
        case DELETE_DEVICE_DATA_NAME:
            query.append(DELETE_DEVICE_QRY);
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;

        case DELETE_DEVICE_HANDLE:
            query.append(DELETE_DEVICE_QRY);
            query.append(THREE_WHERE_CLAUSE_FIELDS);
            break;

        case DELETE_DEVICE_DATA_CATEGORY:
            query.append(DELETE_DEVICE_QRY);
            query.append(TWO_WHERE_CLAUSE_FIELDS);
            break;

        case DELETE_ALL_DEVICES:
            query.append(DELETE_DEVICE_QRY);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;

        // Reads pair a column list (with or without families) with one of the prefix WHERE
        // clauses.
        case GET_DEVICE_DATA_NAME:
            query.append(GET_DEVICE_QRY);
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;

        case GET_DEVICE_DATA_NAME_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;

        case GET_DEVICE_HANDLE:
            query.append(GET_DEVICE_QRY);
            query.append(THREE_WHERE_CLAUSE_FIELDS);
            break;

        case GET_DEVICE_HANDLE_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(THREE_WHERE_CLAUSE_FIELDS);
            break;

        case GET_DEVICE_DATA_CATEGORY:
            query.append(GET_DEVICE_QRY);
            query.append(TWO_WHERE_CLAUSE_FIELDS);
            break;

        case GET_DEVICE_DATA_CATEGORY_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(TWO_WHERE_CLAUSE_FIELDS);
            break;

        // The SMEM and SMGR cases append a finished query, so no WHERE clause is added after them.
        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_AND_DATACATEGORY_AND_LIMIT);
            break;

        case GET_ALL_PUBLIC_FOR_SMEM_BY_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_DATACATEGORY_AND_LIMIT);
            break;

        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE:
            query.append(GET_DEVICE_QRY_FOR_SMEM_FOR_ACPID_DATACATEGORY_AND_HANDLE_RANGE);
            break;

        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_START_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_START_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT);
            break;

        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_NEXT_ACPID_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_NEXT_ACPID_AND_END_TOKEN_AND_DATACATEGORY_AND_LIMIT);
            break;

        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_START_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_START_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT);
            break;

        case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_FOR_END_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT:
            query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_FOR_END_TOKEN_ONLY_AND_DATACATEGORY_AND_LIMIT);
            break;

        case GET_ALL_DEVICES:
            query.append(GET_DEVICE_QRY);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;

        case GET_ALL_DEVICES_WITH_FAMILIES:
            query.append(GET_DEVICE_QRY_WITH_FAMILIES);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;

        // Lists every row of an acpid without datavalue.
        case GET_ALL_DEVICES_NO_VALUES:
            query.append(GET_DEVICE_QRY_NO_VALUES);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;

        case GET_ALL_CONFIG_FOR_SMGR_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE:
            query.append(GET_DEVICE_QRY_FOR_SMGR_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE);
            break;

        // Written as an INSERT rather than an UPDATE, so it creates the row if missing and leaves
        // createddatetime as stored otherwise.
        case UPDATE_DEVICE:
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(UPDATE_DEVICE_DATA_FIELDS).append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?)");
            break;

        case GLOBAL_UPDATE_DEVICE:
            query.append(INSERT_DEVICE_QRY);
            query.append(" (").append(GLOBAL_UPDATE_DEVICE_DATA_FIELDS).append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?, ?,?)");
            break;

        // Changes only updatedatetime on one data name; the timestamp is bound first, then the
        // four key fields.
        case UPDATE_DEVICE_TIMESTAMP:
            query.append(UPDATE_DEVICE_QRY);
            query.append(SET + "updatedatetime" + "=?");
            query.append(FOUR_WHERE_CLAUSE_FIELDS);
            break;

        case GET_ALL_ACP_IDS_FROM_KEYSPACE:
            query.append(GET_DISTINCT_ACP_IDS_FROM_KEYSPACE);
            break;

        // Reads all rows of one acpid together with their is_global_migrated flag.
        case GET_ALL_DEVICEDATA_WITH_MIGRATION_RECORD:
            query.append("SELECT ").append(ALL_DEVICE_DATA_FIELDS_WITH_IS_GLOBAL_MIGRATED);
            query.append(" FROM ").append(DEVICE_CF);
            query.append(ONE_WHERE_CLAUSE_FIELD);
            break;

        case GET_MIGRATION_DEVICEDATA:
            query.append("SELECT ").append(ALL_DEVICE_DATA_FIELDS_WITH_IS_GLOBAL_MIGRATED);
            query.append(" FROM ").append(DEVICE_CF);
            query.append(TWO_WHERE_CLAUSE_WITH_ISGLOBALMIGRATED);
            break;

        // Unquoted CQL identifiers are case-insensitive, so createdDateTime names the
        // createddatetime column; binds acpid, created time, migrated flag, category, handle,
        // name.
        case SET_MIGRATION_DEVICEDATA:
            query.append("INSERT INTO ").append(DEVICE_CF);
            query.append(" (")
            .append(ACP_ID).append(",")
            .append("createdDateTime").append(",")
            .append("is_global_migrated").append(",")
            .append("datacategory").append(", ")
            .append("devicehandle").append(", ")
            .append("dataname").append(")");
            query.append(" VALUES(?, ?, ?, ?, ?, ?)");
            break;

        default:
            break;
        }

        // Preparation itself, and any DMException it raises, happens in the inherited
        // prepareQuery.
        return prepareQuery(query.toString(), keyspaceBuilder);
    }
}
