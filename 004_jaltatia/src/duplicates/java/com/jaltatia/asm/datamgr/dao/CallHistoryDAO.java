package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BatchStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.PreparedStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionBasedDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspace;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreKeyspaceBuilder;
import com.jaltatia.asm.datamgr.helpers.CassandraConnectionInfo;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CallHistoryKey;
import com.jaltatia.ustore.CassandraUtils;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * DAO helper class for accessing and modifying call history data.
 * The call history is stored in one or more Cassandra key spaces called call history key spaces. 
 * It uses the {@link SessionDAO} passed in for Cassandra session and connection info.
 */
public class CallHistoryDAO extends SessionBasedDAO  {
	private final Logger log = AsmLogger.getLogger(CallHistoryDAO.class);
	private final CallHistoryPreparedStatements preparedStatements;
	
	// Maximum number of call log uuids bound to a single call log ids statement
    static final int MAX_UUIDS_PER_SET = 5000;

    /**
     * A call history prepared statement builder for the call history keyspace.
     */
	public class CHPreparedStatementBuilder extends PreparedStatementBuilder<CallHistoryPreparedStatementType>
	{
		public CHPreparedStatementBuilder(
				CallHistoryPreparedStatementType type,
				UserStoreKeyspaceBuilder keyspaceBuilder,
				Object...args)
		{
			// Binds to the enclosing DAO's prepared statements, so builders must only be created
			// after the constructor has assigned them.
			super(CallHistoryDAO.this.preparedStatements, type, keyspaceBuilder, args);
		}
	}

    /**
     * A call history batch statement builder for the call history keyspace.
     */
	public class CHBatchStatementBuilder extends BatchStatementBuilder<CallHistoryPreparedStatementType>
	{
		public CHBatchStatementBuilder(UserStoreKeyspaceBuilder keyspaceBuilder) {
			super(CallHistoryDAO.this.preparedStatements, keyspaceBuilder);
		}
	}

    /**
     * Constructs a call history DAO that uses a given Cassandra session DAO.
     * 
     * @param sessionDAO Cassandra session DAO
     */
	public CallHistoryDAO(SessionDAO sessionDAO) {		    
    	super(sessionDAO);
    	// Assigned after super() because the inner builders read this field.
    	this.preparedStatements = new CallHistoryPreparedStatements(sessionDAO);
    }
    
	/**
	 * Retrieves the call history index in for a given setId and call history ownerCsUserId.
	 * 
	 * @param key CallHistoryKey containing setId and ownerCsUserId
	 * @return a list of call log ids  
	 * @throws DMException if the Cassandra prepared statement execute fails.
	 */
	public List<UUID> getCallLogIds(CallHistoryKey key) throws DMException {
		UserStoreKeyspaceBuilder keyspaceBuilder = new CallHistoryKeyspaceBuilder(key.getKeyspace());
		CHPreparedStatementBuilder psBuilder = new CHPreparedStatementBuilder(
				CallHistoryPreparedStatementType.GET_CALLLOGIDS, keyspaceBuilder, 
				key.getSetId());
		ResultSet rs = sessionDAO.executeStatement(psBuilder, keyspaceBuilder);
        List<UUID> callLogIds = new ArrayList<UUID>();
        // Merges the id sets of every returned row, so the result may hold the same id more than
        // once.
        for (Row row : rs) {
            Set<UUID> uuids = row.getSet("ids", UUID.class);
            callLogIds.addAll(uuids);
        }
        return callLogIds;
	}
		
	/**
	 * Retrieve the call history for a given setId and call history ownerCsUserId, returning a maximum
	 * of a given limit number of call logs.
	 * 
	 * @param key CallHistoryKey containing setId and ownerCsUserId
	 * @param limit maximum return size 
	 * @return a list of call logs  
	 * @throws DMException if the Cassandra prepared statement execute fails.
	 */
	public List<CallLog> getCallHistory(CallHistoryKey key, Integer limit) throws DMException {
	    UserStoreKeyspaceBuilder keyspaceBuilder = new CallHistoryKeyspaceBuilder(key.getKeyspace());

	    CHPreparedStatementBuilder psBuilder;
	    // A null limit selects the statement with no row limit.
	    if (limit == null) {
	        psBuilder = new CHPreparedStatementBuilder(
	                CallHistoryPreparedStatementType.GET_CALLLOG, keyspaceBuilder, 
	                key.getSetId());
	    } else {
	        psBuilder = new CHPreparedStatementBuilder(
	                CallHistoryPreparedStatementType.GET_CALLLOG_LIMIT, keyspaceBuilder, 
	                key.getSetId(), limit);	        
	    }
	    ResultSet rs = sessionDAO.executeStatement(psBuilder, keyspaceBuilder);
	    List<CallLog> callLogs = new ArrayList<CallLog>();
	    for (Row row : rs) {
	        CallLog callLog = createCallLog(row);
	        callLogs.add(callLog);
	    }
	    return callLogs;
	}

