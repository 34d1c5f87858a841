/*
 * Stores and reads call history records in Cassandra, using a calllog table for the individual
 * records and a calllogids table that holds the set of record ids for each key (asm_id, ucom_id,
 * bsm_id, set_id). Every query template carries a keyspace placeholder that is replaced by one of
 * two keyspaces, chosen by replication factor. The constructor registers one lazily prepared
 * statement for each query type and replication factor pair. Public methods wrap statement
 * building in an anonymous builder passed to sessionDAO.executeStatement, and writes put record
 * changes and id-set changes into the same BatchStatement. getInstance builds the shared instance
 * from the defaults stored by setConnInfo, so setConnInfo has to run before the first getInstance
 * call.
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
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CallHistoryDAO_70  {
	private final Logger log = AsmLogger.getLogger(CallHistoryDAO_70.class);

	/**
	 * Base name for the keyspaces; the static block appends "x" and the replication factor to it,
	 * giving callhistory70x1 and callhistory70x2.
	 */
	public static final String CALLHISTORY_KEYSPACE = "callhistory70";
    /**
     * Placeholder that QueryRecord replaces with the keyspace for a replication factor, so one
     * template serves both keyspaces.
     */
    static final String KEYSPACE_PATTERN = "__keyspace__";
    static final String CALLLOG_CF = KEYSPACE_PATTERN + ".calllog";
    static final String CALLLOGIDS_CF = KEYSPACE_PATTERN + ".calllogids";

    static final String GET_CALLHISTORY_QRY =
			"SELECT id,datetime,duration,dialog_id,local_number,number,name,type,bridged,privacy, avext FROM "
			+ CALLLOG_CF;

    static final String GET_CALLLOGIDS_QRY =
			"SELECT ids FROM " + CALLLOGIDS_CF;

    static final String ADD_CALLHISTORY_QRY =
			"INSERT INTO " + CALLLOG_CF;

    /**
     * Ends in "ids=ids" so the constructor can append "+?" to add ids to the set or "-?" to remove
     * them; user_id is rewritten on every such update.
     */
    static final String UPD_CALLLOGIDS_QRY =
			"UPDATE " + CALLLOGIDS_CF + " SET user_id=?, ids=ids";

    static final String DELETE_CALLLOG_QRY =
			"DELETE FROM " + CALLLOG_CF;

    static final String DELETE_CALLLOGIDS_QRY =
			"DELETE FROM " + CALLLOGIDS_CF;

    static final String SELECT_CALLLOGIDS_QRY =
			"SELECT count(*) FROM " + CALLLOGIDS_CF + " LIMIT 1000000";

    // Selects the set_id (commprofile set) of all records in calllogids
    static final String SELECT_COMMPROF_SETIDS     =     "SELECT set_id from " + CALLLOGIDS_CF;

    // Selects the user_id of all records in calllogids
    static final String SELECT_USERIDS     =     "SELECT user_id from " + CALLLOGIDS_CF;

    static final String SELECT_COUNT_CALLLOGIDS = "SELECT count(*) FROM " + CALLLOGIDS_CF;
	
    /**
     * Volatile so the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    static volatile CallHistoryDAO_70 instance = null;
    static Object mutex = new Object();
	private final SessionDAO sessionDAO;

	public static int getMaxReplicationFactor() {
		return MAX_REPLICATION_FACTOR;
	}
	/**
	 * Base for the anonymous builders in this class; newSession is a no-op, so each subclass only
	 * has to supply getStatement.
	 */
	public abstract class CallHistory70StatementBuilder implements UserStoreStatementBuilder {

		@Override
		public void newSession() {
		}
		public abstract Statement getStatement() throws DMException;
	}

	/**
	 * Pairs a keyspace-resolved query string with its prepared form, which is created on first use
	 * and then reused.
	 */
	class QueryRecord {
		final String query;
		PreparedStatement preparedStatement;

		public QueryRecord(String query, Integer replicationFactor, PreparedStatement ps) {
			// With replication factor 2, "__keyspace__.calllog" becomes "callhistory70x2.calllog";
			// a null factor leaves the placeholder untouched.
			this.query = replicationFactor != null?
					query.replace(KEYSPACE_PATTERN, getKeyspace(replicationFactor)): query;
			preparedStatement = ps;
		}
		/**
		 * Synchronized so that concurrent first callers prepare the query only once per record.
		 */
		public synchronized PreparedStatement getStatement() throws DMException {
			if (preparedStatement == null) {
				preparedStatement = sessionDAO.prepareQuery(query);
			}
			return preparedStatement;
		}
	}

	public static enum CallHistoryPSType {
		ADD_CALLLOG, ADD_CALLLOGIDS, DELETE_CALLLOG_SETID, DELETE_CALLLOGIDS_SETID,
		DELETE_CALLLOG_SETID_ID, DELETE_CALLLOGIDS_SETID_ID,
		GET_CALLLOG, GET_CALLLOGIDS, GET_CALLLOG_LIMIT, GET_SETID_CALLLOGIDS, GET_USERID_COUNT_CALLLOGIDS};

	/**
	 * Lookup key for the statement map; equality covers the type, the replication factor and the
	 * owning DAO instance.
	 */
	private class PreparedStatementKey {
		CallHistoryPSType type;
		int replicationFactor;
		public PreparedStatementKey(CallHistoryPSType type, int replicationFactor) {
			this.type = type;
			this.replicationFactor = replicationFactor;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Including the outer instance means keys built by different DAO instances never
			// match, so each instance reads only its own map.
			result = prime * result + getOuterType().hashCode();
			result = prime * result + replicationFactor;
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			PreparedStatementKey other = (PreparedStatementKey) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (replicationFactor != other.replicationFactor)
				return false;
			if (type != other.type)
				return false;
			return true;
		}
		private CallHistoryDAO_70 getOuterType() {
			return CallHistoryDAO_70.this;
		}
	}

	/**
	 * Written only in the constructor and afterwards only read through get in
	 * getPreparedStatement.
	 */
	private Map<PreparedStatementKey, QueryRecord> preparedStatements = new HashMap<>();

	public static final int MAX_REPLICATION_FACTOR = 2;
	public static String[] keyspaces = new String[MAX_REPLICATION_FACTOR];
	static {
		// Slot i holds the keyspace for replication factor i+1, which is the index getKeyspace
		// reads back.
		for (int i=0; i<MAX_REPLICATION_FACTOR; i++) {
			int rf = i+1;
			keyspaces[i] = new String(CALLHISTORY_KEYSPACE + "x" + rf);
		}
	}
    /**
     * Default db connection information, set by setConnInfo.
     */
	private static String dfltHost = null;
	private static int dfltPort = -1;
	private static String dfltUsername = null;
	private static String dfltPassword = null;

	/**
     * Returns singleton object of CallHistoryDAO_70
     *
     * @return call history DAO object.
     * @throws DMException
     */
	public static CallHistoryDAO_70 getInstance() throws DMException {
        // The unsynchronized check avoids taking the lock once the instance exists; the second
        // check inside the lock stops two threads from both creating one.
        if (instance == null) {
            synchronized (mutex) {
                if (instance == null) {
                    CallHistoryDAO_70 tmpInstance = new CallHistoryDAO_70();

                    instance = tmpInstance;
                }
            }
        }
        return (instance);
    }
	/**
	 * Replaces the shared instance; passing null makes the next getInstance build a new one.
	 */
	public static void setInstance (CallHistoryDAO_70 instance) {
	       CallHistoryDAO_70.instance = instance;
	}
	/**
     * Sets the default cassandra server details used when no host is given
     * to the constructor.
     *
     * @param host
     * @param port
     * @param username
     * @param password
     */
    public static void setConnInfo (String host, int port, String username, String password) {
	   CallHistoryDAO_70.dfltHost = host;
       CallHistoryDAO_70.dfltPort = port;
       CallHistoryDAO_70.dfltUsername = username;
       CallHistoryDAO_70.dfltPassword = password;
    }

	/**
     * Allows caller to specify the host; the default host is used if none is given.
     * @param hosts
     *
     * @throws DMException
     */
	public CallHistoryDAO_70 (String... hosts) throws DMException {
        // Uses the first host given, or dfltHost when none is passed; the port and credentials
        // always come from the setConnInfo defaults.
        sessionDAO = UstoreDAOFactory.createSessionDAO((hosts.length==0)?dfltHost:hosts[0], dfltPort,
                8085, dfltUsername, dfltPassword, null);
        // prepare statements for each possible replication factor
        for (int i=0; i<MAX_REPLICATION_FACTOR; i++) {
        	int rf = i+1;
			// The placeholder order (asm_id, ucom_id, bsm_id, user_id, set_id, id, duration,
			// bridged, privacy, datetime, ...) must match the argument order in
			// bindAndBatchInsertCallLog.
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.ADD_CALLLOG, rf),
					new QueryRecord(
							ADD_CALLHISTORY_QRY
						+ " (asm_id,ucom_id,bsm_id,user_id,set_id,id,duration,bridged,privacy,"
							+ "datetime,dialog_id,local_number,number,name,type,avext)"
						+ " VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);",
						rf, null));
			// Binds as user_id, ids, asm_id, ucom_id, bsm_id, set_id, which is the order
			// bindAndBatchCallLogIdsByBatchSize passes its values.
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.ADD_CALLLOGIDS, rf),
					new QueryRecord(
							UPD_CALLLOGIDS_QRY
						+ "+? WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=?;",
						rf, null));
			// Deletes every calllog row under the key; deleteAll pairs it with the matching
			// calllogids delete.
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.DELETE_CALLLOG_SETID, rf),
					new QueryRecord(
							DELETE_CALLLOG_QRY
							+ " WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=?;",
						rf, null));
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.DELETE_CALLLOGIDS_SETID, rf),
					new QueryRecord(
							DELETE_CALLLOGIDS_QRY
							+ " WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=?;",
						rf, null));
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.DELETE_CALLLOG_SETID_ID, rf),
					new QueryRecord(
							DELETE_CALLLOG_QRY
							+ " WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=? AND id=?;",
						rf, null));
			// Same shape as ADD_CALLLOGIDS but with "-?", so it removes the bound ids from the set
			// instead of deleting the row.
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.DELETE_CALLLOGIDS_SETID_ID, rf),
					new QueryRecord(
							UPD_CALLLOGIDS_QRY
							+ "-? WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=?;",
						rf, null));
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.GET_CALLLOG, rf),
					new QueryRecord(
							GET_CALLHISTORY_QRY
							+ " WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=?;",
						rf, null));
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.GET_CALLLOGIDS, rf),
					new QueryRecord(
							GET_CALLLOGIDS_QRY
							+ " WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=?;",
						rf, null));
			// The limit is the fifth bind value and caps the number of rows returned.
			preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.GET_CALLLOG_LIMIT, rf),
					new QueryRecord(
							GET_CALLHISTORY_QRY
							+ " WHERE asm_id=? AND ucom_id=? AND bsm_id=? AND set_id=? LIMIT ?;",
								rf, null));
            // Has no WHERE clause and so reads set_id from every calllogids row in the keyspace.
            preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.GET_SETID_CALLLOGIDS, rf),
                    new QueryRecord(SELECT_COMMPROF_SETIDS + ";",
                        rf, null));
            
            // Filters on user_id and set_id with ALLOW FILTERING rather than by the full key,
            // binding user_id first and then set_id.
            preparedStatements.put(new PreparedStatementKey(CallHistoryPSType.GET_USERID_COUNT_CALLLOGIDS, rf),
                    new QueryRecord(SELECT_COUNT_CALLLOGIDS + " where user_id=? AND set_id = ? ALLOW FILTERING;",
                        rf, null));
        }
    }


	/**
	 * Merges the ids sets of every row that matches the key into one list; the list is empty when
	 * nothing matches.
	 */
	public List<UUID> getCallLogIds(final long asmId, final long ucomId, final long bsmId, final long cscommprofilesetId, int replicationFactor) throws DMException {
		final int rf = replicationFactor;
		List<UUID> callLogIds = new ArrayList<>();
		ResultSet rs = sessionDAO.executeStatement(new CallHistory70StatementBuilder() {
			@Override
			public Statement getStatement() throws DMException{
				PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_CALLLOGIDS, rf);
				return ps.bind(asmId, ucomId, bsmId, cscommprofilesetId);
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
	 * A null limit selects the unlimited query; otherwise, for example with limit 50, the LIMIT
	 * variant gets 50 as its fifth bind value.
	 */
	public List<CallLog> getCallHistory(final long asmId, final long ucomId, final long bsmId, final long cscommprofilesetId, final Integer limit, int replicationFactor)
			throws DMException {
		List<CallLog> callLogs = new ArrayList<>();
		final int rf = replicationFactor;

		// use prepare method
		CallHistory70StatementBuilder statementBuilder = new CallHistory70StatementBuilder() {

			@Override
			public Statement getStatement() throws DMException{

				if (limit != null) {
					PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_CALLLOG_LIMIT, rf);
					return ps.bind(asmId, ucomId, bsmId, cscommprofilesetId, limit);
				}
				else {
					PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_CALLLOG, rf);
					return ps.bind(asmId, ucomId, bsmId, cscommprofilesetId);
				}
			}
		};
		ResultSet rs = sessionDAO.executeStatement(statementBuilder);

		Iterator<Row> iter = rs.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			CallLog callLog = createCallLog(row);

			callLogs.add(callLog);
		}
		return callLogs;
	}

	/**
	 * Deletes and additions go into one batch run by one executeStatement call; either list may be
	 * null to skip that half.
	 */
	public void updateCallLogs(final long asmId, final long ucomId, final long bsmId, final long csuserId, final long cscommprofilesetId,
                               final List<UUID> deleteList, final List<CallLog> addList, int replicationFactor) throws DMException {
		final int rf = replicationFactor;
		sessionDAO.executeStatement(new CallHistory70StatementBuilder() {

			@Override
			public Statement getStatement() throws DMException {
				return createUpdateBatchStatement(asmId, ucomId, bsmId, csuserId,
                        cscommprofilesetId, deleteList, addList, rf);
			}
		});
	}

	/**
	 * Builds deletes first and then inserts, adding the matching id-set removals and additions for
	 * each.
	 */
	private BatchStatement createUpdateBatchStatement(final long asmId, final long ucomId, final long bsmId, final long csuserId,
			final long cscommprofilesetId, List<UUID> deleteList, List<CallLog> addList, int replicationFactor) throws DMException {

		BatchStatement batch = new BatchStatement();

		if (deleteList != null) {
			deleteCallLogs(batch, asmId, ucomId, bsmId, csuserId, cscommprofilesetId, deleteList, replicationFactor);
		}
		if (addList != null) {
			// Collects the uuid actually written for each record, whether generated or supplied,
			// so that the id set gets the same values.
			List<UUID> addUuidList = new ArrayList<>(addList.size());
			PreparedStatement ps = getPreparedStatement(CallHistoryPSType.ADD_CALLLOG, replicationFactor);
			for (CallLog callLog: addList) {
				bindAndBatchInsertCallLog(batch, ps, asmId, ucomId, bsmId, csuserId, cscommprofilesetId, callLog, addUuidList);
			}
			// A false flag selects ADD_CALLLOGIDS, so the new ids are added to the set.
			bindAndBatchCallLogIds(batch, addUuidList, asmId, ucomId, bsmId, csuserId, cscommprofilesetId, false, replicationFactor);
		}
		return batch;
	}

	private void bindAndBatchInsertCallLog(final BatchStatement batch, final PreparedStatement ps,
			final long asmId, final long ucomId, final long bsmId, final long csuserId,
			final long cscommprofilesetId, final CallLog callLog, List<UUID> addUuidList) {

    	UUID    timeUuid = null;
        // Records without a uuid get a new time-based one, and that value is used for both the row
        // and the id set.
        if (callLog.getUUID() == null) {
            timeUuid = CassandraUtils.genTimeUUID();
        } else {
            timeUuid = callLog.getUUID();
        }
        addUuidList.add(timeUuid);

		// Argument order follows the ADD_CALLLOG column list; the millisecond timestamp becomes a
		// Date and a null type is stored as null.
		batch.add(ps.bind(asmId, ucomId, bsmId, csuserId, cscommprofilesetId,
                    timeUuid, callLog.getDuration(), callLog.isBridged(), callLog.isPrivacy(),
                    new Date(callLog.getTimestamp()), callLog.getDialogId(),
                    callLog.getLocalPartyId(), callLog.getRemotePartyId(), callLog.getRemotePartyName(),
                    (callLog.getType()!=null?callLog.getType().toString():null), callLog.getRemotePartyAvExt()));
    }

	/**
	 * Upper bound on how many ids one set-update statement carries; longer lists are split over
	 * several statements.
	 */
	static final int MAX_UUIDS_PER_SET = 5000;
	protected int bindAndBatchCallLogIdsByBatchSize(final BatchStatement batch, final PreparedStatement ps,
								 int startIdx, List<UUID> uuidList,
								 final long asmId, final long ucomId, final long bsmId, final long csuserId,
								 final long cscommprofilesetId) {
		// Takes whatever is left after startIdx, capped at the limit: with 12000 ids, startIdx 0
		// gives 5000 and startIdx 10000 gives 2000.
		int batchSize = uuidList.size() - startIdx;
		if (batchSize > MAX_UUIDS_PER_SET) {
			batchSize = MAX_UUIDS_PER_SET;
		}
		// Duplicates within a chunk collapse in the set, but the count returned stays batchSize so
		// the caller still advances past every list entry.
		Set<UUID> uuidSet = new HashSet<>();
		for (int i=startIdx; i<startIdx + batchSize; i++) {
	    	uuidSet.add(uuidList.get(i));
		}
		batch.add(ps.bind(csuserId,
				uuidSet,
				asmId, ucomId, bsmId, cscommprofilesetId));

		return batchSize;
	}

	/**
	 * Removes every record and the whole id row for the key in one batch.
	 */
	public void deleteAllCallLogs(final long asmId, final long ucomId, final long bsmId, final long cscommprofilesetId, int replicationFactor) throws DMException {
		doDeleteAllCallLogs(asmId, ucomId, bsmId, cscommprofilesetId, replicationFactor);
	}
	/**
	 * callLogIds has to be non-null, because the record loop iterates it directly; an empty list
	 * yields an empty batch.
	 */
	public void deleteCallLogs(final long asmId, final long ucomId, final long bsmId, final long csuserId, final long cscommprofilesetId, final List<UUID> callLogIds, int replicationFactor)
			throws DMException {
		final int rf = replicationFactor;
		sessionDAO.executeStatement(new CallHistory70StatementBuilder() {
			@Override
			public Statement getStatement() throws DMException {
				BatchStatement batch = new BatchStatement();
				deleteCallLogs(batch, asmId, ucomId, bsmId, csuserId, cscommprofilesetId, callLogIds, rf);
				return batch;
			}
		});
	}

	/**
	 * Adds one row delete for each id and then the statements that remove the same ids from the
	 * calllogids set.
	 */
	private void deleteCallLogs(final BatchStatement batch, final long asmId, final long ucomId, final long bsmId, final long csuserId, final long cscommprofilesetId,
			final List<UUID> uuidList, int replicationFactor) throws DMException
	{

		PreparedStatement ps = getPreparedStatement(CallHistoryPSType.DELETE_CALLLOG_SETID_ID, replicationFactor);
		for (UUID id: uuidList) {
			batch.add(ps.bind(asmId, ucomId, bsmId, cscommprofilesetId, id));
		}
		bindAndBatchCallLogIds(batch, uuidList, asmId, ucomId, bsmId, csuserId, cscommprofilesetId, true, replicationFactor);
	}

	/**
	 * Walks the list in chunks; a true deleteFlag picks the "-?" statement and a false one picks
	 * the "+?" statement.
	 */
	private void bindAndBatchCallLogIds(final BatchStatement batch, final List<UUID> uuidList,
			final long asmId, final long ucomId, final long bsmId, final long csuserId,
			final long cscommprofilesetId, final boolean deleteFlag, int replicationFactor) throws DMException
    {
		// ids are added to / removed from the set in chunks of at most MAX_UUIDS_PER_SET
		PreparedStatement ps = getPreparedStatement(deleteFlag?CallHistoryPSType.DELETE_CALLLOGIDS_SETID_ID:CallHistoryPSType.ADD_CALLLOGIDS, replicationFactor);
		int startIdx = 0;
		int numUuids = uuidList.size();
		// Each pass advances by the chunk size returned: 12000 ids give chunks of 5000, 5000 and
		// 2000, so three statements; an empty list adds none.
		while (startIdx < numUuids) {
			startIdx += bindAndBatchCallLogIdsByBatchSize(batch, ps, startIdx, uuidList, asmId, ucomId, bsmId, csuserId, cscommprofilesetId);
		}
	}

	private void doDeleteAllCallLogs(final long asmId, final long ucomId, final long bsmId, final long cscommprofilesetId, int replicationFactor) throws DMException {
		final int rf = replicationFactor;
		sessionDAO.executeStatement(new CallHistory70StatementBuilder() {
			@Override
			public Statement getStatement() throws DMException {
				return createDeleteAllStatementBuilder(asmId, ucomId, bsmId, cscommprofilesetId, rf);
			}
		});
	}

	/**
	 * Both deletes bind only the key and so remove whole partitions from calllog and calllogids in
	 * the same batch.
	 */
	private BatchStatement createDeleteAllStatementBuilder(final long asmId, final long ucomId, final long bsmId, final long cscommprofilesetId, int replicationFactor) throws DMException {
		final String fcn_name = "createDeleteAllStatementBuilder";
		boolean isFinest = log.isFinestEnabled();
		BatchStatement batch = new BatchStatement();

		PreparedStatement ps = getPreparedStatement(CallHistoryPSType.DELETE_CALLLOG_SETID, replicationFactor);
		batch.add(ps.bind(asmId, ucomId, bsmId, cscommprofilesetId));
		if (isFinest) log.finest("createDeleteAllStatementBuilder:  added the CallLog ps to the batch");
		ps = getPreparedStatement(CallHistoryPSType.DELETE_CALLLOGIDS_SETID, replicationFactor);
		batch.add(ps.bind(asmId, ucomId, bsmId, cscommprofilesetId));
		return batch;
	}

	/**
	 * Maps a row from the GET_CALLLOG queries to a CallLog, using the column names selected in
	 * GET_CALLHISTORY_QRY.
	 */
	private CallLog createCallLog(Row row) {
		Date dateTime = row.getTimestamp("datetime");
		// A missing datetime becomes timestamp 0 rather than causing a failure.
		long timestamp = (dateTime != null) ? dateTime.getTime() : 0L;
		String typeStr = row.getString("type");
		// A null type maps to unknown; a non-null value has to match a CallLogType constant name
		// exactly, because valueOf throws otherwise.
		CallLog.CallLogType type = (typeStr==null)? CallLog.CallLogType.unknown: CallLog.CallLogType.valueOf(typeStr);

		return new CallLog(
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
	}

    // Returns the set_id of every record in calllogids, across all replication factor keyspaces.
    public List<Long> getCommProfSetIds() throws DMException
    {
        // The list keeps duplicates, so a set_id stored in both keyspaces, or in several rows,
        // appears more than once.
        List<Long> setIdsList = new ArrayList<Long>();

        // Reads replication factors 1 through MAX_REPLICATION_FACTOR in turn, sending one query to
        // each keyspace.
        for (int i = 1; i <= MAX_REPLICATION_FACTOR; i++) {
            final int rf = i;
            ResultSet resultSet = sessionDAO.executeStatement(new CallHistory70StatementBuilder() {
                @Override
                public Statement getStatement() throws DMException {
                    PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_SETID_CALLLOGIDS, rf);
                    // The statement has no placeholders, so it is wrapped without binding any
                    // values.
                    return new BoundStatement(ps);
                }
            });
                                                                  
            Iterator<Row> iter = resultSet.iterator();
    
            while (iter.hasNext()) {
                Row row = iter.next();
    
                setIdsList.add(row.getLong("set_id"));
            }
        }
        return setIdsList;
    }
    
    /**
     * Counts the calllogids rows that match the user and set in the chosen keyspace; the result is
     * 0 when no row comes back.
     */
    public Long getCountCallLogIds(final long csuserId, final long cscommprofilesetId, int replicationFactor)
            throws DMException {
        Long recordCount = 0L;
        final int rf = replicationFactor;
    
        ResultSet resultSet = sessionDAO.executeStatement(new CallHistory70StatementBuilder() {
            @Override
            public Statement getStatement() throws DMException {
                PreparedStatement ps = getPreparedStatement(CallHistoryPSType.GET_USERID_COUNT_CALLLOGIDS, rf);
                return ps.bind(csuserId, cscommprofilesetId);
            }
        });
        Iterator<Row> iter = resultSet.iterator();
    
        while (iter.hasNext()) {
            Row row = iter.next();
            // Column 0 is the count(*) result; if several rows came back, the last one read sets
            // the value.
            recordCount = row.getLong(0);
        }
        return recordCount;
    }

	/**
	 * Looks up the statement for the type and factor pair and prepares it on first use; it logs an
	 * error and returns null when no record exists, for example for factor 3.
	 */
	private PreparedStatement getPreparedStatement(CallHistoryPSType type, int replicationFactor) throws DMException {
		final String fcn_name = "getPreparedStatement";
		PreparedStatementKey key = new PreparedStatementKey( type, replicationFactor);
		QueryRecord queryRecord = preparedStatements.get(key);
		if (queryRecord == null) {
			this.log.error("getPreparedStatement: no query record available for type: " + type);
			return null;
		}
		// The first call may prepare the statement; the second call returns the cached one.
		if (queryRecord.getStatement() == null) {
			this.log.error("getPreparedStatement:  no prepared statement available for type: " + type);
			return null;
		}
		return queryRecord.getStatement();
	}

	/**
	 * Accepts only 1 through MAX_REPLICATION_FACTOR: factor 2 returns "callhistory70x2", while 0
	 * or 3 throws IllegalArgumentException.
	 */
	public static String getKeyspace( int replicationFactor) {
		if (replicationFactor > MAX_REPLICATION_FACTOR || replicationFactor < 1) {
			throw new IllegalArgumentException("Invalid replication factor: " + replicationFactor);
		}
		return keyspaces[replicationFactor-1];
	}

}
