package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.ConsumesLoadRules;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.OldNewDataDiffs;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.helpers.FlexCache;
import com.jaltatia.asm.datamgr.loadrulekeys.CacheSize;
import com.jaltatia.asm.datamgr.loadrules.LoadRule;
import com.jaltatia.asm.datamgr.objectapi.SetCommunity;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * Data Access Object holding Set to UserCommunity ID mappings.
 * 
 */
@ConsumesLoadRules(key = CacheSize.class)
public class SetCommunityDAO extends DataAccessObject {

	private final Logger log = AsmLogger.getLogger(SetCommunityDAO.class);

	public SetCommunityDAO() {
		super(true);
	}

	/** Whether the user community ID is read from dyn_usercommunity_id
	 * instead of usercommunity_id.
	 */
	protected boolean dynFields = false;

	// Cache capacity; only set directly in a JUnit environment
	private int capacity = 1;

	protected void setCapacity(int capacity) {
		// Outside JUnit the capacity may only change through load rules, which also trigger the
		// reinit.
		if (!AsmCommon.jUnitEnvironment)
			throw new IllegalStateException(
					"Attempt to directly set Load Rule!");
		this.capacity = capacity;
	}

	/** setCommunityMap of <setId, userCommunityId> */
	protected FlexCache<Long, Long> setCommunityMap = new FlexCache<Long, Long>();

	// Queries for different tables
	public static final String getSetCommunities = "SELECT set.id, asm.usercommunity_id, dasm.dyn_usercommunity_id "
			+ "FROM cscommprofile cs "
			+ "JOIN asmcommprofile asm ON cs.id=asm.id "
			+ "JOIN dyn_asmcommprofile dasm ON dasm.id=asm.id "
			+ "JOIN cscommprofileset set " + "ON set.id=cs.cscommprofilesetid "
			+ "WHERE set.csuserid NOT IN (" + IsDeletedHandler.isDeletedCsUserId
			+ ")";
	
	public static final String getLocalSetCommunities = getSetCommunities + " AND dasm.is_local=true";

	public static final String setIdStatement = getSetCommunities
			+ " AND set.id = ?";
	public static final String csIdStatement = getSetCommunities
			+ " AND cs.id = ?";
	public static final String asmIdStatement = getSetCommunities
			+ " AND asm.id = ?";
	public static final String getSetIdByUserId = "SELECT set.id FROM "
			+ "cscommprofileset set JOIN csuser u ON set.csuserid=u.id "
			+ "WHERE u.id = ?";
	public static final String getSetIdByAsmId = 
			"SELECT cscommprofilesetid FROM cscommprofile WHERE id = ?";

	/** Mapper between map of set Ids and user community ID */
	protected final ResultSetMapper mapper = new ResultSetMapper() {
		// Keyed by set ID. If several rows share a set ID, the last row read wins. The column is
		// chosen by dynFields at the time the results are mapped.
		public Object mapResults(ResultSet rs) throws SQLException {
			Map<Long, Long> map = new HashMap<Long, Long>();
			while (rs.next()) {
				map.put(
						rs.getLong("id"),
						rs.getLong(dynFields ? "dyn_usercommunity_id"
								: "usercommunity_id"));
			}
			return map;
		}
	};
	/** Mapper between user IDs and their set IDs */
	protected static final ResultSetMapper userMapper = new ResultSetMapper() {
		// Only the first row is used; null means the user has no set.
		public Object mapResults(ResultSet rs) throws SQLException {
			if (rs.next())
				return rs.getLong("id");
			else
				return null;
		}
	};
	/** Mapper between comm profile IDs and their set IDs */
	protected static final ResultSetMapper asmMapper = new ResultSetMapper() {
		// Only the first row is used; null means the profile has no set.
		public Object mapResults(ResultSet rs) throws SQLException {
			if (rs.next())
				return rs.getLong("cscommprofilesetid");
			else
				return null;
		}
	};

	protected int getCapacity() {
		return this.capacity;
	}