    /**
     * Updates the call history by atomically removing the call log ids passed in the <code>deleteList</code> 
     * and inserting the call logs in <code>addList</code>.  If <code>deleteList</code> or <code>addList</code> is
     * null then no operation is performed on that list.
     * 
     * @param key CallHistoryKey containing setId and ownerCsUserId
     * @param deleteList optional list of ids to delete
     * @param addList optional list of call logs to add
     * @throws DMException if the Cassandra prepared statement execute fails.
     */
	public void updateCallLogs(CallHistoryKey key, List<UUID> deleteList, List<CallLog> addList) throws DMException {	   
        UserStoreKeyspaceBuilder keyspaceBuilder = new CallHistoryKeyspaceBuilder(key.getKeyspace());
	    // Batch the deletion of the call logs
	    CHBatchStatementBuilder batchBuilder = new CHBatchStatementBuilder(keyspaceBuilder);
	    // Deletes and adds go into one batch and are sent with a single execute, so the row and
	    // index changes are applied together. A null list is skipped.
	    if (deleteList != null) {
	        deleteCallLogs(batchBuilder, key, deleteList);
	    }

	    if (addList != null) {
	        // Batch all the add call log statements together 
	        // so they're done as a single atomic operation
	        List<UUID> addUuidList = new ArrayList<UUID>(addList.size());
	        for (CallLog callLog : addList) {
	            bindAndBatchInsertCallLog(batchBuilder, CallHistoryPreparedStatementType.ADD_CALLLOG, 
	                    key.getSetId(), callLog, addUuidList);
	        }	    
	        
	        // Batches the added call log ids
	        bindAndBatchCallLogIds(batchBuilder, addUuidList, key, false);
	    }
	    
	    // Execute the batch statement
        sessionDAO.executeStatement(batchBuilder, keyspaceBuilder);
	}
	   
    /**
     * Binds one ADD_CALLLOG insert and records its id in addUuidList, so the ids index written
     * afterwards names exactly the rows inserted in the same batch.
     */
    private void bindAndBatchInsertCallLog(CHBatchStatementBuilder batchBuilder, 
            CallHistoryPreparedStatementType psType, long cscommprofilesetId, 
            CallLog callLog, List<UUID> addUuidList) {
	    UUID timeUuid = null;
	    // Generate time uuid here and return it for tracking so the calllog index list can be updated
	    if (callLog.getUUID() == null) {
	        timeUuid = CassandraUtils.genTimeUUID();
	    }
	    else {
	        timeUuid = callLog.getUUID();
	    }
	    addUuidList.add(timeUuid);
	      
	    // Values are bound positionally, so their order must match the parameters of the
	    // ADD_CALLLOG statement.
	    batchBuilder.addToBatch(psType,
	    		cscommprofilesetId, timeUuid,
	    		callLog.getDuration(),
                callLog.isBridged(),
                callLog.isPrivacy(),
                new Date(callLog.getTimestamp()),
                callLog.getDialogId(),
                callLog.getLocalPartyId(),
                callLog.getRemotePartyId(),
                callLog.getRemotePartyName(),
                (callLog.getType() != null) ? callLog.getType().toString() : null,
                callLog.getRemotePartyAvExt());
	}
	
