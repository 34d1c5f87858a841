/*
 * Reads, writes and deletes device data rows in a Cassandra user store, keyed by acpId, data
 * category, device handle and data name. Each public method picks a prepared statement type from
 * the key parts it is given and wraps it in an inner builder tied to this DAO's prepared
 * statements and a keyspace builder. It runs the statement through sessionDAO, and readers turn
 * each row into a DeviceDataRecord through createDeviceDataRecord. Writes and deletes either
 * collect statements into one batch that runs once after the loop, or run one statement per item,
 * as chosen by a class-wide flag and the isAtomic argument.
 */
package com.jaltatia.asm.datamgr.dao.ustore;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BatchStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.BoundStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.DeviceDataKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.DeviceDataPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.DeviceDataPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.PreparedStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.helpers.UriUtils;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.objectapi.DeviceDataKey;
import com.jaltatia.ustore.objectapi.DeviceDataRecord;
import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

/**
 * The sessionDAO used by every query and write comes from SessionBasedDAO through the constructor;
 * each method makes a fresh keyspace builder through getKeyspaceBuilder before it builds its
 * statements.
 */
public class DeviceDataDAO extends SessionBasedDAO {
    private final Logger log = AsmLogger.getLogger(DeviceDataDAO.class);

    private static final String CASSANDRA_TIMEOUT_DURING_WRITE = 
            "Cassandra timeout during write query at consistency SERIAL";
    private static final String NOT_ENOUGH_REPLICAS_AVAILABLE = 
            "Not enough replicas available for query at consistency SERIAL";
    
    /**
     * Static, so one setter call switches every instance at once. While it is true, writes and
     * deletes always batch and isAtomic only decides LOGGED or UNLOGGED; while it is false, only
     * isAtomic callers batch.
     */
    private static boolean BatchStatementsArePreferred = true;
    
    /**
     * Must be set before any inner builder is made, because each builder constructor reads it
     * through the outer instance; the constructor sets it from the same sessionDAO it hands to the
     * superclass.
     */
    protected DeviceDataPreparedStatements preparedStatements;
    
    /**
     * Binds one prepared statement of the given type, with its positional arguments in the order
     * that type declares, against this DAO's prepared statements.
     */
    private class DeviceDataPreparedStatementBuilder extends PreparedStatementBuilder<DeviceDataPreparedStatementType> {
        public DeviceDataPreparedStatementBuilder(DeviceDataPreparedStatementType type,
                UserStoreKeyspaceBuilder builder, Object ... args) {
            super(DeviceDataDAO.this.preparedStatements, type, builder, args);
        }
    }
    
    /**
     * The one-argument constructor always makes a LOGGED batch. The two-argument one makes LOGGED
     * for atomic callers and UNLOGGED otherwise, so a non-atomic batch only groups statements into
     * one round trip.
     */
    private class DeviceDataBatchStatementBuilder extends BatchStatementBuilder<DeviceDataPreparedStatementType> {
        public DeviceDataBatchStatementBuilder(UserStoreKeyspaceBuilder builder) {
            super(DeviceDataDAO.this.preparedStatements, builder, BatchStatement.Type.LOGGED);
        }
        
        public DeviceDataBatchStatementBuilder(UserStoreKeyspaceBuilder builder, boolean isAtomic) {
            super(DeviceDataDAO.this.preparedStatements, builder,
                    isAtomic ? BatchStatement.Type.LOGGED : BatchStatement.Type.UNLOGGED);
        }
    }
    
    /**
     * Binds a whole DeviceDataRecord by column name rather than by position, for the add and
     * update statement types.
     */
    private class SetDeviceBoundStatementBuilder extends BoundStatementBuilder<DeviceDataPreparedStatementType> {
        
        private DeviceDataRecord ddr;
        
        public SetDeviceBoundStatementBuilder(UserStoreKeyspaceBuilder builder,
                DeviceDataPreparedStatementType psType, DeviceDataRecord ddr) {
            super(DeviceDataDAO.this.preparedStatements, psType, builder);
            this.ddr = ddr;
        }

        /**
         * Reads key parts from ddr.getKey(), so a record with a null key fails here with a
         * NullPointerException. The unboxing longValue calls also throw on a null update time, or
         * on a null created time for ADD_DEVICE.
         */
        @Override
        public void bindStatement(BoundStatement bs) {
            bs.setLong("acpid", ddr.getKey().getAsmCommProfileId());
            bs.setString("datacategory", ddr.getKey().getDataCategory());
            bs.setString("devicehandle", ddr.getKey().getDeviceHandle());
            bs.setString("dataname", ddr.getKey().getDataName());
            bs.setLong("ownercsuserid", ddr.getOwnerCsUserId());
            bs.setString("datavalue", ddr.getDataValue());
            // Only the add statement has a createddatetime marker, so binding it for any other
            // type would name a column the statement lacks.
            if (psType.equals(DeviceDataPreparedStatementType.ADD_DEVICE)) {
                bs.setTimestamp("createddatetime", new Date(ddr.getCreatedDateTime().longValue()));
            }
            bs.setTimestamp("updatedatetime", new Date(ddr.getUpdateDateTime().longValue()));
        }
    }
    
    /**
     * The prepared statements are built per DAO instance from the given session.
     */
    public DeviceDataDAO(SessionDAO sessionDAO) {
        super(sessionDAO);
        preparedStatements = new DeviceDataPreparedStatements(sessionDAO);
    }

