/*
 * Builds the CQL text for each DeviceDataPreparedStatementType against the device table of a
 * per-user keyspace, then hands it to the base class's prepareQuery. That method swaps the
 * __KEYSPACE__ placeholder for the builder's keyspace and prepares the query through the
 * SessionDAO. Because the base class's getPreparedStatement caches the result per keyspace and
 * type, this switch runs only on a cache miss. Key columns narrow in the order acpid,
 * datacategory, devicehandle, dataname. The WHERE constants pick a prefix of them, so one delete
 * or get can cover a whole acp, a category, a handle or a single data name.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import com.jaltatia.asm.core.exceptions.DMException;
import com.datastax.driver.core.PreparedStatement;

public class DeviceDataPreparedStatements extends PreparedStatements<DeviceDataPreparedStatementType> {

	/**
	 * Padded with spaces so it can be joined straight between other tokens, as in "TOKEN(" +
	 * ACP_ID + ")". Unquoted CQL identifiers are case-insensitive, so ACPID names the acpid
	 * column.
	 */
	private static final String ACP_ID=" ACPID ";
	private static final String SET=" SET ";
	
	//The keyspace placeholder gets replaced when the query is prepared
	private static final String DEVICE_CF = "__KEYSPACE__.device";
	/**
	 * Eight columns in this order; ADD_DEVICE binds its eight values in the same order.
	 */
	private static final String ALL_DEVICE_DATA_FIELDS = "acpid, datacategory, devicehandle, dataname, datavalue, ownercsuserid, createddatetime, updatedatetime";
	/**
	 * Narrower column set returned by the SMEM queries: it has no category, owner or creation
	 * time.
	 */
	private static final String SMEM_DEVICE_DATA_FIELDS = "acpid, devicehandle, dataname, datavalue, updatedatetime";
	/**
	 * Leaves out createddatetime, so the INSERT used by UPDATE_DEVICE writes the other columns and
	 * keeps the stored creation time.
	 */
	private static final String UPDATE_DEVICE_DATA_FIELDS = "acpid, datacategory, devicehandle, dataname, datavalue, ownercsuserid, updatedatetime";
	/**
	 * Same as the full list but without datavalue, for listings that need only the keys and
	 * metadata.
	 */
	private static final String DEVICE_DATA_NO_VALUE_FIELDS = "acpid, datacategory, devicehandle, dataname, ownercsuserid, createddatetime, updatedatetime";

	private static final String INSERT_DEVICE_QRY = "INSERT INTO "+DEVICE_CF;
	
	private static final String DELETE_DEVICE_QRY = "DELETE FROM "+DEVICE_CF;	

	
	/**
	 * Binds datacategory then the row limit; no acpid is restricted here.
	 */
	public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_DATACATEGORY_AND_LIMIT = 
	        "SELECT " + SMEM_DEVICE_DATA_FIELDS + " FROM "+DEVICE_CF+" WHERE datacategory=? LIMIT ? ALLOW FILTERING";

	/**
	 * Binds acpid, datacategory and the limit. Only rows whose acpid token is past the bound
	 * acpid's token are returned, so passing the last acpid of one page starts the next page.
	 */
	public static final String GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_AND_DATACATEGORY_AND_LIMIT = 
	        "SELECT " + SMEM_DEVICE_DATA_FIELDS + " FROM "+DEVICE_CF+" WHERE TOKEN(" + ACP_ID + ") > TOKEN(?) AND datacategory=? LIMIT ? ALLOW FILTERING";

	/**
	 * Binds acpid, datacategory and a start handle; there is no upper bound on deviceHandle.
	 */
	public static final String GET_DEVICE_QRY_FOR_SMEM_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE = 
	        "SELECT " + SMEM_DEVICE_DATA_FIELDS + " FROM "+DEVICE_CF+" WHERE " + ACP_ID + " = ? AND datacategory = ? AND deviceHandle >= ?";


	/**
	 * Binds acpid, datacategory, a start handle and an end handle; the start is included and the
	 * end excluded.
	 */
	public static final String GET_DEVICE_QRY_FOR_SMGR_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE = 
	        "SELECT " + ALL_DEVICE_DATA_FIELDS + " FROM "+DEVICE_CF+" WHERE " + ACP_ID + " = ? AND datacategory = ? AND deviceHandle >= ? AND deviceHandle < ?";

	/**
	 * Has no WHERE clause; each case below appends the key prefix it needs.
	 */
	public static final String GET_DEVICE_QRY =
		"SELECT " + ALL_DEVICE_DATA_FIELDS + " FROM "+DEVICE_CF;

	public static final String GET_DEVICE_QRY_NO_VALUES =
		"SELECT " + DEVICE_DATA_NO_VALUE_FIELDS + " FROM "+DEVICE_CF;
		
	private static final String UPDATE_DEVICE_QRY = "UPDATE " + DEVICE_CF;

	
	/**
	 * Key prefixes of growing length; the bind values follow the column order shown.
	 */
	private static final String ONE_WHERE_CLAUSE_FIELD = " WHERE acpid=?";
    private static final String TWO_WHERE_CLAUSE_FIELDS = " WHERE acpid=? AND datacategory=?";
    private static final String THREE_WHERE_CLAUSE_FIELDS = " WHERE acpid=? AND datacategory=? AND devicehandle=?";
    private static final String FOUR_WHERE_CLAUSE_FIELDS = " WHERE acpid=? AND datacategory=? AND devicehandle=? AND dataname=?";
    
    /**
     * Returns each acpid once, whatever the number of rows under it.
     */
    private static final String GET_DISTINCT_ACP_IDS_FROM_KEYSPACE=
    	"SELECT DISTINCT "+ACP_ID+" FROM "+DEVICE_CF;

	
	/**
	 * The enum class is passed up so the base class can build an EnumMap for each keyspace.
	 */
	public DeviceDataPreparedStatements(SessionDAO dao) {
		super(DeviceDataPreparedStatementType.class, dao);
	}

	/**
	 * Called by the base class only when no statement is cached yet for this type and keyspace.
	 */
	@Override
	public PreparedStatement prepareStatement(DeviceDataPreparedStatementType queryType, UserStoreKeyspaceBuilder keyspaceBuilder) throws DMException {


		StringBuilder query = new StringBuilder();
		switch (queryType) {
		
			case ADD_DEVICE: 
				query.append(INSERT_DEVICE_QRY);
				query.append(" (" + ALL_DEVICE_DATA_FIELDS + ")");
				// Eight placeholders, one for each column in ALL_DEVICE_DATA_FIELDS.
				query.append(" VALUES(?, ?, ?, ?, ?, ?, ?, ?)");
				break;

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
				
			case GET_DEVICE_DATA_NAME:
				query.append(GET_DEVICE_QRY);
				query.append(FOUR_WHERE_CLAUSE_FIELDS);
				break;
				
			case GET_DEVICE_HANDLE:
                query.append(GET_DEVICE_QRY);
                query.append(THREE_WHERE_CLAUSE_FIELDS);
				break;

            case GET_DEVICE_DATA_CATEGORY:
                query.append(GET_DEVICE_QRY);
                query.append(TWO_WHERE_CLAUSE_FIELDS);
                break;
                
			case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_LIMIT:
				query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_ACPID_AND_DATACATEGORY_AND_LIMIT);
				break;
				
			case GET_ALL_PUBLIC_FOR_SMEM_BY_DATACATEGORY_AND_LIMIT:
				query.append(GET_DEVICE_QRY_FOR_SMEM_WITH_DATACATEGORY_AND_LIMIT);
				break;
				
			case GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE:
				query.append(GET_DEVICE_QRY_FOR_SMEM_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE);		
				break;

			case GET_ALL_DEVICES:
                query.append(GET_DEVICE_QRY);
                query.append(ONE_WHERE_CLAUSE_FIELD);
				break;
				
			case GET_ALL_DEVICES_NO_VALUES:
                query.append(GET_DEVICE_QRY_NO_VALUES);
                query.append(ONE_WHERE_CLAUSE_FIELD);
				break;
				
			case GET_ALL_CONFIG_FOR_SMGR_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE:
				query.append(GET_DEVICE_QRY_FOR_SMGR_FOR_ACP_DATACATEGORY_AND_HANDLE_RANGE);		
				break;		
				
			case UPDATE_DEVICE:
				// A Cassandra INSERT writes the given columns over any row with the same key, so
				// it serves as the update; there are seven placeholders here.
				query.append(INSERT_DEVICE_QRY);
				query.append(" (" + UPDATE_DEVICE_DATA_FIELDS + ")");
				query.append(" VALUES(?, ?, ?, ?, ?, ?, ?)"); 
				break;

			case UPDATE_DEVICE_TIMESTAMP:
				query.append(UPDATE_DEVICE_QRY);
				// Only the timestamp changes; it is bound first, then the four key values.
				query.append(SET + "updatedatetime=?");
				query.append(FOUR_WHERE_CLAUSE_FIELDS);
				break;
				
			case GET_ALL_ACP_IDS_FROM_KEYSPACE:
				query.append(GET_DISTINCT_ACP_IDS_FROM_KEYSPACE);
				break;
				
			default:
				break;
		}
		
		// The placeholder in DEVICE_CF is resolved here against keyspaceBuilder's keyspace.
		return prepareQuery(query.toString(), keyspaceBuilder);
	}

}