	/**
	 * Adds one id-set statement covering at most MAX_UUIDS_PER_SET list entries from startIdx on,
	 * and returns how many list positions it consumed. The return value counts list positions, not
	 * set size, so duplicate ids that collapse in the HashSet still advance the caller's index
	 * correctly.
	 */
	private int bindAndBatchCallLogIdsByBatchSize(CHBatchStatementBuilder batch, 
	        CallHistoryPreparedStatementType psType, int startIdx, List<UUID> uuidList, 
	        long cscommprofilesetId) {       
	    Set<UUID> uuidSet = new HashSet<UUID>();
        
        // Start with the largest batch number of uuids we can
        int batchSize = uuidList.size()-startIdx;
        
        if (batchSize > MAX_UUIDS_PER_SET) {
            batchSize = MAX_UUIDS_PER_SET;
        }
        
        // For example, 12000 ids starting at 10000 leave 2000, below the cap, so entries 10000 to
        // 11999 go into this set.
        for(int i=startIdx;i<(startIdx+batchSize);i++) {
            uuidSet.add(uuidList.get(i));
        }
        
        batch.addToBatch(psType, uuidSet, cscommprofilesetId);
        
        // return the actual batch size so we know where to start in a next batch if needed
        return batchSize;		    
	}
	
	/**
	 * Removes call histories indexed by a list of given Cassandra uuids.
	 * 
	 * @param key CallHistoryKey containing setId and ownerCsUserId
	 * @param callLogIds to delete
	 * @throws DMException if the Cassandra prepared statement execute fails.
	 */
	public void deleteCallLogs(CallHistoryKey key, List<UUID> callLogIds)
			throws DMException {
	    UserStoreKeyspaceBuilder keyspaceBuilder = new CallHistoryKeyspaceBuilder(key.getKeyspace());	    
        CHBatchStatementBuilder batch = new CHBatchStatementBuilder(keyspaceBuilder);
        deleteCallLogs(batch, key, callLogIds);
        sessionDAO.executeStatement(batch, keyspaceBuilder);
	}
	
	/**
	 * Queues deletes only; nothing runs until the caller executes the batch.
	 */
	private void deleteCallLogs(CHBatchStatementBuilder batch, 
	        CallHistoryKey key, List<UUID> uuidList) 
	                throws DMException {
        for (UUID id : uuidList) {
            batch.addToBatch(CallHistoryPreparedStatementType.DELETE_CALLLOG_SETID_ID, 
                    key.getSetId(), id);
        }
        // Row deletes and index removals share the caller's batch, so they run in one execute.
        bindAndBatchCallLogIds(batch, uuidList, key, true);
	}

    private void bindAndBatchCallLogIds(CHBatchStatementBuilder batchBuilder, 
            List<UUID> uuidList, CallHistoryKey key, 
            boolean deleteFlag) throws DMException {
	    CallHistoryPreparedStatementType psType;
	    if (deleteFlag) {
	        psType = CallHistoryPreparedStatementType.DELETE_CALLLOGIDS_SETID_ID;
	    }
	    else {
	        psType = CallHistoryPreparedStatementType.ADD_CALLLOGIDS;
	    }
	    
	    int numUuids = uuidList.size();
	    int startIdx = 0;
	    // Splits the ids into chunks of MAX_UUIDS_PER_SET, each bound as its own statement, so
	    // 12000 ids become sets of 5000, 5000 and 2000. Every pass returns at least 1 while ids
	    // remain, so the loop ends. An empty list adds no statement.
	    while (startIdx < numUuids) {	        
	        startIdx += bindAndBatchCallLogIdsByBatchSize(batchBuilder, psType, startIdx,
	                uuidList, key.getSetId());
	    }
    }
	
	/**
	 * Removes all call histories with a particular setId and call history ownerCsUserId.
	 * 
	 * @param key CallHistoryKey containing setId and ownerCsUserId
	 * @throws DMException if the Cassandra batch statement execute fails.
	 */
	public void deleteAllCallLogs(CallHistoryKey key) throws DMException {
		String fcn_name = "deleteAllCallLogs";
		boolean isFinest = log.isFinestEnabled();
        UserStoreKeyspaceBuilder keyspaceBuilder = new CallHistoryKeyspaceBuilder(key.getKeyspace());
	    CHBatchStatementBuilder batchBuilder = new CHBatchStatementBuilder(keyspaceBuilder);
	    
	    // The call log rows and the ids index for the set are removed in the same batch.
	    batchBuilder.addToBatch(
	    		   CallHistoryPreparedStatementType.DELETE_CALLLOG_SETID,
	    		   key.getSetId());
	    if (isFinest) {
	        log.finest(fcn_name +": added the CallLog ps to the batch");
	    }

	    batchBuilder.addToBatch(
                CallHistoryPreparedStatementType.DELETE_CALLLOGIDS_SETID,
                key.getSetId());
	    if (isFinest) {
            log.finest(fcn_name +": added the CallLogIds ps to the batch");
	    }
	    
        // Execute ALL batch statements with a single batch execute
        sessionDAO.executeStatement(batchBuilder, keyspaceBuilder);
	}
	