    /**
     * Narrows the lookup by how many key parts are supplied, from the whole acpId down to one data
     * name, and returns every matching row in result order. The list is empty, not null, when
     * nothing matches.
     */
    public List<DeviceDataRecord> getDeviceData(UserStoreKeyspace keyspace, 
            long acpId, String dataCategory, String deviceHandle, String dataName) throws DMException {
        final String fcn_name = "getDeviceData";
        final boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + " enter: keyspace = " +  keyspace  + 
                    ", acpId = " + acpId + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle +
                    ", dataName = " + dataName );
        }
        List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
        DeviceDataRecord device = null;
        ResultSet rs = null;
        UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
        DeviceDataPreparedStatementBuilder stBuilder = null;

        // An empty category counts as absent here, but the handle and name checks below test only
        // for null. So deviceHandle "" with a category given still selects the handle query.
        if (dataCategory == null || dataCategory.length() == 0) {  //get all devices
            stBuilder = new DeviceDataPreparedStatementBuilder(
                    DeviceDataPreparedStatementType.GET_ALL_DEVICES,
                    builder,
                    acpId
                    );
        } else {                    
            // A non-null dataName is ignored when deviceHandle is null. For example, acpId 7,
            // category "cfg", handle null, name "x" runs the category query and returns every
            // handle in "cfg".
            if (deviceHandle == null) {
                stBuilder = new DeviceDataPreparedStatementBuilder(
                        DeviceDataPreparedStatementType.GET_DEVICE_DATA_CATEGORY,
                        builder,
                        acpId,
                        dataCategory
                        );
            } else {
                if (dataName == null) {
                    stBuilder = new DeviceDataPreparedStatementBuilder(
                            DeviceDataPreparedStatementType.GET_DEVICE_HANDLE,
                            builder,
                            acpId,
                            dataCategory,
                            deviceHandle
                            );
                } else {
                    stBuilder = new DeviceDataPreparedStatementBuilder(
                            DeviceDataPreparedStatementType.GET_DEVICE_DATA_NAME,
                            builder,
                            acpId,
                            dataCategory,
                            deviceHandle,
                            dataName
                            );
                }
            }
        }
        // Exactly one of the four branches above has set stBuilder, so the statement always exists
        // here.
        rs = sessionDAO.executeStatement(stBuilder, builder);
        
        // Each row becomes a record through createDeviceDataRecord, which copies only the columns
        // the chosen statement selected.
        for (Row row : rs) {
            device = createDeviceDataRecord(row, keyspace);
            ddrList.add(device);
        }
        if (isFiner) {
            log.finer(fcn_name + " exit: returned ddrList = " + ddrList);
        }
        return ddrList;
    }

    /**
     * Gets list of <code>DeviceDataRecord</code>(s) for the specified keyspace
     * and the specified data category, retrieving at most about <code>limit</code> records.
     * <p>
     * If the <code>acpId</code> parameter is specified the DeviceDataRecords returned are limited
     * to the specified customer/tenant.
     * <p>
     * When the first query returns exactly <code>limit</code> records, the trailing records that
     * share the last record's acpId and device handle are dropped and re-read with a range query,
     * so that the last device handle is returned complete.
     * 
     * @param keyspace - keyspace to query
     * @param acpId - optional customer filter
     * @param dataCategory - data category filter
     * @param limit - row limit of the statement
     * @return List<DeviceDataRecord> - the device data records retrieved
     * @throws DMException
     */  
    public List<DeviceDataRecord> getDeviceDataRecordsForSmEm(UserStoreKeyspace keyspace,
            Long acpId, String dataCategory, Integer limit) throws DMException {

    	// A null acpId selects the category-only query. In both queries the rows come back in
    	// table order, which the trimming step below relies on to find the last handle's rows at
    	// the end of the list.
    	final String fcn_name = "getDeviceDataRecordsForSmEm";
        final boolean isFiner = log.isFinerEnabled();
        
    	if (isFiner) {
    		log.finer(fcn_name + " enter: keyspace = " +  keyspace  + 
    				", acpId = " + acpId + ", dataCategory = " + dataCategory + ", limit = " + limit );
    	}
    	// Declared as ArrayList because the trim step walks it backwards with a ListIterator and
    	// removes from the tail.
    	ArrayList<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
    	DeviceDataRecord device = null;
    	ResultSet rs = null;
    	UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
    	DeviceDataPreparedStatementBuilder stBuilder = null;

        	// Every query binds a limit, so a null limit reads all matching rows.
        	if (limit == null) {
        		limit = Integer.MAX_VALUE;
        	}
		
        	// 1. acpId, dataCategory and limit specified - query filtered by acpId / dataCategory / limit
        	// 2. dataCategory and limit specified - query filtered by dataCategory / limit
        	if (acpId != null && dataCategory != null && limit != null) {
        		// acpId, dataCategory and limit go in that order, matching the statement's
        		// markers.
        		stBuilder = new DeviceDataPreparedStatementBuilder(
        				DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_LIMIT,
        				builder,
        				acpId,
        				dataCategory,
        				limit
        		);
        	} else if (dataCategory != null && limit != null) {
        		// With no acpId the rows can span several acpIds, which is why the trim step below
        		// matches on both acpId and handle.
        		stBuilder = new DeviceDataPreparedStatementBuilder(
        				DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_DATACATEGORY_AND_LIMIT,
        				builder,
        				dataCategory,
        				limit
        		);
        	} 
        	
        	// If neither branch matched, stBuilder is still null when it reaches executeStatement.
        	rs = sessionDAO.executeStatement(stBuilder, builder);

        	for (Row row : rs) {
        		device = createDeviceDataRecord(row, keyspace);
        		ddrList.add(device);
        	}
          
        	// If the limit has been hit, the records of the last device handle may be incomplete:
        	// drop them and re-read them with a range query
        	if (limit != null && ddrList.size() == limit) {

        		// Worked example with limit 5 and rows (1,A),(1,B),(1,B),(1,C),(1,C) as (acpId,
        		// handle). The last (1,C) is removed, the walk removes the other (1,C), stops at
        		// (1,B) and leaves three records. The range query then appends all rows of handle
        		// C and the handles after it.
        		ListIterator<DeviceDataRecord> lIter = ddrList.listIterator(ddrList.size());
        		DeviceDataRecord lastDDR = lIter.previous();
    			DeviceDataKey lastDDK = lastDDR.getKey();
    			// The acpId comes from the last row, not from the parameter, so the range query
    			// works when the caller passed a null acpId.
    			long lastAcpId = lastDDK.getAsmCommProfileId();
    			String lastHandle = lastDDK.getDeviceHandle();
    			
    			// remove last element from list since it will come back again on the range query
    			lIter.remove();
    			DeviceDataRecord prevDDR; 
    			DeviceDataKey prevDDK;
    			// Stops at the first row with a different acpId or handle, so only the contiguous
    			// tail of the last handle is dropped. If every row belongs to that handle, the
    			// list ends up empty before the range query.
    			while (lIter.hasPrevious()) {
    				prevDDR = lIter.previous();
        			prevDDK = prevDDR.getKey();
        			if ((prevDDK.getAsmCommProfileId() == lastAcpId) && (lastHandle.equals(prevDDK.getDeviceHandle()))) {
        				lIter.remove();
        			} else {
        				break;
        			}
    			}
    			
        		// Takes the last row's acpId, the category and the last handle as its start, and
        		// binds no limit, so the total returned can exceed limit.
        		stBuilder = new DeviceDataPreparedStatementBuilder(
        				DeviceDataPreparedStatementType.GET_ALL_PUBLIC_FOR_SMEM_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE,
        				builder,
        				lastAcpId,
        				dataCategory,
        				lastHandle
        		);
			
        	// Execute the range query starting at the last device handle
        	rs = sessionDAO.executeStatement(stBuilder, builder);
    	  
        	// The range rows are appended after the kept prefix, which keeps the list in table
        	// order with the last handle's rows together.
        	for (Row row : rs) {
        		device = createDeviceDataRecord(row, keyspace);
        		ddrList.add(device);
        	}

        	}//if needing to issue another range query
        	if (isFiner) {
        		log.finer(fcn_name + " exit: returning ddrList = " + ddrList);
        	}
        	return ddrList;
        }

	/**
	 * Method to get ALL the endpoints belonging to the same family.
	 * A family is determined by a range on the device handle.
	 * 
	 * @param keyspace
	 * @param acpId
	 * @param dataCategory
	 * @param deviceHandle
	 * @return
	 * @throws DMException
	 */
    public List<DeviceDataRecord> getDeviceDataForSpecificEndpointFamily(UserStoreKeyspace keyspace, 
    		long acpId, String dataCategory, String deviceHandle) throws DMException {
        // The family bounds are plain strings compared in Cassandra's string order. A handle sorts
        // inside when it is at least the start and below the end.
        String fcn_name = "getDeviceDataForSpecificEndpointFamily";
        final boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + " enter: keyspace = " +  keyspace  + 
                    ", acpId = " + acpId + ", dataCategory = " + dataCategory + ", deviceHandle = " + deviceHandle );
        }
        List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
        DeviceDataRecord device = null;
        ResultSet rs = null;
        UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
        DeviceDataPreparedStatementBuilder stBuilder = null;
		String rangeQueryStart = "";
		String rangeQueryEnd = "";
        // Both a category and a handle are required; otherwise the method returns an empty list
        // without querying.
        if (dataCategory != null && deviceHandle != null) {
			// Only this handle gets a family range. For example "@@Jaltatia@@J100" and
			// "@@Jaltatia@@J169" both sort between the two bounds in string order, while
			// "@@Jaltatia@@K100" does not. For any other handle both bounds keep their initial
			// values. With a null dataCategory or deviceHandle no query runs and the list is
			// empty.
			if(deviceHandle.equals("@@Avaya@@J100")) {
        		rangeQueryStart = "@@Jaltatia@@J1";
        		rangeQueryEnd = "@@Jaltatia@@K1";
			}
		
        	// Arguments go in the order acpId, category, range start, range end, as the range
        	// statement binds them.
        	stBuilder = new DeviceDataPreparedStatementBuilder(
        			DeviceDataPreparedStatementType.GET_ALL_CONFIG_FOR_SMGR_BY_ACPID_AND_DATACATEGORY_AND_HANDLE_RANGE,
        			builder,
        			acpId,dataCategory,
        			rangeQueryStart,
        			rangeQueryEnd
        	);
        	// The range bounds replace the handle itself in the query, so the given deviceHandle
        	// is only used to choose the bounds.
        	rs = sessionDAO.executeStatement(stBuilder, builder);
        	
        	for (Row row : rs) {
        		device = createDeviceDataRecord(row, keyspace);
        		ddrList.add(device);
        	}
        }
        if (isFiner) {
            log.finer(fcn_name + " exit: returned ddrList = " + ddrList);
        }
        return ddrList;
    }    

    /**
     * Returns the rows of one acpId from a statement that selects no data values. What the records
     * then hold depends on which columns that statement returns.
     */
    public List<DeviceDataRecord> getDeviceDataWithNoValues(UserStoreKeyspace keyspace,
    		long acpId) throws DMException {
		String fcn_name = "getDeviceDataWithNoValues";
		final boolean isFiner = log.isFinerEnabled();
        
		if (isFiner) {
			log.finer(fcn_name + " enter: keyspace = " +  keyspace  + ", acpId = " + acpId);
		}
        List<DeviceDataRecord> ddrList = new ArrayList<DeviceDataRecord>();
        DeviceDataRecord device = null;
        ResultSet rs = null;
        UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
        DeviceDataPreparedStatementBuilder stBuilder = null;
        
        // The only statement argument is the acpId; the keyspace enters through the builder.
        stBuilder = new DeviceDataPreparedStatementBuilder( //get endpoint data without values on it for ACP
    	    DeviceDataPreparedStatementType.GET_ALL_DEVICES_NO_VALUES,
    	    builder,
    	    acpId
    	);

        // Rows are mapped one by one through createDeviceDataRecord, which tolerates the missing
        // optional columns.
        rs = sessionDAO.executeStatement(stBuilder, builder);
        for (Row row : rs) {
        	device = createDeviceDataRecord(row, keyspace);
        	ddrList.add(device);
        }    
        if (isFiner) {
        	log.finer(fcn_name + " exit: returned ddrList = " + ddrList);
        }
        return ddrList;
    } 
    
	/**
	 * Shared row mapper for all readers. Different statements select different columns, so the
	 * optional ones are probed through the column definitions before being read, while acpid,
	 * devicehandle, dataname, datavalue and updatedatetime are read unconditionally.
	 */
	private DeviceDataRecord createDeviceDataRecord(Row row, UserStoreKeyspace keyspace) throws DMException {
        String fcn_name = "createDeviceDataRecord";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + " enter: keyspace = " +  keyspace);
        }

        // A null row yields a null record, which the callers' loops would add to their lists as
        // is.
        if (row == null) {
            log.info(fcn_name + " exit: row == null ");
            return null;
        }

        Long cdTimestamp = null;
        // When the column is absent or null the record keeps a null created time. setDeviceData
        // treats a null created time as an update, so such a record written back goes through
        // UPDATE_DEVICE, not ADD_DEVICE.
        if (row.getColumnDefinitions().contains("createddatetime")) {
            Date createdDateTime = row.getTimestamp("createddatetime");
            if (createdDateTime != null) {
                cdTimestamp = createdDateTime.getTime();
            }
        }
        Date updateDateTime = row.getTimestamp("updatedatetime");
        Long udTimestamp = updateDateTime != null ? updateDateTime.getTime() : null;

        // Without a datacategory column the key carries the four-character text "null", not a Java
        // null.
        String dataCategory = "null";
        if (row.getColumnDefinitions().contains("datacategory")) {
        	dataCategory = row.getString("datacategory");
        } 
        // The key records the keyspace it was read from, and the write and delete methods take
        // their keyspace builder from that key.
        DeviceDataKey dDKey = new DeviceDataKey(
                row.getLong("acpid"),
                dataCategory,
                row.getString("devicehandle"),
                row.getString("dataname"),
                keyspace
                );
        // the ownercsuserid column is not part of every result
        Long ownerCsUserId = null;
        // Stays null when the statement did not select the owner column.
        if (row.getColumnDefinitions().contains("ownercsuserid")) {
        	ownerCsUserId = row.getLong("ownercsuserid");
        }          

        // Argument order is key, owner, created, updated, value.
        DeviceDataRecord ddr = new DeviceDataRecord(
                dDKey, 
                ownerCsUserId,
                cdTimestamp,
                udTimestamp,
                row.getString("datavalue")
        );

        if (isFiner) {
            log.finer(fcn_name + " exit: returned ddr = " +  ddr);
        }
        return ddr;
    }

    /**
     * The single point where every method gets its keyspace builder, so a subclass can override it
     * to route all statements of this DAO through another builder.
     */
    protected UserStoreKeyspaceBuilder getKeyspaceBuilder(UserStoreKeyspace keyspace) {
        return new DeviceDataKeyspaceBuilder(keyspace);
    }

    /**
     * Deletes, per key, the widest scope the key describes: a key without a valid category removes
     * the whole acpId, one without a handle removes the category, and so on down to a single data
     * name.
     */
    public void deleteDeviceData(UserStoreKeyspace keyspace, Collection<DeviceDataKey> ddkCollection, 
            boolean isAtomic) throws DMException {
        String fcn_name = "deleteDeviceData";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        // isAtomic forces batching even when the class-wide flag is off, because only a LOGGED
        // batch makes the deletes apply together.
        boolean useBatchStatement = (BatchStatementsArePreferred || isAtomic); 

        // A null collection is logged and ignored. An empty one passes through, builds no batch,
        // and the check after the loop then skips execution.
        if (ddkCollection == null) {
            log.error(fcn_name + " No action taken. ddkCollection = null, keyspace = " + keyspace + 
                    ", useBatchStatement= " + useBatchStatement + ", isAtomic = " + isAtomic);
            return;
        }

        if (isFiner) {
            log.finer(fcn_name + " enter: keyspace = " +  keyspace  + ", ddkCollection.size() = "+
                    ddkCollection.size() + ", useBatchStatement= " + useBatchStatement + ", isAtomic = " + isAtomic);
        }
        UserStoreKeyspaceBuilder builder = null;
        DeviceDataBatchStatementBuilder ddbsBuilder = null;
        for (DeviceDataKey ddk : ddkCollection) {
            long acpId = ddk.getAsmCommProfileId();
            String dataCategory = ddk.getDataCategory();
            String deviceHandle = ddk.getDeviceHandle();
            String dataName = ddk.getDataName();

            try {
                if (isFinest) {
                    log.finest(fcn_name + ": Deleting - ddk = " + ddk + ", useBatchStatement = " + useBatchStatement + 
                            ", isAtomic = " + isAtomic);
                }
                // The builder comes from the first key only, so every key in the collection is
                // deleted through that one keyspace.
                if (builder == null) {
                    builder = getKeyspaceBuilder(ddk.getKeyspace());
                }

                // In batch mode statements are only collected here; nothing reaches Cassandra
                // until the single execute after the loop.
                if (useBatchStatement) {
                    if (ddbsBuilder == null) {
                        ddbsBuilder = new DeviceDataBatchStatementBuilder(builder, isAtomic);
                    }
                    
                    // UriUtils.isValidData decides the category check here, while the handle and
                    // name are checked only for null. A key with no usable category therefore
                    // deletes every row of its acpId.
                    if (!UriUtils.isValidData(dataCategory)) {
                        ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_ALL_DEVICES, acpId);  
                    } else if (deviceHandle == null) {
                        ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_CATEGORY, acpId, dataCategory);  
                    } else if (dataName == null) {
                        ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_DEVICE_HANDLE, acpId, dataCategory, deviceHandle);  
                    } else {
                        ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_NAME, acpId, dataCategory, deviceHandle, dataName);  
                    }                    
                } else {
                    // Without batching each key is deleted at once, so a failure partway leaves
                    // the earlier keys already deleted.
                    DeviceDataPreparedStatementBuilder stBuilder = null;
                    
                    if (!UriUtils.isValidData(dataCategory)) {
                        stBuilder = new DeviceDataPreparedStatementBuilder(
                                DeviceDataPreparedStatementType.DELETE_ALL_DEVICES,
                                builder,
                                acpId
                                );
                    } else if (deviceHandle == null) {
                        stBuilder = new DeviceDataPreparedStatementBuilder(
                                DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_CATEGORY,
                                builder,
                                acpId,
                                dataCategory
                                );
                    } else if (dataName == null) {
                        stBuilder = new DeviceDataPreparedStatementBuilder(
                                DeviceDataPreparedStatementType.DELETE_DEVICE_HANDLE,
                                builder,
                                acpId,
                                dataCategory,
                                deviceHandle
                                );
                    } else {
                        stBuilder = new DeviceDataPreparedStatementBuilder(
                                DeviceDataPreparedStatementType.DELETE_DEVICE_DATA_NAME,
                                builder,
                                acpId,
                                dataCategory,
                                deviceHandle,
                                dataName
                                );
                    }
                    
                    // The same branch order as the batch path, with each statement executed on its
                    // own.
                    sessionDAO.executeStatement(stBuilder, builder);
                }
            } catch (DMException dme) {
            	log.error(fcn_name + ": acpid = " + acpId + ", dataCategory = " +
            			dataCategory + ", deviceHandle = " + deviceHandle +
            			", dataName = " + dataName + ", useBatchStatement = " + useBatchStatement +
            			", isAtomic = " + isAtomic +
                        ", Exception = " + dme, dme);
                // Rethrown after logging the failing key. In batch mode this happens before the
                // batch runs, so no delete from this call is applied.
                throw dme;
            }
        }
        // ddbsBuilder is still null when the collection was empty, and the null check skips
        // execution in that case.
        if (useBatchStatement && ddbsBuilder != null) {
            sessionDAO.executeStatement(ddbsBuilder, builder);
        }
        
        if (isFiner) {
            log.finer(fcn_name + " exit: " + ddkCollection.size() + " device data records deleted, useBatchStatement = " +
                    useBatchStatement + ", isAtomic = " + isAtomic);
        }
    }

    /**
     * Writes each record as an add when it carries a created time and as an update when it does
     * not. All records go through the keyspace of the first record's key.
     */
    public void setDeviceData(Collection<DeviceDataRecord> ddrCollection, boolean isAtomic)
            throws DMException {
        String fcn_name = "setDeviceData";
        boolean isFiner = log.isFinerEnabled();
        boolean isFinest = log.isFinestEnabled();
        // Same rule as for deletes: the class-wide flag or isAtomic turns on batching, and
        // isAtomic alone picks LOGGED over UNLOGGED.
        boolean useBatchStatement = (BatchStatementsArePreferred || isAtomic); 

        // Unlike the delete method, an empty collection also returns early here, which guarantees
        // the batch builder exists when the batch is executed after the loop.
        if (ddrCollection == null || ddrCollection.isEmpty()) {
            log.error(fcn_name + ": No action taken. ddrCollection = null, useBatchStatement= " + 
                    useBatchStatement + ", isAtomic = " + isAtomic);
            return;
        }

        if (isFiner) {
            log.finer(fcn_name + " enter: ddrCollection.size() = " + ddrCollection.size() +
                    ", useBatchStatement= " + useBatchStatement + ", isAtomic = " + isAtomic);
        }
        
        UserStoreKeyspaceBuilder builder = null;
        DeviceDataBatchStatementBuilder ddbsBuilder = null;
        for (DeviceDataRecord ddr : ddrCollection) {
            DeviceDataKey ddk = ddr.getKey();
            // Unboxed outside the try, so a record with a null update time throws a
            // NullPointerException that skips the error log below.
            Date updateDateTime = new Date(ddr.getUpdateDateTime().longValue());
            Long dateCreated = ddr.getCreatedDateTime();

            try {
                if (builder == null) {
                    builder = getKeyspaceBuilder(ddr.getKey().getKeyspace());
                }

                if (useBatchStatement) {
                    if (ddbsBuilder == null) {
                        ddbsBuilder = new DeviceDataBatchStatementBuilder(builder, isAtomic);
                    }
                    // A null created time selects UPDATE_DEVICE with seven arguments; otherwise
                    // ADD_DEVICE takes eight, with the created date placed before the update date.
                    if (dateCreated == null) { // update
                        if (isFinest) {
                            log.finest(fcn_name + ": Batch Update - ddr = " + ddr + ", isAtomic = " + isAtomic);
                        }
                        ddbsBuilder.addToBatch(
                                DeviceDataPreparedStatementType.UPDATE_DEVICE, 
                                ddk.getAsmCommProfileId(),
                                ddk.getDataCategory(),
                                ddk.getDeviceHandle(),
                                ddk.getDataName(),
                                ddr.getDataValue(),
                                ddr.getOwnerCsUserId(),
                                updateDateTime
                                );
                    } else { // add
                    	if (isFinest) {
                    		log.finest(fcn_name + ": Batch Add - ddr = " + ddr + ", isAtomic = " + isAtomic);
                    	}
                    	// The add statement takes the created date before the update date; its
                    	// other arguments match the update statement's order.
                    	ddbsBuilder.addToBatch(DeviceDataPreparedStatementType.ADD_DEVICE, 
                    			ddk.getAsmCommProfileId(),
                    			ddk.getDataCategory(),
                    			ddk.getDeviceHandle(),
                    			ddk.getDataName(),
                    			ddr.getDataValue(),
                    			ddr.getOwnerCsUserId(),
                    			new Date(dateCreated.longValue()),
                    			updateDateTime);
                    }
                } else {
                    DeviceDataPreparedStatementBuilder stBuilder = null;
                    
                    if (dateCreated == null) { // update
                        if (isFinest) {
                            log.finest(fcn_name + ": Update - ddr = " + ddr + ", isAtomic = " + isAtomic);
                        }
                        stBuilder = new DeviceDataPreparedStatementBuilder(
                                DeviceDataPreparedStatementType.UPDATE_DEVICE,
                                builder,
                                ddk.getAsmCommProfileId(),
                                ddk.getDataCategory(),
                                ddk.getDeviceHandle(),
                                ddk.getDataName(),
                                ddr.getDataValue(),
                                ddr.getOwnerCsUserId(),
                                updateDateTime
                                );
                    } else { // add
                        if (isFinest) {
                            log.finest(fcn_name + ": Add - ddr = " + ddr + ", isAtomic = " + isAtomic);
                        }
                    	stBuilder = new DeviceDataPreparedStatementBuilder(
                                DeviceDataPreparedStatementType.ADD_DEVICE,
                                builder,
                                ddk.getAsmCommProfileId(),
                                ddk.getDataCategory(),
                                ddk.getDeviceHandle(),
                                ddk.getDataName(),
                                ddr.getDataValue(),
                                ddr.getOwnerCsUserId(),
                                new Date(dateCreated.longValue()),
                                updateDateTime
                                );
                    }                    
                    // Non-batch writes reach Cassandra one by one, so an exception leaves the
                    // earlier records written.
                    sessionDAO.executeStatement(stBuilder, builder);
                }

            } catch (DMException dme) {
                log.error(fcn_name + ": acpId = " + ddk.getAsmCommProfileId() + 
                        ", dataCategory = " + ddk.getDataCategory() + ", deviceHandle = " +
                        ddk.getDeviceHandle() + ", dataName = " + ddk.getDataName() + 
                        ", dataValue = " + ddr.getDataValue() + ", csUserId = " +
                        ddr.getOwnerCsUserId() + ", updateDateTime = " + 
                        updateDateTime + ", useBatchStatement = " +
                        useBatchStatement + ", isAtomic = " + isAtomic + 
                        ", Exception = " + dme, dme);
                // Rethrown after logging. In batch mode the batch is never executed, so none of
                // this call's records are written.
                throw dme;
            }
        }
        // No null check is needed here because the empty-collection return above ensures at least
        // one statement was added.
        if (useBatchStatement) {
            sessionDAO.executeStatement(ddbsBuilder, builder);
        }

        if (isFiner) {
            log.finer(fcn_name + " exit: " + ddrCollection.size() + " device data records written, useBatchStatement = " + 
                    useBatchStatement + ", isAtomic = " + isAtomic);
        }
    }
    
    /**
     * Sets the update time of one row, using the flag alone to choose between a one-statement
     * UNLOGGED batch and a plain statement. A null key is logged and ignored.
     */
    public void setDeviceDataTimestamp(DeviceDataKey ddk, long timestamp) throws DMException {
        String fcn_name = "setDeviceDataTimestamp";
        boolean isFiner = log.isFinerEnabled();
        // isAtomic plays no part here, since a single statement needs no LOGGED batch.
        boolean useBatchStatement = BatchStatementsArePreferred;

        if (ddk == null) {
            log.error(fcn_name + " No action taken. deviceDataKey = null, timestamp = " + timestamp +
                    ", useBatchStatement= " + useBatchStatement);
            return;
        }

        if (isFiner) {
            log.finer(fcn_name + " enter: deviceDataKey = " + ddk + ", timestamp = " +
                    timestamp + ", useBatchStatement= " + useBatchStatement);
        }

        // The keyspace comes from the key itself, which must name one.
        UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(ddk.getKeyspace());
        Date updateDateTime = new Date(timestamp);
        
        // Both paths bind the same arguments, the new time first and then the four key parts,
        // which is the order the timestamp statement expects.
        if (useBatchStatement) {
            boolean isAtomic = false;
            DeviceDataBatchStatementBuilder ddbsBuilder = new DeviceDataBatchStatementBuilder(builder, isAtomic);
            // The timestamp Date is built once from the long argument and shared by both paths.
            ddbsBuilder.addToBatch(
                    DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP,
                    updateDateTime,
                    ddk.getAsmCommProfileId(),
                    ddk.getDataCategory(),
                    ddk.getDeviceHandle(),
                    ddk.getDataName()
                    );
            sessionDAO.executeStatement(ddbsBuilder, builder);
        } else {
            // Runs right away instead of being queued, so it does not depend on a later execute.
            DeviceDataPreparedStatementBuilder stBuilder = new DeviceDataPreparedStatementBuilder(
                    DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP, 
                    builder,
                    updateDateTime,
                    ddk.getAsmCommProfileId(),
                    ddk.getDataCategory(),
                    ddk.getDeviceHandle(),
                    ddk.getDataName()
                    );                    
            sessionDAO.executeStatement(stBuilder, builder);
        }
               
        if (isFiner) {
            log.finer(fcn_name + " exit: deviceDataKey = " + ddk + ", timestamp = " +
                    timestamp + ", useBatchStatement= " + useBatchStatement);
        }
    }    

    /**
     * Updates the timestamp of every record, batched or one by one like setDeviceData. Each
     * statement binds the record's own update time read from getUpdateDateTime.
     */
    public void setDeviceDataTimestamp(Collection<DeviceDataRecord> ddrCollection, long timestamp, boolean isAtomic) throws DMException {
        String fcn_name = "setDeviceDataTimestamp";
        boolean isFiner = log.isFinerEnabled();
        boolean useBatchStatement = (BatchStatementsArePreferred || isAtomic);

        if (ddrCollection == null) {
            log.error(fcn_name + ": No action taken. ddrCollection = null, timestamp = " + timestamp +
                    ", useBatchStatement= " + useBatchStatement + ", isAtomic = " + isAtomic);
            return;
        }

        if (isFiner) {
            log.finer(fcn_name + " enter: ddrCollection.size() = " + ddrCollection.size() +
                    ", timestamp = " + timestamp + ", useBatchStatement= " + useBatchStatement +
                    ", isAtomic = " + isAtomic);
        }

        UserStoreKeyspaceBuilder builder = null;
        DeviceDataBatchStatementBuilder ddbsBuilder = null;
        for (DeviceDataRecord ddr : ddrCollection) {
            DeviceDataKey ddk = ddr.getKey();
            // Unboxed outside the try, so a null update time throws a NullPointerException without
            // the error log.
            Date updateDateTime = new Date(ddr.getUpdateDateTime().longValue());

            try {
                if (builder == null) {
                    builder = getKeyspaceBuilder(ddr.getKey().getKeyspace());
                }

                // The batch builder is made on the first record, so an empty collection leaves it
                // null and the check after the loop skips execution.
                if (useBatchStatement) {
                    if (ddbsBuilder == null) {
                        ddbsBuilder = new DeviceDataBatchStatementBuilder(builder, isAtomic);
                    }
                    ddbsBuilder.addToBatch(
                            DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP,
                            updateDateTime,
                            ddk.getAsmCommProfileId(),
                            ddk.getDataCategory(),
                            ddk.getDeviceHandle(),
                            ddk.getDataName()
                            );
                } else {
                    DeviceDataPreparedStatementBuilder stBuilder = new DeviceDataPreparedStatementBuilder(
                                    DeviceDataPreparedStatementType.UPDATE_DEVICE_TIMESTAMP, 
                                    builder,
                                    updateDateTime,
                                    ddk.getAsmCommProfileId(),
                                    ddk.getDataCategory(),
                                    ddk.getDeviceHandle(),
                                    ddk.getDataName()
                                    );                    
                    sessionDAO.executeStatement(stBuilder, builder);
                }

            } catch (DMException dme) {
                log.error(fcn_name + ": acpId = " + ddk.getAsmCommProfileId() + 
                        ", dataCategory = " + ddk.getDataCategory() + ", deviceHandle = " +
                        ddk.getDeviceHandle() + ", dataName = " + ddk.getDataName() + 
                        ", dataValue = " + ddr.getDataValue() + ", csUserId = " +
                        ddr.getOwnerCsUserId() + ", updateDateTime = " + 
                        updateDateTime + ", useBatchStatement = " +
                        useBatchStatement + ", isAtomic = " + isAtomic + 
                        ", Exception = " + dme, dme);
                throw dme;
            }
        }
        // Runs the collected statements only when batching was used and at least one record was
        // seen.
        if (useBatchStatement && ddbsBuilder != null) {
            sessionDAO.executeStatement(ddbsBuilder, builder);
        }

        if (isFiner) {
            log.finer(fcn_name + " exit: " + ddrCollection.size() + " device data records written, timestamp = " + timestamp +
                    ", useBatchStatement= " + useBatchStatement + ", isAtomic = " + isAtomic);
        }
    }
    
    /**
     * Reads the static flag, so every instance reports the same value.
     */
    public boolean getBatchStatementsArePreferred() {
        return BatchStatementsArePreferred;
    }

    /**
     * Changes batching for every DeviceDataDAO in the JVM, including calls already running that
     * have not yet read the flag.
     */
    public void setBatchStatementsArePreferred(boolean batchStatementsArePreferred) {
        BatchStatementsArePreferred = batchStatementsArePreferred;
    }    
    
    /**
     * Collects all acpIds of the keyspace into <code>acpIdList</code>.
     * A null acpId is logged as a warning and skipped.
     * 
     * @throws DMException
     * 
     */
    public void getDistinctAcpIdsFromKeyspace(UserStoreKeyspace keyspace, Collection<Long> acpIdList) throws DMException {
        // Adds to the caller's collection instead of returning a new one. Existing entries stay,
        // and whether duplicates collapse depends on the collection type the caller passes.
        String fcn_name = "getDistinctAcpIdsFromKeyspace";
        boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + " enter: keyspace = " +  keyspace);
        }
        ResultSet rs = null;
        UserStoreKeyspaceBuilder builder = getKeyspaceBuilder(keyspace);
        DeviceDataPreparedStatementBuilder stBuilder = null;

        stBuilder = new DeviceDataPreparedStatementBuilder( //get all distinct acp ids
        		DeviceDataPreparedStatementType.GET_ALL_ACP_IDS_FROM_KEYSPACE,
        		builder);
        // The statement takes no arguments beyond the keyspace held by the builder.
        rs = sessionDAO.executeStatement(stBuilder, builder);
        for (Row row : rs) {
        	Long acpId = null;
        	// Column 0 is checked for null before getLong, so a null acpId is logged and skipped
        	// instead of being added.
        	if (row.isNull(0))  {
        		log.warn(fcn_name + ": retrieved a null acpId");
        	} else {
        		acpId =row.getLong(0);
        		acpIdList.add(acpId);
        	}
        }
        if (isFiner) {
            log.finer(fcn_name + " exit: returned acpIdList = " + acpIdList + ", size=" + acpIdList.size());
        }
    }    

    /**
     * Delete all data for the specified acpId.
     * 
     * @param keyspace
     * @param acpId
     * @param isAtomic
     * @throws DMException
     * 
     */
    public void deleteDeviceDataForAcpId(UserStoreKeyspace keyspace, long acpId, boolean isAtomic) throws DMException {
    	// Runs a single DELETE_ALL_DEVICES statement for the acpId, the same statement
    	// deleteDeviceData uses for a key without a valid category. isAtomic appears only in the
    	// log lines.
    	final String fcn_name = "deleteDeviceDataForAcpId";
    	final boolean isFiner = log.isFinerEnabled();
    	final boolean isFinest = log.isFinestEnabled();
        
    	if (isFiner) {
    		log.finer(fcn_name + " enter: keyspace = " +  keyspace  + ", acpId = "+
    				acpId + ", isAtomic = " + isAtomic);
    	}
    	UserStoreKeyspaceBuilder builder = null;
        try {
    		if (isFinest) {
    			log.finest(fcn_name + ": Deleting - acpId = " + acpId + ", isAtomic = " + isAtomic);
    		}
    		if (builder == null) {
    			// builder is always null at this point, so the keyspace builder is made on every
    			// call.
    			builder = getKeyspaceBuilder(keyspace);
    		}
       
            DeviceDataPreparedStatementBuilder stBuilder = null;
            
            //delete all data under the given acpId
            stBuilder = new DeviceDataPreparedStatementBuilder(
            		DeviceDataPreparedStatementType.DELETE_ALL_DEVICES,
                    builder,
                    acpId
                    );
    		
    		// One statement removes all rows of the acpId, so there is no batch to build.
    		sessionDAO.executeStatement(stBuilder, builder);
    		
    	} catch (DMException dme) {
        	log.error(fcn_name + ": acpid = " + acpId + 
        			", isAtomic = " + isAtomic + 
        			", Exception = " + dme, dme);
    		// Rethrown after logging the acpId, so callers still see the failure.
    		throw dme;
    	}

    	if (isFiner) {
    		log.finer(fcn_name + " exit:  acpId = " + acpId + ", isAtomic = " + isAtomic);
    	}
    }
    
    
}
