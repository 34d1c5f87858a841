/*
 * Reads and writes call history in Cassandra through the shared session. Each public method builds
 * a keyspace builder for the key's keyspace. It then either runs one prepared statement or gathers
 * several statements into one batch that executes once. Writes and deletes pair per-entry
 * statements on the calllog table with statements on the calllogids id sets, sent in chunks of at
 * most 5000 ids. A marker entry in the global_user_dc keyspace, keyed by the smallest time UUID,
 * records whether a set's call logs were migrated. Table default TTLs are checked and changed with
 * ALTER TABLE.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.dao.cassandra.BatchStatementBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryKeyspaceBuilder;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryPreparedStatementType;
import com.jaltatia.asm.datamgr.dao.cassandra.CallHistoryPreparedStatements;
import com.jaltatia.asm.datamgr.dao.cassandra.ColumnFamilyMetaData;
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
import com.datastax.driver.core.utils.UUIDs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class CallHistoryDAO extends SessionBasedDAO {

	private final Logger log = AsmLogger.getLogger(CallHistoryDAO.class);

	/**
	 * Built once in the constructor from the session. Both inner builder classes read it through
	 * CallHistoryDAO.this, so builders can only be made from a constructed instance.
	 */
	private final CallHistoryPreparedStatements preparedStatements;

	/**
	 * Binds one statement type and its positional values against this DAO's prepared statements
	 * and keyspace builder.
	 */
	public class CHPreparedStatementBuilder extends
			PreparedStatementBuilder<CallHistoryPreparedStatementType> {
		public CHPreparedStatementBuilder(
				CallHistoryPreparedStatementType stmtType,
				UserStoreKeyspaceBuilder ksBuilder, Object... vars) {
			super(CallHistoryDAO.this.preparedStatements, stmtType, ksBuilder,
					vars);
		}
	}

	/**
	 * Collects several bound statements so they are sent to the session as one batch.
	 */
	public class CHBatchStatementBuilder extends
			BatchStatementBuilder<CallHistoryPreparedStatementType> {
		public CHBatchStatementBuilder(UserStoreKeyspaceBuilder ksBuilder) {
			super(CallHistoryDAO.this.preparedStatements, ksBuilder);
		}
	}

	public CallHistoryDAO(SessionDAO sessionDAO) {
		super(sessionDAO);
		this.preparedStatements = new CallHistoryPreparedStatements(
				sessionDAO);
	}

	/**
	 * Appended after "ALTER TABLE <keyspace>.<table>" and followed by the seconds. For keyspace
	 * ks, table calllog and 86400 the query is "ALTER TABLE ks.calllog WITH default_time_to_live
	 * =86400".
	 */
	private static final String DEFAULT_TTL = " WITH default_time_to_live =";
	private static final String CALLLOG_CF_NAME = "calllog";
	private static final String CALLLOGIDS_CF_NAME = "calllogids";
	/**
	 * checkAndSetTimeToLive checks and alters both tables in this list, so call-log rows and their
	 * id sets get the same expiry.
	 */
	private final String[] ttlTables = { CALLLOG_CF_NAME, CALLLOGIDS_CF_NAME };

	/**
	 * startOf(0) gives the lowest time UUID, for epoch millisecond 0. It is the id of the
	 * migration marker entry. It is also the lower bound of the "greater than" delete, so that
	 * delete leaves the marker in place.
	 */
	private static UUID MIN_TIME_UUID = UUIDs.startOf(0); // for checking
															// migration.

	private static final UserStoreKeyspace globalUserDCKeyspace = new UserStoreKeyspace(
			"global_user_dc");

	/**
	 * Upper bound on ids bound into one id-set statement. For example, 12000 ids go out as three
	 * statements of 5000, 5000 and 2000.
	 */
	static final int MAX_UUIDS_PER_SET = 5000;

	/**
	 * Appends the "ids" set of every returned row in row order. Duplicates across rows are kept,
	 * and the list is empty when no row matches.
	 */
	public List<UUID> getCallLogIds(CallHistoryKey key) throws DMException {
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				key.getKeyspace());
		CHPreparedStatementBuilder psBuilder = new CHPreparedStatementBuilder(
				CallHistoryPreparedStatementType.GET_CALLLOGIDS, ksBuilder,
				key.getSetId());
		ResultSet rs = this.sessionDAO.executeStatement(psBuilder, ksBuilder);

		List<UUID> callLogIds = new ArrayList<UUID>();
		for (Row row : rs) {
			Set<UUID> uuids = row.getSet("ids", UUID.class);
			callLogIds.addAll(uuids);
		}

		return callLogIds;
	}

	/**
	 * A null limit picks the unlimited statement. The global keyspace picks the GLOBALMIGRATED
	 * variants, and only then does createCallLog read is_global_migrated.
	 */
	public List<CallLog> getCallHistory(CallHistoryKey key, Integer limit)
			throws DMException {
		UserStoreKeyspace keySpace = key.getKeyspace();
		boolean isGlobalKS = keySpace.equals(globalUserDCKeyspace);
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				keySpace);
		CHPreparedStatementBuilder psBuilder = null;
		if (limit == null)
			psBuilder = new CHPreparedStatementBuilder(
					(isGlobalKS) ? CallHistoryPreparedStatementType.GET_CALLLOG_WITH_GLOBALMIGRATED
							: CallHistoryPreparedStatementType.GET_CALLLOG,
					ksBuilder, key.getSetId());
		else
			psBuilder = new CHPreparedStatementBuilder(
					(isGlobalKS) ? CallHistoryPreparedStatementType.GET_CALLLOG_LIMIT_WITH_GLOBALMIGRATED
							: CallHistoryPreparedStatementType.GET_CALLLOG_LIMIT,
					ksBuilder, key.getSetId(), limit);

		ResultSet rs = this.sessionDAO.executeStatement(psBuilder, ksBuilder);
		List<CallLog> callLogs = new ArrayList<CallLog>();
		for (Row row : rs) {
			CallLog callLog = createCallLog(row, isGlobalKS);
			callLogs.add(callLog);
		}

		return callLogs;
	}

	/**
	 * Deletes are batched before adds, and everything runs in one batch that executes once. A null
	 * or empty delete list and a null add list are skipped. An empty add list adds no statements,
	 * because the id-set chunk loop does not run for zero ids.
	 */
	public void updateCallLogs(CallHistoryKey key, List<UUID> deleteList,
			List<CallLog> addList) throws DMException {

		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				key.getKeyspace());
		CHBatchStatementBuilder batchBuilder = new CHBatchStatementBuilder(
				ksBuilder);

		if ((deleteList != null) && (!deleteList.isEmpty())) {
			deleteCallLogs(batchBuilder, key, deleteList);
		}

		if (addList != null) {
			// Gathers the UUID of each added entry, whether given or newly generated, so the
			// id-set statements name exactly the rows being inserted.
			List<UUID> addUuidList = new ArrayList<UUID>(addList.size());
			for (CallLog callLog : addList)
				bindAndBatchInsertCallLog(
						batchBuilder,
						CallHistoryPreparedStatementType.ADD_CALLLOG,
						key.getSetId(), callLog, addUuidList);
			bindAndBatchCallLogIds(batchBuilder, addUuidList, key, false);
		}

		this.sessionDAO.executeStatement(batchBuilder, ksBuilder);
	}

	/**
	 * Uses the entry's own UUID, or a new time UUID when it has none, and records it in
	 * addUuidList. The values are positional and must stay in the order the ADD_CALLLOG statement
	 * expects. The timestamp is in milliseconds and becomes a Date, and a null type is bound as
	 * null.
	 */
	private void bindAndBatchInsertCallLog(CHBatchStatementBuilder batchBuilder,
			CallHistoryPreparedStatementType psType, long cscommprofilesetId,
			CallLog callLog, List<UUID> addUuidList) {

		UUID timeUuid = null;
		if (callLog.getUUID() == null)
			timeUuid = CassandraUtils.genTimeUUID();
		else
			timeUuid = callLog.getUUID();

		addUuidList.add(timeUuid);
		batchBuilder.addToBatch(
				psType, // batching statement type
				cscommprofilesetId, // set id
				timeUuid, // id
				callLog.getDuration(), // duration
				callLog.isBridged(), // bridged
				callLog.isPrivacy(), // privacy
				new Date(callLog.getTimestamp()), // datetime
				callLog.getDialogId(), // dialog id
				callLog.getLocalPartyId(), // local_number
				callLog.getRemotePartyId(), // number
				callLog.getRemotePartyName(), // name
				(callLog.getType() != null) ? callLog.getType().toString()
						: null, // type
				callLog.getRemotePartyAvExt()// avext
		);
	}

	/**
	 * Returns how many list positions it consumed, so the caller can move startIdx forward. With
	 * 7000 ids and startIdx 5000, batchSize is 2000 and ids 5000 to 6999 are bound. The HashSet
	 * drops repeated UUIDs within a chunk, but the returned count is still positional.
	 */
	private int bindAndBatchCallLogIdsByBatchSize(CHBatchStatementBuilder batch,
			CallHistoryPreparedStatementType psType, int startIdx,
			List<UUID> uuidList, long cscommprofilesetId) {

		int batchSize = uuidList.size() - startIdx;

		if (batchSize > MAX_UUIDS_PER_SET)
			batchSize = MAX_UUIDS_PER_SET;

		Set<UUID> uuidSet = new HashSet<UUID>();
		for (int i = startIdx; i < startIdx + batchSize; i++) {
			uuidSet.add(uuidList.get(i));
		}

		// The id set is bound before the set id, unlike the call-log statements, which take the
		// set id first.
		batch.addToBatch(psType, uuidSet, cscommprofilesetId);

		return batchSize;
	}

	/**
	 * Deletes the given entries and their id-set references in one batch that executes once. The
	 * list must not be null because it is iterated.
	 */
	public void deleteCallLogs(CallHistoryKey key, List<UUID> callLogIds)
			throws DMException {
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				key.getKeyspace());
		CHBatchStatementBuilder batch = new CHBatchStatementBuilder(ksBuilder);

		deleteCallLogs(batch, key, callLogIds);

		this.sessionDAO.executeStatement(batch, ksBuilder);
	}

	/**
	 * Adds one delete per id for the call-log row, then removes the same ids from the id sets in
	 * chunks.
	 */
	private void deleteCallLogs(CHBatchStatementBuilder batch,
			CallHistoryKey key, List<UUID> uuidList) throws DMException {
		for (UUID id : uuidList) {
			batch.addToBatch(
					CallHistoryPreparedStatementType.DELETE_CALLLOG_SETID_AND_ID_EQUALS,
					key.getSetId(), id);
		}
		bindAndBatchCallLogIds(batch, uuidList, key, true);
	}

	/**
	 * Chooses removal or addition of ids by deleteFlag. The loop always ends, because each chunk
	 * consumes at least one id while startIdx is less than numUuids. An empty list adds nothing.
	 */
	private void bindAndBatchCallLogIds(CHBatchStatementBuilder batchBuilder,
			List<UUID> uuidList, CallHistoryKey key, boolean deleteFlag)
			throws DMException {

		// Add or delete callLogIds entries in sets of at most
		// MAX_UUIDS_PER_SET ids

		CallHistoryPreparedStatementType psType = (deleteFlag) ? CallHistoryPreparedStatementType.DELETE_CALLLOGIDS_SETID_ID
				: CallHistoryPreparedStatementType.ADD_CALLLOGIDS;

		int numUuids = uuidList.size();
		int startIdx = 0;
		while (startIdx < numUuids) {
			int batchSize = bindAndBatchCallLogIdsByBatchSize(batchBuilder,
					psType, startIdx, uuidList, key.getSetId());
			startIdx += batchSize;
		}
	}

	// One shot removal - delete all statements are batched together
	public void deleteAllCallLogs(CallHistoryKey key, boolean deleteSpecialLog)
			throws DMException {
		String fcn_name = "deleteAllCallLogs";
		boolean isFinest = log.isFinestEnabled();
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				key.getKeyspace());
		CHBatchStatementBuilder batchBuilder = new CHBatchStatementBuilder(
				ksBuilder);

		long setId = key.getSetId();
		// When deleteSpecialLog is true, every call-log row of the set is deleted, including the
		// migration marker. Otherwise only ids greater than MIN_TIME_UUID are deleted, which keeps
		// the marker.
		if (deleteSpecialLog) {
			batchBuilder.addToBatch(
					CallHistoryPreparedStatementType.DELETE_ALL_CALLLOG_SETID,
					setId);
		} else {
			batchBuilder
					.addToBatch(
							CallHistoryPreparedStatementType.DELETE_CALLLOG_SETID_AND_ID_GREATER_THAN,
							setId, getMinTimeUUID());
		}

		if (isFinest) {
			log.finest(fcn_name
					+ ": added the delete CallLog ps to the batch, deleteMigrationLog = "
					+ deleteSpecialLog);
		}
		// The id-set rows for the set go into the same batch, so the entries and their id index
		// are removed together.
		batchBuilder.addToBatch(
				CallHistoryPreparedStatementType.DELETE_CALLLOGIDS_SETID,
				key.getSetId());

		if (isFinest) {
			log.finest(fcn_name
					+ ": added the delete CallLogIds ps to the batch");
		}

		this.sessionDAO.executeStatement(batchBuilder, ksBuilder);
	}

	/**
	 * A missing datetime maps to timestamp 0 and a null type maps to unknown. CallLogType.valueOf
	 * throws IllegalArgumentException for a type string that matches no constant.
	 * setGlobalMigrated is called only for global-keyspace rows whose is_global_migrated column is
	 * not null.
	 */
	private CallLog createCallLog(Row row, boolean isGlobalKS) {
		boolean isFiner = log.isFinerEnabled();
		String fcn_name = "createCallLog";
		if (isFiner) {
			log.finer(fcn_name + ": enter");
		}
		Date dateTime = row.getTimestamp("datetime");
		long timestamp = (dateTime != null) ? dateTime.getTime() : 0;
		String typeStr = row.getString("type");
		CallLog.CallLogType type = typeStr == null ? CallLog.CallLogType.unknown
				: CallLog.CallLogType.valueOf(typeStr);
		CallLog callLog = new CallLog(row.getUUID("id"), timestamp, // date
				row.getInt("duration"), row.getString("local_number"),
				row.getString("number"), // remote party number
				row.getString("avext"), // remote party av ext
				row.getString("name"), row.getString("dialog_id"), type,
				row.getBool("bridged"), row.getBool("privacy"));
		if (isGlobalKS && !row.isNull("is_global_migrated")) {
			callLog.setGlobalMigrated(row.getBool("is_global_migrated"));
		}
		if (isFiner) {
			log.finer(fcn_name + ": leave, callLog=" + callLog);
		}
		return callLog;
	}

	/**
	 * Keeps the first column of the last returned row as the count, and returns 0 when no row
	 * comes back.
	 */
	public Long getCountCallLogIds(long csuserId, long cscommprofilesetId,
			UserStoreKeyspace keyspace) throws DMException {
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(keyspace);

		CHPreparedStatementBuilder psBuilder = new CHPreparedStatementBuilder(
				CallHistoryPreparedStatementType.GET_USERID_COUNT_CALLLOGIDS,
				ksBuilder, csuserId, cscommprofilesetId);

		ResultSet resultSet = this.sessionDAO
				.executeStatement(psBuilder, ksBuilder);
		Long recordCount = 0L;

		Iterator<Row> iter = resultSet.iterator();
		while (iter.hasNext()) {
			Row row = iter.next();
			recordCount = row.getLong(0);
		}
		return recordCount;
	}

	/**
	 * Appends set ids into the caller's collection. It runs one query, then pages on from the last
	 * id read while the collection size is a nonzero multiple of 500. Rows whose first column is
	 * null are skipped with a warning.
	 */
	public void getSetIdsForKeyspace(UserStoreKeyspace keyspace,
			CassandraConnectionInfo cConnInfo, Collection<Long> ids)
			throws DMException {
		String fcn_name = "getSetIdsForKeyspace";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, ids.size=" + ids.size());
		}
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				keyspace);
		CHPreparedStatementBuilder psBuilder = new CHPreparedStatementBuilder(
				CallHistoryPreparedStatementType.GET_SETID_CALLLOGIDS, ksBuilder);
		long startTime = System.currentTimeMillis();
		ResultSet rs = this.sessionDAO.executeStatement(psBuilder);
		long lastSetId = 0;
		for (Row row : rs) {
			if (row.isNull(0)) {
				log.warn(fcn_name + ": retrieved a null ownercsuserid");
				continue;
			}
			lastSetId = row.getLong(0);
			ids.add(lastSetId);
		}

		int idSize = ids.size();
		final int CHUNK_SIZE = 500;

		// Example: the first page fills the collection to 500, so the next page starts after
		// lastSetId. If that page brings it to 820, the loop stops because 820 is not a multiple
		// of 500.
		while (idSize != 0 && idSize % CHUNK_SIZE == 0) {
			// get buckets last token and continue loop
			psBuilder = new CHPreparedStatementBuilder(
					CallHistoryPreparedStatementType.GET_SETID_CALLLOGIDS_TOKEN,
					ksBuilder, lastSetId);
			rs = this.sessionDAO.executeStatement(psBuilder);
			for (Row row : rs) {
				if (row.isNull(0)) {
					log.warn(fcn_name + ": retrieved a null ownercsuserid");
					continue;
				}
				lastSetId = row.getLong(0);
				ids.add(lastSetId);
			}
			int prevSize = idSize;
			idSize = ids.size();
			// no new ids, nothing more to page through
			if (idSize == prevSize) {
				break;
			}
		}
		long endTime = System.currentTimeMillis();
		if (isFiner) {
			log.finer(fcn_name + ": leave, ids.size=" + ids.size()
					+ ", totalTimeMS=" + (endTime - startTime));
		}
	}

	/**
	 * Returns true only when both tables already have the requested TTL. Otherwise each table that
	 * differs is altered and false is returned. For example, with calllog at 0, calllogids at
	 * 86400 and seconds 86400, only calllog is altered and the result is false.
	 */
	public boolean checkAndSetTimeToLive(UserStoreKeyspace keyspace,
			long seconds) throws DMException {
		String fcn_name = "checkAndSetTimeToLive";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, keyspace = " + keyspace
					+ ", seconds = " + seconds);
		}
		boolean fcnRC = true;
		final String TTL_CALLLOGS_QRY = "ALTER TABLE " + keyspace.getName()
				+ ".";
		for (String tableName : ttlTables) {
			if (seconds != getCurrentTTL(keyspace, tableName)) {
				fcnRC = false;
				String query = TTL_CALLLOGS_QRY + tableName
						+ CallHistoryDAO.DEFAULT_TTL + seconds;
				this.sessionDAO.executeQuery(query);
			}
		}
		if (isFiner) {
			log.finer(fcn_name + ": leave");
		}
		return fcnRC;
	}

	/**
	 * Reads the table's default TTL from session metadata. It logs and throws DMException when no
	 * metadata is found.
	 */
	public long getCurrentTTL(UserStoreKeyspace keyspace, String tableName)
			throws DMException {
		String fcn_name = "getCurrentTTL";
		ColumnFamilyMetaData cfMetaData = this.sessionDAO.getColumnFamily(
				keyspace.getName(), tableName);
		if (cfMetaData == null) {
			log.error(fcn_name
					+ "caught DMException attempting to load current TTL of calllog/callLogids table :"
					+ tableName);
			throw new DMException("cannot get metadata for keyspace="
					+ keyspace.getName() + ", table=" + tableName);
		}
		return cfMetaData.getDefaultTimeToLive();
	}

	/**
	 * Looks up the marker entry for the set in the global keyspace and returns true at the first
	 * row flagged as migrated. If none is flagged it returns false, and it warns when more than
	 * one row came back.
	 */
	public boolean calllogsMigratedToGlobalDC(long cscommprofilesetId)
			throws DMException {
		String fcn_name = "calllogsMigratedToGlobalDC";
		boolean isFiner = log.isFinerEnabled();
		if (isFiner) {
			log.finer(fcn_name + ": enter, cscommprofilesetId = "
					+ cscommprofilesetId);
		}
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				globalUserDCKeyspace);
		CHPreparedStatementBuilder psBuilder = new CHPreparedStatementBuilder(
				CallHistoryPreparedStatementType.GET_MIGRATION_CALLLOG,
				ksBuilder, cscommprofilesetId, getMinTimeUUID());

		ResultSet rs = this.sessionDAO.executeStatement(psBuilder, ksBuilder);
		boolean isGlobalKS = true;
		int recordCount = 0;
		for (Row row : rs) {
			recordCount++;
			CallLog callLog = createCallLog(row, isGlobalKS);
			Boolean isGlobalMigrated = callLog.isGlobalMigrated();
			if ((isGlobalMigrated != null) && isGlobalMigrated) {
				if (isFiner) {
					log.finer(fcn_name
							+ ": leave, Migration is Done, for cscommprofilesetId ="
							+ cscommprofilesetId);
				}
				return true;
			}
		}
		if (recordCount > 1) {
			log.warn("calllogsMigratedToGlobalDCSpecialCallLog can't be more than one for cscommprofilesetId : "
					+ cscommprofilesetId);
		}
		if (isFiner) {
			log.finer(fcn_name
					+ ": leave, Migration is Not Done, for cscommprofilesetId ="
					+ cscommprofilesetId);
		}
		return false;
	}

	/**
	 * Writes the marker entry with id MIN_TIME_UUID, the current date and the migrated flag true.
	 * calllogsMigratedToGlobalDC then reports the set as migrated.
	 */
	public void setMigrationCallLog(long cscommprofilesetId) throws DMException {
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				globalUserDCKeyspace);
		CHBatchStatementBuilder batchBuilder = new CHBatchStatementBuilder(
				ksBuilder);
		batchBuilder.addToBatch(
				CallHistoryPreparedStatementType.SET_MIGRATION_CALLLOG,
				cscommprofilesetId, MIN_TIME_UUID, new Date(), true);
		this.sessionDAO.executeStatement(batchBuilder, ksBuilder);
	}

	/**
	 * Binds the same set id and MIN_TIME_UUID as setMigrationCallLog, so it acts on that same
	 * marker entry.
	 */
	public void clearMigrationCallLog(long cscommprofilesetId)
			throws DMException {
		UserStoreKeyspaceBuilder ksBuilder = new CallHistoryKeyspaceBuilder(
				globalUserDCKeyspace);
		CHBatchStatementBuilder batchBuilder = new CHBatchStatementBuilder(
				ksBuilder);
		batchBuilder.addToBatch(
				CallHistoryPreparedStatementType.CLEAR_MIGRATION_CALLLOG,
				cscommprofilesetId, MIN_TIME_UUID);
		this.sessionDAO.executeStatement(batchBuilder, ksBuilder);
	}

	/**
	 * Returns the fixed marker id that the migration checks and deleteAllCallLogs use.
	 */
	public UUID getMinTimeUUID() {
		return MIN_TIME_UUID;
	}
}