	@Override
	protected void setLoadRules(Collection<LoadRule> appLoadRules) {
		super.setLoadRules(appLoadRules);
		boolean reinit = false;
		// Zero or negative cache sizes select -1, which takes precedence
		int bestCacheValue = 1;
		boolean bestDynFieldsValue = false;
		for (Map.Entry<String, Set<String>> entry : loadRules.entrySet()) {
			if ("cachesize".equals(entry.getKey().toLowerCase())) {
				for (String value : entry.getValue()) {
					int cap = Integer.parseInt(value);
					if (cap <= 0) {
						bestCacheValue = -1;
						break;
					} else if (bestCacheValue != -1 && cap > bestCacheValue)
						bestCacheValue = cap;
				}
			} else if ("dynfields".equals(entry.getKey().toLowerCase())) {
				for (String value : entry.getValue()) {
					boolean dyn = Boolean.parseBoolean(value);
					if (dyn) {
						bestDynFieldsValue = true;
						break;
					}
				}
			} else
				log.warn("Unrecognized Load Rule detected; ignoring: "
						+ entry.getKey());
		}
		if (bestCacheValue != capacity) {
			if (log.isFineEnabled())
				log.fine("Setting FlexCache capacity to " + bestCacheValue);
			this.capacity = bestCacheValue;
			reinit = true;
		}
		if (bestDynFieldsValue != dynFields) {
			if (log.isFineEnabled())
				log.fine("Setting dynamic fields to " + bestDynFieldsValue);
			this.dynFields = bestDynFieldsValue;
			reinit = true;
		}
		// Nothing is reloaded before the first init; a change made after that rebuilds the cache
		// with the new capacity and column.
		if (reinit && !uninitialized())
			reinit(); // Causes DAO to re-init itself with new rules
	}

	protected AsmInstanceDAO getAsmInstanceDAO() {
		return DMFactory.getInstance().getDataMgr(
				AsmInstanceDAO.class);
	}

	@Override
	public void init() {
		if (log.isFineEnabled())
			log.fine("Initializing " + getClass().getSimpleName());

		// Write to temporary holders
		FlexCache<Long, Long> setCommunityMapTMP;

		// Determine the mapping between setIds and user communities
		try {

			Object[] params = new Object[0];
			// A non-negative capacity preloads only rows with is_local=true and relies on
			// load-on-request for the rest; -1 loads every set.
			HashMap<Long, Long> setCommunityMapQueryResults = (HashMap) dataSource
					.executeQuery(getCapacity() >= 0 ? getLocalSetCommunities
							: getSetCommunities, params, mapper);
			setCommunityMapTMP = new FlexCache<Long, Long>(getCapacity(),
					setCommunityMapQueryResults, true); // The query
														// result is an object
														// of HashMap

			// SetCommunityDAO is initialized successfully.
			setStatus(DataMgr.Status.OKAY);

		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);

			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}

