/*
 * Stores and reads call log records for a user and a profile set in two Cassandra tables.
 * callhistory.calllog holds one row per call, and callhistory.calllogids keeps a set of call UUIDs
 * for each user_id and set_id pair. Instances are shared per port through getInstance, and each
 * builds its session from the static defaults passed to setConnInfo, so setConnInfo has to run
 * before an instance is first created. Query texts are registered by type in the constructor and
 * prepared on first use, and each public method hands the session an anonymous builder that binds
 * the statement. Writes go out as one batch that pairs the calllog row changes with matching
 * additions to or removals from the ids set.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.SessionDAO;
import com.jaltatia.asm.datamgr.dao.cassandra.UserStoreStatementBuilder;
import com.jaltatia.asm.datamgr.dao.ustore.factory.UstoreDAOFactory;
import com.jaltatia.asm.datamgr.objectapi.CallLog;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.ustore.CassandraUtils;
import com.datastax.driver.core.BatchStatement;
import com.datastax.driver.core.BoundStatement;
import com.datastax.driver.core.PreparedStatement;
import com.datastax.driver.core.ResultSet;
import com.datastax.driver.core.Row;
import com.datastax.driver.core.Statement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CallHistoryDAO_FP4 {

    private final Logger log = AsmLogger.getLogger(CallHistoryDAO_FP4.class);

    /**
     * Both table names are qualified with this keyspace, so the statements work whatever keyspace
     * the session has as its default.
     */
    static final String CALLHISTORY_KEYSPACE = "callhistory";
    static final String CALLLOG_CF = CALLHISTORY_KEYSPACE + "." + "calllog";
    static final String CALLLOGIDS_CF =  CALLHISTORY_KEYSPACE + "." + "calllogids";

    static final String GET_CALLHISTORY_QRY = 
        "SELECT " +
        "id,datetime,duration,dialog_id,local_number,number,name,type,bridged,privacy,set_id "+
        "FROM " + CALLLOG_CF;

    static final String GET_CALLLOGIDS_QRY =
        "SELECT " + 
        "ids "+    
        "FROM " + CALLLOGIDS_CF;

    static final String ADD_CALLHISTORY_QRY = 
        "INSERT INTO " + CALLLOG_CF ;

    static final String UPD_CALLLOGIDS_QRY = 
        "UPDATE " + CALLLOGIDS_CF + " SET ids=ids";

    static final String DELETE_CALLLOG_QRY =  "DELETE FROM " + CALLLOG_CF;
    static final String DELETE_CALLLOGIDS_QRY =  "DELETE FROM " + CALLLOGIDS_CF;
    
    /**
     * The query texts that the methods run are the ones registered in the constructor under
     * CallHistoryPSType, not these constants.
     */
    static final String SELECT_CALLLOGIDS_QRY =  "SELECT count(*) FROM " + CALLLOGIDS_CF + " LIMIT 1000000";    
    static final String SELECT_CALLLOGIDS_COMMPROF_SET_IDS = "SELECT set_id from callhistory.calllogids";  
	static final String SELECT_COMMPROF_USER_IDS = "SELECT user_id from callhistory.calllogids"; 
	static final String SELECT_COUNT_CALLLOGIDS = "SELECT count(*) FROM " + "calllogids";   

    /**
     * The default instance is volatile so the double-checked locking in getInstance() never hands
     * out a reference before its construction has been published.
     */
    static volatile CallHistoryDAO_FP4 instance = null;
    /**
     * Holds one instance per Cassandra port. The map is synchronized for plain reads, but
     * check-then-create in getInstance(Integer) also takes mutex, so each port gets one
     * constructed instance.
     */
    static Map<Integer,CallHistoryDAO_FP4> instanceMap = Collections.synchronizedMap(new HashMap<Integer, CallHistoryDAO_FP4>());
    /**
     * The default-instance creation and the per-port creation both lock this one object, so the
     * two paths never construct instances at the same time.
     */
    static Object mutex = new Object();
    /**
     * Caps how many UUIDs one ids-set update carries. For example, 12000 UUIDs are written as
     * three updates of 5000, 5000 and 2000.
     */
    static final int MAX_UUIDS_PER_SET = 5000;

    /**
     * The session is built once in the constructor and then used to prepare and execute every
     * statement of this instance.
     */
    private SessionDAO sessionDAO;

    /**
     * Base statement builder for call history statements
     */
    public abstract class CallHistoryFP4StatementBuilder implements UserStoreStatementBuilder {
        /**
         * The session calls this to get the statement to run. Each call builds a new bound
         * statement or batch from the captured arguments.
         */
        public abstract Statement getStatement() throws DMException;
        /**
         * This is a no-op here. No call-history builder keeps any state that depends on the
         * session.
         */
        public void newSession() {}
    }

    protected CallHistoryDAO_FP4() {
    }

    /**
     * Pairs a query text with its prepared form. The constructor stores null so the statement is
     * prepared on the first getStatement call rather than while the DAO is being built.
     */
    class QueryRecord {
        final String query;
        PreparedStatement preparedStatement;
        public QueryRecord(String query, PreparedStatement ps) {
            this.query = query;
            this.preparedStatement = ps;
        }

        /**
         * It is synchronized so that concurrent first callers prepare the query once and then all
         * share the same PreparedStatement. If prepareQuery returns null, the next call tries
         * again.
         */
        public synchronized PreparedStatement getStatement() throws DMException {
            if (preparedStatement == null) {
                preparedStatement = sessionDAO.prepareQuery(query);
            }
            return preparedStatement;
        }
    }
    /**
     * This map is filled only in the constructor and is only read afterwards, so a plain HashMap
     * is used.
     */
    private Map<CallHistoryPSType,QueryRecord> preparedStatements = new HashMap<CallHistoryPSType,QueryRecord>();

    /**
     * There is one constant per registered query. getPreparedStatement looks each one up in
     * preparedStatements.
     */
    public enum CallHistoryPSType{
        ADD_CALLLOG,
        ADD_CALLLOGIDS,
        DELETE_CALLLOG,
        DELETE_CALLLOGIDS,
        DELETE_CALLLOG_SETID,
        DELETE_CALLLOGIDS_SETID,
        DELETE_CALLLOG_SETID_ID,
        DELETE_CALLLOGIDS_SETID_ID,
        GET_CALLLOG,
        GET_CALLLOG_FOR_USER,
        GET_CALLLOGIDS,
        GET_CALLLOGIDS_FOR_USER,
        GET_CALLLOG_LIMIT,
        GET_SETID_CALLLOGIDS,
        GET_USERID_CALLLOGIDS,
        GET_USERID_COUNT_CALLLOGIDS

    }

    /**
     * These static defaults are read only when an instance is constructed. A later setConnInfo
     * call does not change instances that already exist.
     */
    private static String  dfltHost = null;
    private static int dfltPort = -1;
    private static String dfltUsername = null;
    private static String dfltPassword = null;

    public static void setConnInfo(String host, 
                            int port,
                            String username,
                            String password) {
        dfltHost = host;
        dfltPort = port;
        dfltUsername = username;
        dfltPassword = password;
    }

    /**
     * create the default CallHistoryDAO_FP4 instance
     * @return the default instance
     * @throws DMException
     */
    public static CallHistoryDAO_FP4 getInstance() throws DMException{
        // The first check avoids taking the lock once the instance exists. The second check, made
        // inside the lock, stops two threads that both saw null from each building an instance.
        if (instance == null) {
            synchronized(mutex){
                if (instance == null) {
                    CallHistoryDAO_FP4 tmpInstance = new CallHistoryDAO_FP4(null);
                    instance = tmpInstance; // prevents from constructor failure
                }
            }   
        }
        return instance;

    }
    /** create a non-default instance
     * 
     * @param cassandraPort
     * @return the instance for the port, or the default instance if the port is null
     * @throws DMException
     */
    public static CallHistoryDAO_FP4 getInstance(Integer cassandraPort) throws DMException{
        // A null port falls back to the default instance, so callers can pass an optional port
        // straight through.
        if (cassandraPort !=null){
            CallHistoryDAO_FP4 tmpInstance = instanceMap.get(cassandraPort);
            // The lock-free lookup serves the common case. The repeat lookup under mutex stops a
            // second instance being built for a port another thread just added.
            if(tmpInstance==null){              
                synchronized(mutex){
                    tmpInstance = instanceMap.get(cassandraPort);
                    if (tmpInstance == null) {
                        tmpInstance = new CallHistoryDAO_FP4(cassandraPort);
                        instanceMap.put(cassandraPort, tmpInstance);
                    }
                }
            }   
            return tmpInstance;
        } else {
            return getInstance();
        }
    }

    /**
     * This always replaces the default instance. With a non-null port, it also maps that same
     * object to the port.
     */
    public static void setInstance(Integer cassandraPort, CallHistoryDAO_FP4 instance) {
        CallHistoryDAO_FP4.instance = instance;
        if (cassandraPort != null) {
            instanceMap.put(cassandraPort, CallHistoryDAO_FP4.instance);
        }
    }

    /**
     * constructor for the instances: a null port builds the default instance, a port one for that port
     *
     */

    public CallHistoryDAO_FP4(Integer port) throws DMException {
        // The session is built from the static connection defaults set by setConnInfo; a given port replaces dfltPort.
        sessionDAO = UstoreDAOFactory.createSessionDAO(dfltHost,
                        (port != null) ? port : dfltPort,
                        8085,
                        dfltUsername,
                        dfltPassword,
                        null);

        // Prepare statements for use as needed
        preparedStatements.put(CallHistoryPSType.ADD_CALLLOG,
            new QueryRecord(
                     "INSERT INTO " + CALLLOG_CF +
                     " (user_id,set_id,id,duration,bridged,privacy,datetime,dialog_id,local_number,number,name,type)"+
                     " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
                       null)        
        );


        // The set addition ids=ids+? merges the bound UUIDs into whatever set the row already has.
        // The first placeholder is the set, followed by user_id and set_id.
        preparedStatements.put(CallHistoryPSType.ADD_CALLLOGIDS,
            new QueryRecord(                
                    "UPDATE " +  CALLLOGIDS_CF +  
                    " SET ids=ids+? WHERE user_id=? AND set_id=?;",
                    null)            
        );

        // With only user_id given, this removes every calllog row of the user across all profile
        // sets.
        preparedStatements.put(CallHistoryPSType.DELETE_CALLLOG,
            new QueryRecord(
                    "DELETE FROM " +  CALLLOG_CF +
                    " WHERE user_id=?;"
                    ,null)            
        );

        preparedStatements.put(CallHistoryPSType.DELETE_CALLLOGIDS,
            new QueryRecord(
                    "DELETE FROM " +  CALLLOGIDS_CF +  
                    " WHERE user_id=?;"
                    ,null)        
        );

        // This narrows the delete to one profile set of the user. createDeleteAllBatchStatement
        // chooses it when a set id is given.
        preparedStatements.put(CallHistoryPSType.DELETE_CALLLOG_SETID,
            new QueryRecord(                
                    "DELETE FROM " +  CALLLOG_CF +
                    " WHERE user_id=? AND set_id=?;"
                    ,null)        
        );

        preparedStatements.put(CallHistoryPSType.DELETE_CALLLOGIDS_SETID,
            new QueryRecord(
                    "DELETE FROM " +  CALLLOGIDS_CF +  
                    " WHERE user_id=? AND set_id=?;"
                    ,null)        
        ); 
        
         // This removes a single call row. deleteCallLogs pairs it with the ids-set removal below.
         preparedStatements.put(CallHistoryPSType.DELETE_CALLLOG_SETID_ID,
            new QueryRecord(                
                    "DELETE FROM " +  CALLLOG_CF +
                    " WHERE user_id=? AND set_id=? AND id=?;"
                    ,null)        
        );

        // Although registered as a delete, this is an UPDATE that subtracts the bound UUIDs from
        // the ids set and leaves the row itself in place.
        preparedStatements.put(CallHistoryPSType.DELETE_CALLLOGIDS_SETID_ID,
            new QueryRecord(
                    "UPDATE " +   CALLLOGIDS_CF +  
                    " SET ids=ids-? WHERE user_id=? AND set_id=?;"
                    ,null)        
        );

        preparedStatements.put(CallHistoryPSType.GET_CALLLOG,
            new QueryRecord(
                    "SELECT " + 
                    "id,datetime,duration,dialog_id,local_number,number,name,type,bridged,privacy,set_id "+
                    "FROM " + CALLLOG_CF + 
                    " WHERE user_id=? AND set_id=?;",null)   
        );

        preparedStatements.put(CallHistoryPSType.GET_CALLLOG_FOR_USER,
            new QueryRecord(
                    "SELECT " + 
                    "id,datetime,duration,dialog_id,local_number,number,name,type,bridged,privacy,set_id "+
                    "FROM " + CALLLOG_CF + 
                    " WHERE user_id=?;",null)   
        );


        preparedStatements.put(CallHistoryPSType.GET_CALLLOGIDS,
            new QueryRecord(
                    "SELECT " + 
                    "ids "+    
                    "FROM " + CALLLOGIDS_CF +
                    " WHERE user_id=? AND set_id=?;",null)   
        );

        preparedStatements.put(CallHistoryPSType.GET_CALLLOGIDS_FOR_USER,
            new QueryRecord(
                    "SELECT " + 
                    "ids "+    
                    "FROM " + CALLLOGIDS_CF +
                    " WHERE user_id=?;",null)   
        );

        // The row cap is bound as the third parameter, so one prepared statement serves every
        // limit value.
        preparedStatements.put(CallHistoryPSType.GET_CALLLOG_LIMIT,
                new QueryRecord(
                        "SELECT " + 
                        "id,datetime,duration,dialog_id,local_number,number,name,type,bridged,privacy,set_id "+
                        "FROM " + CALLLOG_CF + 
                        " WHERE user_id=? AND set_id=? LIMIT ?;",null)   
            );
        // This has no WHERE clause, so it returns set_id from every row in the table. The same
        // set_id can appear once for each user that has it.
        preparedStatements.put(CallHistoryPSType.GET_SETID_CALLLOGIDS,
                new QueryRecord(
                        "SELECT set_id from callhistory.calllogids;",null)   
            );
        preparedStatements.put(CallHistoryPSType.GET_USERID_CALLLOGIDS,   
              new QueryRecord(
                        "SELECT user_id from callhistory.calllogids;",null)   
                    );
        // ALLOW FILTERING lets Cassandra run this count with these WHERE restrictions.
        preparedStatements.put(CallHistoryPSType.GET_USERID_COUNT_CALLLOGIDS,   
                new QueryRecord(
                        "SELECT count(*) FROM " + CALLLOGIDS_CF + " where user_id=? AND set_id = ? ALLOW FILTERING;",null)   
        );
            }

    /**
     * The ids sets of all rows returned are flattened into one list. With no matching row, the
     * list is empty.
     */
    public List<UUID> getCallLogIds(final long csuserId, final long cscommprofilesetId) throws DMException {
    	List<UUID> callLogIds = new ArrayList<UUID>();

        ResultSet rs = sessionDAO.executeStatement(
                new CallHistoryFP4StatementBuilder() {

                    public Statement getStatement() throws DMException {
                        PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_CALLLOGIDS);
                        return ps.bind( new Object[] {
                        		Long.valueOf(csuserId), 
                        		Long.valueOf(cscommprofilesetId)
                        	});
                    }
                });
            
        Iterator<Row> iter = rs.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            Set<UUID> uuids = row.getSet("ids", UUID.class);
            callLogIds.addAll(uuids);
        }

        return callLogIds;
    }

    /**
     * Retrieve call history using cassandra driver
     * 
     * @param csuserId
     * @param cscommprofilesetId
     * @param limit maximum number of rows, or null for no limit
     * @return the call logs found
     * @throws DMException
     */
    public List<CallLog> getCallHistory(final long csuserId, final long cscommprofilesetId, final Integer limit) throws DMException {
        // The builder below captures limit, so it chooses the statement type and its bindings
        // together. For example, limit 20 binds (user, set, 20) to GET_CALLLOG_LIMIT, and a null
        // limit binds (user, set) to GET_CALLLOG.
        List<CallLog> callLogs = new ArrayList<CallLog>();

        final CallHistoryFP4StatementBuilder statementBuilder =
                new CallHistoryFP4StatementBuilder() {   
                    public Statement getStatement() throws DMException {
                        PreparedStatement ps = getPreparedStatement(
                                limit == null ? CallHistoryPSType.GET_CALLLOG : CallHistoryPSType.GET_CALLLOG_LIMIT);
                        return limit == null ?
                                ps.bind( new Object[] {
                                		Long.valueOf(csuserId),        // 1st parameter: user_id
                                		Long.valueOf(cscommprofilesetId)}): // 2nd parameter set_id
                                ps.bind( new Object[] {
                                		Long.valueOf(csuserId), // 1st parameter: user_id
                                		Long.valueOf(cscommprofilesetId),                // 2nd parameter set_id
                                		limit});           													// 3rd parameter limit
                    }
                };

                ResultSet rs = sessionDAO.executeStatement(statementBuilder);

                Iterator<Row> iter = rs.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    // createCallLog turns each row into a CallLog, and the rows are added in the
                    // order the result set returns them.
                    CallLog callLog  = createCallLog(row);
                    callLogs.add(callLog);
                }

               
                return callLogs;
    }
      
    /**
     * Reads all calllog rows of the user in one query and groups them by their set_id. A set with
     * no rows has no key in the result map.
     */
    public Map<Long, List<CallLog>> getCallHistory(final long csuserId) throws DMException {
        List<CallLog> callLogs = new ArrayList<CallLog>();
        Map<Long, List<CallLog>> callLogsPerCommProfSetId = new HashMap<Long, List<CallLog>>();
        
        ResultSet rs = sessionDAO.executeStatement(
                new CallHistoryFP4StatementBuilder() {

                    public Statement getStatement() throws DMException {
                        PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_CALLLOG_FOR_USER);
                        return ps.bind( new Object[] {
                        		Long.valueOf(csuserId)}); // 1st parameter
                    }
                });
        
        Iterator<Row> iter = rs.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            Long cpSetId = row.getLong("set_id");
            CallLog callLog  = createCallLog(row);
            // The list for this set_id is created and stored the first time the set_id appears.
            // Later rows with the same set_id append to that same list.
            callLogs = callLogsPerCommProfSetId.get(cpSetId);
            if (callLogs == null) {
                callLogs = new ArrayList<CallLog>();
                callLogsPerCommProfSetId.put(cpSetId,callLogs);
            }
            callLogs.add(callLog);
        }
        
        return callLogsPerCommProfSetId;
    }
    /**
     * The deletes and inserts go to the session as one batch, so the calllog rows and the ids set
     * are submitted together. Either list may be null to skip that part.
     */
    public void updateCallLogs(final long csuserId, final long cscommprofilesetId, final List<UUID> deleteList, final List<CallLog> addList)
                    throws DMException {
        sessionDAO.executeStatement(new CallHistoryFP4StatementBuilder() {
            public Statement getStatement() throws DMException {
                // The batch is built inside getStatement, so every call builds it again and
                // generates new time UUIDs for the added logs.
                return createUpdateBatchStatement(csuserId, cscommprofilesetId, deleteList, addList);
            }
        });

    }

    private BatchStatement createUpdateBatchStatement(long csuserId, long cscommprofilesetId,
                  List<UUID> deleteList, List<CallLog> addList) throws DMException {
    	BatchStatement batch = getNewBatchStatement();
        // Deletes are added to the batch before inserts, and the removals from the ids set come
        // before the additions to it.
        if (deleteList != null) {
            deleteCallLogs(batch, csuserId, cscommprofilesetId, deleteList);            
        }

        if (addList != null) {        	
            // This collects the UUID generated for each inserted row, so that the ids-set update
            // lists exactly the rows this batch adds.
            final List<UUID> addUuidList = new ArrayList<UUID>(addList.size());
            final PreparedStatement ps = getPreparedStatement(CallHistoryPSType.ADD_CALLLOG);

            for (CallLog callLog : addList) {
                bindAndBatchInsertCallLog(batch, ps, csuserId, cscommprofilesetId, callLog, addUuidList);
            }
            bindAndBatchCallLogIds(batch, addUuidList, csuserId, cscommprofilesetId, false);
        }

        return batch;
    }

    private void bindAndBatchInsertCallLog(
        BatchStatement batch, PreparedStatement ps, long csuserId, long cscommprofilesetId, CallLog callLog, List<UUID> addUuidList) {
        // Each inserted row gets a new time-based UUID as its id, and the same value goes into the
        // ids set. Any id the CallLog already carries is not bound.
        final UUID timeUuid = genTimeUUID();
        addUuidList.add(timeUuid);

        // The order of the values must match the column list of the ADD_CALLLOG insert, which is
        // user_id, set_id, id, duration, bridged, privacy, datetime, dialog_id, local_number,
        // number, name, type.
        batch.add( ps.bind(new Object[] {
        		Long.valueOf(csuserId),              // 1st parameter:  user_id
        		Long.valueOf(cscommprofilesetId),   // 2nd parameter:  set_id
        		timeUuid,                           // 3rd parameter:  id        		
        		Integer.valueOf(callLog.getDuration()),  // 4th parameter:  duration
        		Boolean.valueOf(callLog.isBridged()),    // 5th parameter:  bridged
        		Boolean.valueOf(callLog.isPrivacy()),    // 6th parameter:  privacy
        		new Date(callLog.getTimestamp()),   // 7th parameter:  datetime
        		callLog.getDialogId(),              // 8th parameter: dialog_id
        		callLog.getLocalPartyId(),          // 9th parameter: local_number
        		callLog.getRemotePartyId(),         // 10th parameter: number
        		callLog.getRemotePartyName(),       // 11th parameter: name
        		callLog.getType() != null ? callLog.getType().toString() : null   // 12th parameter: type
        }));

    }

    /**
     * Binds one ids-set update that covers uuidList from startIdx up to MAX_UUIDS_PER_SET entries,
     * and returns how many entries it took. For example, with 7000 UUIDs, startIdx 0 takes 5000,
     * and startIdx 5000 takes 2000.
     */
    protected int bindAndBatchCallLogIdsByBatchSize(BatchStatement batch,
        PreparedStatement ps, int startIdx, List<UUID> uuidList, long csuserId, long cscommprofilesetId) {

        int batchSize = uuidList.size() - startIdx;
        if (batchSize > MAX_UUIDS_PER_SET) {
            batchSize = MAX_UUIDS_PER_SET;
        }

        // Copying into a HashSet matches the set type of the ids column. Duplicate UUIDs in the
        // slice collapse into one element.
        Set<UUID> uuidSet = new HashSet<UUID>();
        for (int i = startIdx; i < (startIdx + batchSize); i++ ) {
            uuidSet.add(uuidList.get(i));
        }

        // The set is bound first because the placeholder in ids=ids+? or ids=ids-? comes before
        // user_id and set_id in the query.
        batch.add( ps.bind(new Object[] {uuidSet,
        		Long.valueOf(csuserId),              // 2nd parameter:  user_id
        		Long.valueOf(cscommprofilesetId)}));            // 3rd parameter:  set_id  

        return batchSize;
    }

    public void deleteAllCallLogs(final long csuserId) throws DMException {
        doDeleteAllCallLogs(csuserId, null);
    }

    /**
     * Collects every user_id found in the calllogids table, with duplicates removed through the
     * HashSet. For each user, it issues one delete batch for the given set id, so users without
     * that set still get a delete statement.
     */
    public void deleteAllCallLogsUsingSetIds(final long cscommprofilesetId) throws DMException {
        for (Long userId : new HashSet<Long>(getCommProfUserIds())) {
            doDeleteAllCallLogs(userId.longValue(), Long.valueOf(cscommprofilesetId));
        }
    }

    public void deleteAllCallLogs(final long csuserId, final long cscommprofilesetId) throws DMException {
        doDeleteAllCallLogs(csuserId, cscommprofilesetId);
    }

    /**
     * The batch that the session executes is the one built inside getStatement below. It holds one
     * row delete per UUID plus the ids-set removals.
     */
    public void deleteCallLogs(final long csuserId, final long cscommprofilesetId, final List<UUID> callLogIds) throws DMException {
        BatchStatement batch = getNewBatchStatement();
        deleteCallLogs(batch, csuserId, cscommprofilesetId, callLogIds);

        sessionDAO.executeStatement(
            new CallHistoryFP4StatementBuilder() {
                public Statement getStatement() throws DMException {
                    BatchStatement batch = getNewBatchStatement();
                    deleteCallLogs(batch, csuserId, cscommprofilesetId, callLogIds);
                    return batch;
                }
            }
        );
    }

    /**
     * Each UUID gets its own calllog row delete. After that, the whole list is subtracted from the
     * ids set in chunks of at most MAX_UUIDS_PER_SET.
     */
    private void deleteCallLogs(BatchStatement batch, long csuserId, long cscommprofilesetId, List<UUID> uuidList) throws DMException {
        PreparedStatement ps = getPreparedStatement(CallHistoryPSType.DELETE_CALLLOG_SETID_ID);
        for (UUID id : uuidList) {
            batch.add( ps.bind(new Object[] {
            		Long.valueOf(csuserId),              // 1st parameter:  user_id
            		Long.valueOf(cscommprofilesetId),   // 2nd parameter:  set_id
            		id                                  // 3rd parameter:  ID
            }));
        }

        bindAndBatchCallLogIds(batch, uuidList, csuserId, cscommprofilesetId, true);
    }

    /**
     * deleteFlag chooses between subtracting from the ids set and adding to it. The loop moves idx
     * by the count each chunk took, so an empty list adds no update to the batch.
     */
    private void bindAndBatchCallLogIds(BatchStatement batch, List<UUID> uuidList, long csuserId, long cscommprofilesetId, boolean deleteFlag)throws DMException {
         PreparedStatement ps = getPreparedStatement(deleteFlag ?
                                  CallHistoryPSType.DELETE_CALLLOGIDS_SETID_ID :
                                  CallHistoryPSType.ADD_CALLLOGIDS);

         int idx = 0;
         int numUuids = uuidList.size();
         while (idx < numUuids) {
             int batchSize = bindAndBatchCallLogIdsByBatchSize(batch, ps, idx, uuidList, csuserId, cscommprofilesetId);
             idx = idx + batchSize;
         }
    }

    /**
     * A null set id means every set of the user. A value limits the delete to that one set.
     */
    private void doDeleteAllCallLogs(final long csuserId, final Long cscommprofilesetId) throws DMException {
        sessionDAO.executeStatement(new CallHistoryFP4StatementBuilder() {
            public Statement getStatement() throws DMException {
                return createDeleteAllBatchStatement(csuserId, cscommprofilesetId);
            }
        });
    }


    /**
     * The batch clears the user's rows in both tables, either all of them or only those under the
     * given set. This way the calllog rows and their ids set are removed together.
     */
    private BatchStatement createDeleteAllBatchStatement(long csuserId, Long cscommprofilesetId) throws DMException {
        BatchStatement batch = getNewBatchStatement();

        PreparedStatement ps = getPreparedStatement(cscommprofilesetId == null ?
            CallHistoryPSType.DELETE_CALLLOG : 
            CallHistoryPSType.DELETE_CALLLOG_SETID);
       
        if (cscommprofilesetId != null) {        	   	
            batch.add( ps.bind(new Object[] {
            		Long.valueOf(csuserId),      // 1st parameter:  user_id
            		cscommprofilesetId})); 		 // 2nd parameter:  set_id
        } else {
            batch.add( ps.bind(new Object[] {
            		Long.valueOf(csuserId)}));      // 1st parameter:  user_id
        }

        // The second statement repeats the same choice for the calllogids table, so both tables
        // are cleared with the same scope.
        ps = getPreparedStatement(cscommprofilesetId == null ?
             CallHistoryPSType.DELETE_CALLLOGIDS :
             CallHistoryPSType.DELETE_CALLLOGIDS_SETID);

        if (cscommprofilesetId != null) {
            batch.add( ps.bind(new Object[] {
            		Long.valueOf(csuserId),          // 1st parameter:  user_id
            		cscommprofilesetId}));// 2nd parameter: set_id
        } else {
            batch.add( ps.bind(new Object[] { Long.valueOf(csuserId) }));          // 1st parameter: user_id
        }

        return batch;
    }

    private CallLog createCallLog(Row row) {
        // A null datetime becomes timestamp 0, and a null or empty type becomes unknown. Any other
        // type string must be an exact CallLogType constant name, or Enum.valueOf throws
        // IllegalArgumentException.
        Date dateTime = row.getTimestamp("datetime");
        long timestamp = dateTime != null ? dateTime.getTime() : 0;
        String typeStr = row.getString("type");
        CallLog.CallLogType type = (typeStr == null || typeStr.isEmpty() ? CallLog.CallLogType.unknown : CallLog.CallLogType
                        .valueOf(typeStr));
        // The sixth constructor argument is always null here because no column of the calllog
        // query supplies it.
        return new CallLog(row.getUUID("id"),
            timestamp,
            row.getInt("duration"),
            row.getString("local_number"),
            row.getString("number"),
            null,
            row.getString("name"),
            row.getString("dialog_id"),
            type,
            row.getBool("bridged"),
            row.getBool("privacy"));
    }

    /**
     * Return list of common profile set IDs that have entries in calllogids table
     * @return the set IDs
     * @throws DMException
     */

    public List<Long> getCommProfSetIds() throws DMException {
        List<Long>  setIdsList = new ArrayList<Long>();

        ResultSet resultSet = sessionDAO.executeStatement(
                new CallHistoryFP4StatementBuilder() {

                    public Statement getStatement() throws DMException {
                        PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_SETID_CALLLOGIDS);
                        // The query has no placeholders, so an unbound BoundStatement built from
                        // it can be executed as it stands.
                        return new BoundStatement(ps);
                    }
                });

        Iterator<Row> iter = resultSet.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            // One entry is added per table row, so the list can repeat a set id that several users
            // share.
            setIdsList.add(Long.valueOf(row.getLong("set_id")));
        }

        return setIdsList;     
    }
    
    /**
     * Returns user_id from every calllogids row, so a user with several sets appears once for each
     * set. deleteAllCallLogsUsingSetIds removes those duplicates.
     */
    public List<Long> getCommProfUserIds() throws DMException {
        List<Long>  userIdsList = new ArrayList<Long>();

        ResultSet resultSet = sessionDAO.executeStatement(
                new CallHistoryFP4StatementBuilder() {

                    public Statement getStatement() throws DMException {
                        PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_USERID_CALLLOGIDS);
                        return new BoundStatement(ps);
                    }
                });

        Iterator<Row> iter = resultSet.iterator();
        while (iter.hasNext()) {
            Row row = iter.next();
            userIdsList.add(Long.valueOf(row.getLong("user_id")));
        }

        return userIdsList;      
    }
    
    
 

    /**
     * @param type
     * @return the prepared statement for the type, or null if none is available
     * @throws DMException 
     */
    private PreparedStatement getPreparedStatement(CallHistoryPSType type) throws DMException {
        String fcn_name = "getPreparedStatement";
        // This returns null and logs an error when no query is registered for the type, or when
        // preparing it gave no statement. Otherwise it returns the record's cached
        // PreparedStatement.
        QueryRecord queryRecord = preparedStatements.get(type);
        if (queryRecord == null) {
            log.error(fcn_name + ": no query record available for type: " + type);
            return null;
        }
        if (queryRecord.getStatement() == null) {
            log.error(fcn_name + ":  no prepared statement available for type: " + type);
            return null;
        }

        return queryRecord.getStatement();
    }
    /**
     *  @return a new empty BatchStatement
     */

    protected BatchStatement getNewBatchStatement() {
        // This is protected, so a subclass can supply its own batch, for example a different batch
        // type.
        return new BatchStatement();
    }


    public UUID genTimeUUID() {
        // Time-based UUIDs make the id of each inserted call row unique and ordered by creation
        // time.
        return CassandraUtils.genTimeUUID();
    }

    /**
     * count(*) yields one row, and the loop keeps the last value read. With no row the result
     * stays 0.
     */
    public Long getCountCallLogIds(final long csuserId, final long cscommprofilesetId) throws DMException {
    	
    	 // The counter starts at 0L so the method returns 0 rather than null when the result set
    	 // has no row.
    	 Long recordCount =0L;
        ResultSet resultSet = sessionDAO.executeStatement(
                new CallHistoryFP4StatementBuilder() {
                	 public Statement getStatement() throws DMException {
                         PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_USERID_COUNT_CALLLOGIDS);
                         return ps.bind( new Object[] {
                        		 Long.valueOf(csuserId),              // 1st parameter:  user_id
                         		 Long.valueOf(cscommprofilesetId)}); // 2nd parameter: set id
                     }
                });
        
        Iterator<Row> iter = resultSet.iterator();
        while (iter.hasNext()) {                
            Row row = iter.next();
            // This reads the count by column index because the count(*) column has no name that
            // the code uses.
            recordCount = row.getLong(0);
        } 
        
        return recordCount;
    }
}