    private CallLog createCallLog(Row row) {
        boolean isFiner = log.isFinerEnabled();
        String fcn_name = "createCallLog";
        if (isFiner) {
            log.finer(fcn_name+": enter");
        }

        Date dateTime = row.getTimestamp("datetime");
        // A missing datetime becomes timestamp 0.
        long timestamp = (dateTime != null) ? dateTime.getTime() : 0;
        String typeStr = row.getString("type");
        // valueOf throws IllegalArgumentException for a stored string that is not a CallLogType
        // constant, which fails the whole read.
        CallLog.CallLogType type = (typeStr == null) ? 
                CallLog.CallLogType.unknown : 
                CallLog.CallLogType.valueOf(typeStr);
        CallLog callLog = new CallLog(
                row.getUUID("id"), 
                timestamp, 
                row.getInt("duration"), 
                row.getString("local_number"), 
                row.getString("number"),
                row.getString("avext"),                
                row.getString("name"), 
                row.getString("dialog_id"), 
                type, 
                row.getBool("bridged"), 
                row.getBool("privacy"));
        
        if (isFiner) {
            log.finer(fcn_name+": leave, callLog="+callLog);
        }
        return callLog; 
    }

    public Long getCountCallLogIds(long csuserId, long cscommprofilesetId,
            UserStoreKeyspace keyspace)
            throws DMException {
        UserStoreKeyspaceBuilder keyspaceBuilder = new CallHistoryKeyspaceBuilder(keyspace);
        CHPreparedStatementBuilder psBuilder = new CHPreparedStatementBuilder(
                CallHistoryPreparedStatementType.GET_USERID_COUNT_CALLLOGIDS, keyspaceBuilder,
                csuserId, cscommprofilesetId);
        ResultSet resultSet = sessionDAO.executeStatement(psBuilder, keyspaceBuilder);
        // Stays 0 when no row is returned; with several rows, the last row's count wins.
        Long recordCount = 0L;
        Iterator<Row> iter = resultSet.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            recordCount = row.getLong(0);
        }
        return recordCount;
    }
    
    /**
     * Adds the set ids found in the keyspace to the caller's collection without clearing it first.
     */
    public void getSetIdsForKeyspace(UserStoreKeyspace keyspace,
            CassandraConnectionInfo cConnInfo,
            Collection<Long> ids) throws DMException {        
	    String fcn_name = "getSetIdsForKeyspace";
        boolean isFiner = log.isFinerEnabled();
        if (isFiner) {
            log.finer(fcn_name + ": enter, ids.size="+ids.size());
        }

        UserStoreKeyspaceBuilder keyspaceBuilder = new CallHistoryKeyspaceBuilder(keyspace);
        CHPreparedStatementBuilder psBuilder = new CHPreparedStatementBuilder(
                CallHistoryPreparedStatementType.GET_SETID_CALLLOGIDS, keyspaceBuilder);

        long startTime = System.currentTimeMillis();
        ResultSet rs = this.sessionDAO.executeStatement(psBuilder);
        for (Row row : rs) {
            // Rows with a null first column are logged and skipped, not added.
            if (row.isNull(0)) {
                log.warn(fcn_name + ": retrieved a null ownercsuserid");
                continue;
            }
           long setId = row.getLong(0);           
           ids.add(setId);
        }

        // Elapsed milliseconds, used only for the finer log.
        long endTime = System.currentTimeMillis() - startTime;
        
        if (isFiner) {
            log.finer(fcn_name + ": leave, ids.size="+ids.size()+", totalTimeMS="+
                    endTime);
        }            
      }
   
}
