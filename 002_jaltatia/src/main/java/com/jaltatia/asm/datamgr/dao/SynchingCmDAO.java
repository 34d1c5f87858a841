/*
 * Tracks which CMs are synchronizing by calling the database function ipt_iscmsyncrunning and
 * holding the returned ids, and keeps a timestamp that restarts when no CM is synchronizing or
 * when a sync set becomes empty or non-empty. init loads the ids, logs stray task states and
 * starts a periodic check. updateDAO re-reads the whole id list on each ipt_cmtask event and
 * notifies listeners only when the set of ids changed. If syncs outlast
 * AsmSettings.getIPTCMSyncTimeout() without the clock restarting, the check makes each IptBaseDAO
 * listener process its event queue.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.OldNewDataDiffs;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.SynchingCMs;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SynchingCmDAO extends DataAccessObject {

	private static final Logger log = AsmLogger
			.getLogger(SynchingCmDAO.class);

	protected static final Object[] params = new Object[] {};

	protected static final Object[] paramsArray = new Object[] {};

	/**
	 * A daemon Timer created once in the constructor. After destroy cancels it, java.util.Timer
	 * rejects new tasks, so init cannot schedule on this object again.
	 */
	private final Timer timer;

	private TimerTask timerTask;

	private long updateTimeStamp = currentTime();

	protected long currentTime() {
		return System.currentTimeMillis();
	}

	protected SynchingCMs mainCollection = new SynchingCMs(null);

	protected static final String cmSyncSQLFunction = "select ipt_iscmsyncrunning()";
	// Lists CM tasks whose status is none of the known final states and is not a "<currentTask> Synchronizing" state
	protected static final String findUnknownCMSyncStatusQuery = "SELECT cm_id, taskstatus FROM ipt_cmtask WHERE " +
			"taskstatus <> 'Completed' AND " +
			"taskstatus <> 'Failed' AND " +
			"taskstatus <> 'Smgr Upgraded' AND " +
			"taskstatus <> 'Interrupted' AND " +
			"taskstatus NOT LIKE '%Synchronizing%'";

	public SynchingCmDAO() {
		super(true);
		this.timer = new Timer(true);
	}

	protected final ResultSetMapper mapper = new ResultSetMapper() {
		@Override
		public Object mapResults(ResultSet rs) throws SQLException {
			Collection<Long> collection = new ArrayList<Long>();
			while (rs.next()) {
				// Each row yields one id, read from the column named after the function.
				// Duplicates are kept, and an SQL NULL becomes 0.
				long id = rs.getLong("ipt_iscmsyncrunning");
				collection.add(id);
			}
			return collection;
		}
	};

	// A resultset mapper that creates a map of unknown CM sync status where the key is the CM id and the value is the current CM task status
	protected final ResultSetMapper unknownCMSyncStateMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, String> cmMap = new HashMap<Long, String>();
			while (rs.next()) {
				long cmId = rs.getLong("cm_id");
				String taskStatus = rs.getString("taskstatus");
				// A later row with the same cm_id overwrites the earlier status. Rows with a NULL
				// taskstatus never arrive, because in SQL each <> test against NULL is not true.
				cmMap.put(cmId, taskStatus);
			}
			return (Object)cmMap;
		}
	};

	@Override
	protected Object getMainCollection() {
		return mainCollection;
	}

	@Override
	public void init() {

		if (log.isFineEnabled()) {
			log.fine("Initializing " + getClass().getSimpleName());
		}

		Collection<Long> mainCollectionTMP = null;
		try {
			// The result is held in a local and swapped in only after success, so a failed query
			// leaves the previous mainCollection in place.
			mainCollectionTMP = (Collection<Long>) dataSource.executeQuery(
					cmSyncSQLFunction, params, mapper);

			// nothing is syncing, so restart the sync timeout clock
			if (mainCollectionTMP.isEmpty()) {
				updateTimeStamp = currentTime();
			}

			setStatus(DataMgr.Status.OKAY);

			// Check for the unknown CM sync states
			checkForUnknownCMSyncState();

		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}
		if (okay()) {
			try {
				lock.acquireWriteLock();
				mainCollection = new SynchingCMs(mainCollectionTMP);
			} finally {
				lock.releaseWriteLock();
			}
		}

		if (!AsmCommon.jUnitEnvironment) {
			this.timerTask = new TimerTask() {
				@Override
				public void run() {
					try {
						handleSyncTimeout();
					} catch (Exception e) {
						log.error(
								"Exception in task for avoiding stuck listeners",
								e);
					}
				}
			};

			// The first check runs 2,000 ms after init, then every 60,000 ms. Fixed-rate runs that
			// fall behind are caught up in a burst.
			this.timer.scheduleAtFixedRate(this.timerTask, 2000L, 60000L);
		}

	}

	// Check if there are any other unknown CM sync status running - only logs what it finds
	protected void checkForUnknownCMSyncState() {
		// Every entry goes into one warning as "[CM_ID: id TASKSTATUS: status] ". A DMException is
		// logged and not rethrown, so init and updateDAO carry on. updateDAO calls this while it
		// holds the write lock.
		String fcn_name = "checkForUnknownCMSyncState";
		StringBuilder cmIDList = null;
		try {
			// Execute the SQL
			HashMap<Long, String> unknownCMSyncStateMap = (HashMap<Long, String>) dataSource.executeQuery(findUnknownCMSyncStatusQuery,
					paramsArray, unknownCMSyncStateMapper);

			// Check for the keys and if there are any unknown CM sync states, display it to the logger
			if (unknownCMSyncStateMap.size() > 0) {
				cmIDList = new StringBuilder();
				for(Map.Entry<Long, String> entry : unknownCMSyncStateMap.entrySet()) {
					cmIDList.append("[CM_ID: " + entry.getKey() + " TASKSTATUS: " + entry.getValue() + "] ");
				}
				log.warn(fcn_name + ": Listing unknown CM sync state and their IDs - " + cmIDList);
			}

		} catch(DMException e) {
			log.error(fcn_name + ": Exception: " , e);
		}
	}

	@Override
	public void destroy() {
		log.info("Destroying " + getClass().getSimpleName());
		this.timer.cancel();
	}

	@Override
	protected List<OldNewDataDiffs> compareOldNewData(Object oldData, Object newData) {

		// The two collections are compared as sets, so order and duplicates are ignored. For
		// example, old [5, 7] and new [7, 5, 5] match and give no diff. Old [5] and new [5, 9]
		// pass the first loop but fail the second on 9, giving one diff that holds both whole
		// objects.
		Collection<Long> oldCollection = ((SynchingCMs) oldData).ids;
		Collection<Long> newCollection = ((SynchingCMs) newData).ids;

		boolean match = true;

		for (Long id : oldCollection) {
			if (!newCollection.contains(id)) {
				match = false;
				break;
			}
		}
		if (match) {
			for (Long id : newCollection) {
				if (!oldCollection.contains(id)) {
					match = false;
					break;
				}
			}
		}

		// This runs whether or not the ids differ. For example, old [] and new [4] restart the
		// clock, while [4] to [4, 6] leaves it running.
		if (oldCollection.isEmpty() || newCollection.isEmpty()) {
			this.updateTimeStamp = currentTime();
		}

		List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();
		if (!match) {
			diffList.add(new OldNewDataDiffs(oldData, newData));
		}

		return diffList;
	}

	@Override
	public List<String> getDependentTables() {
		List<String> list = new ArrayList<String>();
		list.add("ipt_cmtask");
		return list;
	}

	@Override
	public int numChangesBeforeReinit() {
		return Integer.MAX_VALUE;
	}

	@Override
	public void updateDAO(DAOTableEvent event) {
		// The event key appears only in log tags. The whole id list is re-read for any operation.
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		long id = event.getKey().longValue();

		if (log.isFineEnabled())
			log.fine(logTag(operation, tableName, id));

		boolean hasLock = false;
		SynchingCMs oldCollection = null;
		SynchingCMs newCollection = null;

		try {
			Collection<Long> mainCollectionTMP = (Collection<Long>) dataSource.executeQuery(cmSyncSQLFunction, params, mapper);
			lock.acquireWriteLock();
			hasLock = true;
			// OK, time to update.
			oldCollection = mainCollection; // For later custom state update listeners.
			mainCollection = new SynchingCMs(mainCollectionTMP);

			List<OldNewDataDiffs> diffsList = compareOldNewData(oldCollection, mainCollection);
			if (diffsList.isEmpty()) {
				oldCollection = null;
			} else {
				newCollection = mainCollection;
			}

			// Every time an event happens, we will check the CM sync task state anyway for debugging purpose
			checkForUnknownCMSyncState();

		} catch (Exception e) {
			// The lock is released here and hasLock is cleared, so the finally block does not
			// release it a second time and reinit runs without this method holding the write lock.
			if (hasLock) {
				lock.releaseWriteLock();
				hasLock = false;
			}
			oldCollection = newCollection = null;
			log.error(logTag(operation, tableName, id)
					+ "Error updating " + getClass().getSimpleName()
					+ " object; re-initializing", e);
			reinit();
			if (!okay()) {
				log.error(logTag(operation, tableName, id)
						+ "Reinit NOT successful!");
				return;
			}
		} finally {
			if (hasLock) {
				lock.releaseWriteLock();
			}
		}

		if ((oldCollection != null) || (newCollection != null)) {
			updateListeners(oldCollection, newCollection);
		}

		if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id)
					+ "update successful");
		}
	}

	protected void handleSyncTimeout() {
		// Runs on the timer thread. Once now is past updateTimeStamp plus the timeout, the clock
		// restarts after the forced processing, so the next forced run waits a full timeout. For
		// example, with a timeout of 1,800,000 ms, the first minute check later than restart plus
		// 1,800,000 logs "30 minutes".
		if (this.getSynchingCMs().isEmpty()) {
			this.updateTimeStamp = currentTime();
		} else if (this.updateTimeStamp + AsmSettings.getIPTCMSyncTimeout() < currentTime()) {
			log.info("Continuous IPTCM syncs have lasted more than "
					+ (AsmSettings.getIPTCMSyncTimeout() / 60000L)
					+ " minutes. Specifically, it has been "
					+ ((currentTime() - this.updateTimeStamp) / 60000L)
					+ " minutes since IPT DAOs have processed replication updates. Processing queued replication updates now.");
			for (DMListener listener : this.getListeners()) {
				if (listener instanceof IptBaseDAO) {
					((IptBaseDAO) listener).processEventQueue();
				}
			}
			this.updateTimeStamp = currentTime();
		}
	}

	@SMConsole(description = "Get the IDs of all IptCMs that are currently engaged in IPTCM syncs.")
	public Collection<Long> getSynchingCMs() {
		try {
			lock.acquireReadLock();
			// Returns the ids of the collection current at the call, without copying them.
			// updateDAO swaps in a new collection rather than changing this one.
			return mainCollection.ids;
		} finally {
			lock.releaseReadLock();
		}
	}

}