		// Acquire write lock and write to main maps
		if (okay()) { // DAO was initialized with no exceptions
			try {
				lock.acquireWriteLock();

				// Now set the actual map fields to the temp holders
				setCommunityMap = setCommunityMapTMP;
			} finally {
				lock.releaseWriteLock();
			}
		}
	}

	@Override
	public void updateDAO(DAOTableEvent event) {

		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		long id = event.getKey();

		// changes to the cshandle table are ignored
		if ("cshandle".equals(tableName)) {
			return;
		}

		if (log.isFineEnabled())
			log.fine(logTag(operation, tableName, id));

		Object[] params = { id };

		boolean lockHeld = false;
		SetCommunity oldSetCommunity = null; // keeps track of set/community
		// id before updating
		SetCommunity newSetCommunity = null; // keeps track of set/community
		// id after updating
		try {
			// Determine first which setIds' mappings to update, if any
			if ("csuser".equals(tableName)) {
				Long setId = (Long) dataSource.executeQuery(getSetIdByUserId,
						params, userMapper);

				// Now update the set (in the map) or the entire map
				if (setId != null) {

					// A non-negative capacity means a bounded cache. The entry is only evicted,
					// and the next getUserCommunityId call reloads it, so no listener is notified
					// on this path.
					if (getCapacity() >= 0) {
						// Acquire write lock
						lock.acquireWriteLock();
						lockHeld = true;

						setCommunityMap.remove(setId);

					} else {
						params = new Object[] { setId };
						Map<Long, Long> map = (Map<Long, Long>) dataSource
								.executeQuery(setIdStatement, params, mapper);

						// Acquire write lock
						lock.acquireWriteLock();
						lockHeld = true;

						// An empty result means the set is now excluded by the query, so its entry
						// is dropped and the old pair is kept for listeners.
						if (map.isEmpty()) {
							// Has become deleted or locked out

							Long userCommunityId = setCommunityMap
									.remove(setId);
							if (userCommunityId != null)
								oldSetCommunity = new SetCommunity(setId,
										userCommunityId);

							if (log.isFinestEnabled())
								log.finest(logTag(operation, tableName, id)
										+ "Set " + setId
										+ " no longer maps to a Community");
						} else {
							for (Map.Entry<Long, Long> entry : map.entrySet()) {
								setCommunityMap.put(entry.getKey(), entry
										.getValue());
								newSetCommunity = new SetCommunity(entry
										.getKey(), entry.getValue());

								if (log.isFinestEnabled())
									log.finest(logTag(operation, tableName, id)
											+ "Set " + entry.getKey()
											+ " now maps to Community "
											+ entry.getValue());
							}
						}
					}
				}

			} // End if table name is csuser
			else if ("cscommprofileset".equals(tableName)) {

				// The old pair is captured before the entry is removed or replaced, so the delete
				// can be reported to listeners.
				if (operation == DAOReplicationEvent.OperationType.DELETE
						&& setCommunityMap.containsKey(id))
					oldSetCommunity = new SetCommunity(id, setCommunityMap
							.get(id));

				if (getCapacity() >= 0) {
					// Acquire write lock
					lock.acquireWriteLock();
					lockHeld = true;

					setCommunityMap.remove(Long.valueOf(id));

				} else {
					Map<Long, Long> map = (Map<Long, Long>) dataSource
							.executeQuery(setIdStatement, params, mapper);

					// Acquire write lock
					lock.acquireWriteLock();
					lockHeld = true;

					if (map.isEmpty()) {
						// Has become deleted or locked out
						setCommunityMap.remove(Long.valueOf(id));

						if (log.isFinestEnabled())
							log.finest(logTag(operation, tableName, id)
									+ "Set " + id
									+ " no longer maps to a Community");
					} else {
						for (Map.Entry<Long, Long> entry : map.entrySet()) {
							setCommunityMap.put(entry.getKey(),
									entry.getValue());

							if (log.isFinestEnabled())
								log.finest(logTag(operation, tableName, id)
										+ "Set " + entry.getKey()
										+ " now maps to Community "
										+ entry.getValue());
						}
					}
				}

			} // End if table name is cscommprofileset
			else if ("cscommprofile".equals(tableName)) {

				// An unbounded cache takes every set here; a bounded one only refreshes sets it
				// already holds.
				{
					Map<Long, Long> map = (Map<Long, Long>) dataSource
							.executeQuery(csIdStatement, params, mapper);

					// Acquire write lock
					lock.acquireWriteLock();
					lockHeld = true;

					for (Map.Entry<Long, Long> entry : map.entrySet()) {
						if (getCapacity() >= 0
								&& !setCommunityMap.containsKey(entry.getKey()))
							continue; // Don't destroy setId in default cache
						setCommunityMap.put(entry.getKey(), entry.getValue());

						if (log.isFinestEnabled())
							log.finest(logTag(operation, tableName, id) + "Set "
									+ entry.getKey()
									+ " now maps to Community "
									+ entry.getValue());
					}
				}

			} // End if table name is cscommprofile
			else if ("dyn_asmcommprofile".equals(tableName)
					|| "asmcommprofile".equals(tableName)) {
				// The query runs before the write lock is taken, so readers are not blocked during
				// database access.
				Map<Long, Long> map = (Map<Long, Long>) dataSource
						.executeQuery(asmIdStatement, params, mapper);

				if (map.isEmpty()
						&& operation == DAOReplicationEvent.OperationType.DELETE) {

					Long setId = (Long) dataSource.executeQuery(
							getSetIdByAsmId, params, asmMapper);

					if (setId != null) {

						// Acquire write lock
						lock.acquireWriteLock();
						lockHeld = true;

						Long userCommId = setCommunityMap.remove(setId);

						if (userCommId != null) {
							oldSetCommunity = new SetCommunity(setId,
									userCommId);

							if (log.isFinestEnabled())
								log.finest(logTag(operation, tableName, id)
										+ "Set " + setId
										+ " no longer maps to a Community");
						}

					}
				}

				// Acquire write lock
				if (!lockHeld) {
					lock.acquireWriteLock();
					lockHeld = true;
				}

				for (Map.Entry<Long, Long> entry : map.entrySet()) {
					// In a bounded cache only sets that are already cached are refreshed; a new
					// key is not added by an update event.
					if (getCapacity() >= 0
							&& !setCommunityMap.containsKey(entry.getKey()))
						continue; // Don't destroy setId in default cache

					if (setCommunityMap.containsKey(entry.getKey()))
						oldSetCommunity = new SetCommunity(entry.getKey(),
								setCommunityMap.get(entry.getKey()));

					setCommunityMap.put(entry.getKey(), entry.getValue());
					newSetCommunity = new SetCommunity(entry.getKey(), entry
							.getValue());

					if (log.isFinestEnabled())
						log.finest(logTag(operation, tableName, id) + "Set "
								+ entry.getKey() + " now maps to Community "
								+ entry.getValue());

				}
			} // End if table name is dyn_asmcommprofile or asmcommprofile

		} // Try block

		catch (Exception e) {
			// The lock is released here and lockHeld cleared before reinit, so the finally block
			// does not release it a second time.
			if (lockHeld) {
				lock.releaseWriteLock();
				lockHeld = false;
			}
			log.error(logTag(operation, tableName, id) + "Error updating "
					+ getClass().getSimpleName() + " object; re-initializing",
					e);
			// reinit rebuilds the whole map from the database, so a failed incremental update
			// cannot leave a partial change in the cache.
			reinit(); // Reload data
			if (!okay()) {
				log.error(logTag(operation, tableName, id) + "Reinit NOT successful!");
				return; // Exit now as nothing more to do here
			}

		} // Catch

		finally {
			if (lockHeld)
				lock.releaseWriteLock();
		}

		// Notify the listeners of any change in set-community
		if (!(oldSetCommunity == null && newSetCommunity == null)) {
			// Listeners are told only when something changed. Both null means no change, and an
			// equal old and new pair is skipped.
			if (!(oldSetCommunity != null
					&& newSetCommunity != null
					&& (newSetCommunity.equals(oldSetCommunity))))
				updateListeners(oldSetCommunity, newSetCommunity);
		}

		if (log.isFineEnabled())
			log.fine(logTag(operation, tableName, id) + "update successful");
	}

	/**
	 * Implements the actual comparison between old and new data.
	 * 
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected List<OldNewDataDiffs> compareOldNewData(Object oldData,
			Object newData) {

		List<OldNewDataDiffs> diffList = new ArrayList<OldNewDataDiffs>();

		// With no earlier data there is nothing to compare, so the first load yields no diffs.
		if (oldData == null) {
			return diffList;
		}

		long preProcess = System.currentTimeMillis();

		Map<Long, Long> oldMap = (Map<Long, Long>) oldData;
		Map<Long, Long> newMap = (Map<Long, Long>) newData;

		// look for diffs in old data
		for (Map.Entry<Long, Long> e : oldMap.entrySet()) {
			Long newValue = newMap.get(e.getKey());
			if (newValue == null) {
				// this object no longer exists in the system
				diffList.add(new OldNewDataDiffs(new SetCommunity(e.getKey(), e
						.getValue()), null));
			} else if (!newValue.equals(e.getValue())) {
				// two different SetCommunity objects
				diffList.add(new OldNewDataDiffs(new SetCommunity(e.getKey(), e
						.getValue()),
						new SetCommunity(e.getKey(), newValue)));
			}
		}

		// look for new set-community
		for (Map.Entry<Long, Long> e : newMap.entrySet()) {
			Long oldValue = oldMap.get(e.getKey());
			// For an added set, the old SetCommunity carries a null community ID, because oldValue
			// is null here.
			if (oldValue == null) {
				// Add- this object does not exist in the old data
				diffList.add(new OldNewDataDiffs(new SetCommunity(e.getKey(),
						oldValue), new SetCommunity(e.getKey(), e.getValue())));
			}
		}

		long postProcess = System.currentTimeMillis();
		if (diffList.size() > 0 && log.isFinerEnabled()) {
			// Integer division truncates the time to whole seconds: 1500 ms is reported as 1.
			log.finer(getClass().getSimpleName() + ": compareOldNewData: Found "
					+ diffList.size()
					+ " diffs that will implicitly be updated for their "
					+ "listeners; " + "Took "
					+ (postProcess - preProcess) / 1000
					+ " seconds to generate diff list.");
			if (log.isFinestEnabled())
				log.finest(getClass().getSimpleName()
						+ ": compareOldNewData: They are: " + diffList);
		}
		return diffList;
	}

	@Override
	public List<String> getDependentTables() {
		ArrayList<String> list = new ArrayList<String>();
		list.add("csuser");
		list.add("cscommprofileset");
		list.add("cscommprofile");
		// Only the table that supplies the active community column is subscribed, so events for
		// the other one are not delivered.
		list.add(dynFields ? "dyn_asmcommprofile" : "asmcommprofile");
		// cshandle is listed as a dependency, but updateDAO returns early for its events.
		list.add("cshandle");
		return list;
	}

	/** Gives access to the primary cache/map */
	@Override
	protected Object getMainCollection() {
		return setCommunityMap;
	}

	/**
	 * Gives direct access to the map like a get() method might in order to
	 * retrieve a Community ID by Set ID.
	 * 
	 * @param setId
	 *            Set ID to search user community by
	 * @return User community ID that set ID maps to, or null
	 */
	public Long getUserCommunityId(Long setId) {

		if (setId == null)
			return null;

		Long userCommId = null;

		// Probe cache
		try {
			lock.acquireReadLock();
			userCommId = setCommunityMap.get(setId);
		} finally {
			lock.releaseReadLock();
		}

		// Value not in bounded cache; perform Load-on-Request
		if (userCommId == null && getCapacity() >= 0) {
			try {
				Object[] params = { setId };
				Map<Long, Long> map = (Map<Long, Long>) dataSource
						.executeQuery(setIdStatement, params, mapper);
				if (log.isFinerEnabled())
					log
							.finer("Read object(s) into FlexCache: "
									+ map);

				if (map != null)
					userCommId = map.get(setId);
			} catch (DMException e) {
				log.error("Error reading Database for " + setId, e);
				// On a database error the lookup returns null and nothing is cached, so the next
				// call tries the database again.
				return userCommId;
			}

			// Acquire write lock
			if (userCommId != null) {
				// The value is cached only when the database returned one, so absent sets are not
				// stored.
				try {
					lock.acquireWriteLock();
					setCommunityMap.put(setId, userCommId);
				} finally {
					lock.releaseWriteLock();
				}
			}
		}

		return userCommId;
	}

	/**
	 * Made available on the SM console.
	 * 
	 * @return copy of the map of set IDs to user community IDs
	 */
	@SMConsole(description = "Print a map of CommProfileSet IDs to UserCommunity IDs.")
	public Map<Long, Long> getSetCommunityMappings() {
		Map<Long, Long> map = null;
		lock.acquireReadLock();
		try {
			// A copy is returned so callers can read it after the read lock is released.
			map = setCommunityMap.getCopyOfInternalMap();
		} finally {
			lock.releaseReadLock();
		}
		return map;
	}

}
