/*
 * Keeps three views of tenant data in memory: whether multitenancy is enabled, each local user's
 * set of tenant ids, and each tenant's name. init runs three queries into locals and swaps all of
 * them in under one write lock. updateDAO refreshes only the part tied to the replicated table,
 * running its query before taking the lock. As a listener, it turns a LocalUser being added or
 * removed into a csusertenantassign event for that user. Equal tenant sets are shared between
 * users through a weak registry, and readers take the read lock.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DMListener;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.LocalUser;
import com.jaltatia.common.logging.client.Logger;

import java.lang.ref.WeakReference;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tenant related data objects accessor that pull data from Comm server DB.
 * 
 * Sample Data:
 * 
 * asm=# select * from cstenant; id | name | base_id | parent_id ----+------+---------+----------- 21 | A | 1 | -1 22 | A | 2 | -1 52 | B | 1 | 21 53 | B | 2 | 22 73 | C | 1 | 52 74 | C | 2 | 53
 * (6 rows) 
 * 
 */
public class TenantDAO extends DataAccessObject implements DMListener {

	private static final Logger log = AsmLogger
			.getLogger(TenantDAO.class);

	protected LocalUserDAO getLocalUserDAO() {
		return getDataMgr(LocalUserDAO.class);
	}

	/**
	 * Keyed by cspersonid. It stays empty until init, so lookups before then find nothing.
	 */
	protected Map<Long, Set<Long>> userToTenantMap = new HashMap<Long, Set<Long>>(2);

	protected Map<Long, String> tenantNameMap = new HashMap<Long, String>(2);

	/**
	 * Stays null until a status row is read; getMultitenancyEnabled reports null as false.
	 */
	protected Boolean multitenancyEnabled = null;

	// Maintain a weak list of tenant groupings as there will be a lot of
	// duplicates.

	protected final WeakHashMap<Set<Long>, WeakReference<Set<Long>>> tenantGroups = new WeakHashMap<Set<Long>, WeakReference<Set<Long>>>();

	/**
	 * Names the joined tables and has no WHERE clause. It serves only as the prefix of the queries
	 * below.
	 */
	private static final String getUserMapping = "SELECT cstassign.cspersonid, cstassign.cstenantid"
			+ " FROM csusertenantassign cstassign, cscommprofileset set, "
			+ "cscommprofile cs, asmcommprofile asm, dyn_asmcommprofile dasm";

	/**
	 * Keeps assignments of users not listed by IsDeletedHandler.isDeletedCsUserId whose comm
	 * profile chain ends in a dyn_asmcommprofile row with is_local = true. A user with several
	 * matching profiles yields repeated rows, and the HashSet in userMapper collapses them.
	 */
	protected static final String getLocalUsersMapping = getUserMapping
			+ " WHERE cstassign.cspersonid NOT IN (" + IsDeletedHandler.isDeletedCsUserId + ")"
			+ " AND set.csuserid = cstassign.cspersonid"
			+ " AND cs.cscommprofilesetid = set.id"
			+ " AND asm.id = cs.id" + " AND dasm.id = asm.id"
			+ " AND dasm.is_local = true";

	/**
	 * The same filter narrowed to one cspersonid, which is bound as the only parameter.
	 */
	protected static final String getTenantMapping = getLocalUsersMapping
			+ " AND cstassign.cspersonid = ?";

	protected static final String getTenantNames = "SELECT id, name FROM cstenant";

	protected static final String getTenantName = getTenantNames
			+ " WHERE id = ?";

	protected static final String getMultiTenancyStatus = "SELECT isenabled FROM csmultitenancystatus";

	// Share identical tenant sets between users to save memory.
	private static final boolean optimizeGroups = true;

	public TenantDAO() {
		super(false);
	}

	protected ResultSetMapper userMapper = new ResultSetMapper() {

		@Override
		public synchronized Object mapResults(ResultSet rs) throws SQLException {

			// Groups the rows by person; for example, rows (7, 21), (7, 52) and (7, 21) give 7 ->
			// {21, 52}. The sets change only here, before optimizeTenantSets registers them,
			// because a set's hash must not change while it is a registry key.
			Map<Long, Set<Long>> map = new HashMap<Long, Set<Long>>();

			while (rs.next()) {
				long personId = rs.getLong("cspersonid");
				long tenantId = rs.getLong("cstenantid");

				Set<Long> value = map.get(personId);

				if (value == null) {
					value = new HashSet<Long>(1);
					map.put(personId, value);
				}
				if (!value.contains(tenantId)) {
					value.add(tenantId);
				}
			}
			return optimizeTenantSets(map);
		}
	};

	protected static final ResultSetMapper nameMapper = new ResultSetMapper() {

		@Override
		public Object mapResults(ResultSet rs) throws SQLException {

			Map<Long, String> map = new HashMap<Long, String>();

			while (rs.next()) {
				long tenantId = rs.getLong("id");
				String name = rs.getString("name");

				// If an id repeats, the last name read is kept.
				map.put(tenantId, name);
			}
			return map;
		}
	};

	protected static final ResultSetMapper statusMapper = new ResultSetMapper() {

		@Override
		public Object mapResults(ResultSet rs) throws SQLException {

			Boolean status = null;

			// Only the first row counts. No rows gives null, and an SQL NULL gives false, as
			// ResultSet.getBoolean does.
			while (rs.next()) {
				status = rs.getBoolean("isenabled");
				break;
			}
			return status;
		}
	};

	private synchronized Set<Long> getTenantGroup(Set<Long> group) {

		// Looks up by set contents, since HashSet equality compares elements. It returns null both
		// when no equal set is registered and when the registered set has been collected.
		WeakReference<Set<Long>> reference = tenantGroups.get(group);

		if (reference != null) {
			return reference.get();
		}
		return null;
	}

	/**
	 * For each user, an equal set already in tenantGroups is reused and the user's own set is
	 * dropped; otherwise the user's set becomes the registered one. For example, users 1 and 2
	 * both mapped to {21, 52} end up holding one instance. The value is a WeakReference to the key
	 * because WeakHashMap holds values strongly, so a plain value would keep its own key alive.
	 */
	protected synchronized Map<Long, Set<Long>> optimizeTenantSets(
			Map<Long, Set<Long>> tmpMap) {

		long start = System.currentTimeMillis();

		if (log.isFinestEnabled()) {
			log.finest("Starting optimization of tenant groups.");
		}

		Map<Long, Set<Long>> retMap = new HashMap<Long, Set<Long>>(2);

		for (Map.Entry<Long, Set<Long>> entry : tmpMap.entrySet()) {

			Set<Long> originalSet = entry.getValue();

			if (optimizeGroups) {
				Set<Long> referenceSet = getTenantGroup(originalSet);
				if (referenceSet == null) {
					tenantGroups.put(originalSet, new WeakReference<Set<Long>>(
							originalSet));
					retMap.put(entry.getKey(), originalSet);
				} else {
					retMap.put(entry.getKey(), referenceSet);
				}
			} else {
				retMap.put(entry.getKey(), originalSet);
			}
		}

		long elapsed = System.currentTimeMillis() - start;
		if (log.isFinestEnabled()) {
			log.finest("Completed optimization of tenant groups in " + elapsed
					+ " ms.");
		}

		return retMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getMainCollection() {
		return userToTenantMap;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void init() {
		if (log.isFineEnabled()) {
			log.fine("Initializing " + TenantDAO.class.getSimpleName());
		}

		Boolean multitenancyEnabledTMP = null;
		Map<Long, Set<Long>> userTenantMapTMP = new HashMap<Long, Set<Long>>(1);
		Map<Long, String> tenantNameMapTMP = new HashMap<Long, String>(1);
		Object params[] = new Object[] {};
		getLocalUserDAO();

		try {
			multitenancyEnabledTMP = (Boolean) dataSource.executeQuery(
					getMultiTenancyStatus, params, statusMapper);

			userTenantMapTMP = (Map<Long, Set<Long>>) dataSource.executeQuery(
					getLocalUsersMapping, params, userMapper);

			tenantNameMapTMP = (Map<Long, String>) dataSource.executeQuery(
					getTenantNames, params, nameMapper);

			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			GenericAlarmHandler.handleFailureEvent(this, e);
			return;
		}

		if (!okay())
			return;

		try {
			// All three fields change under one write lock, so a reader never sees names from one
			// load together with mappings from another.
			lock.acquireWriteLock();
			multitenancyEnabled = multitenancyEnabledTMP;
			userToTenantMap = userTenantMapTMP;
			tenantNameMap = tenantNameMapTMP;
		} finally {
			lock.releaseWriteLock();
		}
	}

	@Override
	public List<String> getDependentTables() {
		// updateDAO has branches for the first three tables. An event on dyn_asmcommprofile
		// matches none of them and changes no field.
		ArrayList<String> list = new ArrayList<String>();
		list.add("csmultitenancystatus");
		list.add("csusertenantassign");
		list.add("cstenant");
		list.add("dyn_asmcommprofile");
		return list;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void updateDAO(DAOTableEvent event) {
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String tableName = event.getTableName();
		Long id = event.getKey();
		boolean locked = false;

		if (log.isFineEnabled()) {
			log.fine(logTag(operation, tableName, id.longValue()));
		}

		try {

			if ("cstenant".equals(tableName)) {

				String newName = null;
				// A DELETE runs no query and leaves newName null, so the name is removed. For
				// other operations, a tenant whose row is gone also gives null and is removed.
				if (!DAOReplicationEvent.OperationType.DELETE.equals(operation)) {
					Object params[] = new Object[] { id };

					Map<Long, String> map = (Map<Long, String>) dataSource
							.executeQuery(getTenantName, params, nameMapper);

					newName = map.get(id);
				}

				lock.acquireWriteLock();
				locked = true;

				if (newName == null) {
					tenantNameMap.remove(id);
				} else {
					tenantNameMap.put(id, newName);
				}
			} else if ("csmultitenancystatus".equals(tableName)) {

				// Re-reads the whole status table and does not use the event key.
				Boolean multitenancyEnabledTMP = (Boolean) dataSource
						.executeQuery(getMultiTenancyStatus, new Object[] {},
								statusMapper);

				lock.acquireWriteLock();
				locked = true;
				multitenancyEnabled = multitenancyEnabledTMP;
			} else if ("csusertenantassign".equals(tableName)) {

				// The event key is taken as the cspersonid, matching the parameter of
				// getTenantMapping. A DELETE is re-read too, since it may remove only one of
				// several assignments of that user.
				Set<Long> newAssign = null;

				Object params[] = new Object[1];
				params[0] = id;

				Map<Long, Set<Long>> map = (Map<Long, Set<Long>>) dataSource
						.executeQuery(getTenantMapping, params, userMapper);

				// The resulting set may be shared with other users, because userMapper passes its
				// results through optimizeTenantSets.
				newAssign = map.get(id);

				lock.acquireWriteLock();
				locked = true;

				// Removed first, so a user with no assignment left, or one that no longer passes
				// the query filter, leaves no mapping.
				userToTenantMap.remove(id);

				if (newAssign != null) {

					if (log.isFinerEnabled()) {
						log.finer("Retrieved new tenant mapping: " + id
								+ " -> " + newAssign);
					}

					userToTenantMap.put(id, newAssign);
				}
			}

		} catch (DMException e) {

			// The lock is released here and the flag is cleared, so the finally block does not
			// release it twice and reinit runs without this method holding the lock. Only
			// DMException is caught; any other exception passes through finally and out of the
			// method.
			if (locked) {
				lock.releaseWriteLock();
				locked = false;
			}
			log.error(logTag(operation, tableName, id.longValue())
					+ "Error updating " + getClass().getSimpleName()
					+ " object; re-initializing", e);
			// After a successful reinit, the method goes on to log success.
			reinit();
			if (!okay()) {
				log.error(logTag(operation, tableName, id.longValue())
						+ "Reinit NOT successful!");
				return;
			}
		} finally {
			if (locked) {
				lock.releaseWriteLock();
			}
		}

		if (log.isFineEnabled())
			log.fine(logTag(operation, tableName, id.longValue())
					+ "Update successful");
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject) {
		// A removed LocalUser (new null) becomes a DELETE and an added one (old null) becomes an
		// INSERT, each keyed by the user id. A LocalUser changed in place triggers nothing.
		// updateDAO re-reads that user's assignments either way, so the operation shows up only in
		// logs.
		if (oldObject instanceof LocalUser || newObject instanceof LocalUser) {
			if (newObject == null) {
				long uId = ((LocalUser) oldObject).getId();
				updateDAO(new DAOTableEvent("csusertenantassign",
						DAOReplicationEvent.OperationType.DELETE, uId));
			} else if (oldObject == null) {
				long uId = ((LocalUser) newObject).getId();
				updateDAO(new DAOTableEvent("csusertenantassign",
						DAOReplicationEvent.OperationType.INSERT, uId));
			}
		} else {
			super.objectChanged(oldObject, newObject);
		}
	}

	@SMConsole(description = "Get multitenancy enabled status.")
	public boolean getMultitenancyEnabled() {
		lock.acquireReadLock();

		try {
			// Returns false both for a stored false and when no status row was read.
			return (multitenancyEnabled != null && multitenancyEnabled
					.booleanValue());
		} finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole(parameterNames = { "csUserId" }, description = "Get all tenant IDs for a CsUser ID.")
	public Collection<Long> getTenantMappings(Long csUserId) {
		lock.acquireReadLock();

		try {
			// Returns a read-only view of the stored set, which may be shared with other users. An
			// unknown user gets a new empty ArrayList.
			Set<Long> ret = userToTenantMap.get(csUserId);
			if (ret != null) {
				return Collections.unmodifiableSet(ret);
			}
		} finally {
			lock.releaseReadLock();
		}
		return new ArrayList<Long>();
	}

	public String getTenantName(long tenantId) {
		lock.acquireReadLock();
		try {
			// Returns null for an unknown tenant id.
			return tenantNameMap.get(tenantId);
		} finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole(description = "Get all provisioned user to tenant mappings.")
	public Map<Long, Set<Long>> getAllTenantMappings() {
		// The copy below is shallow: its Set values are the same instances held in
		// userToTenantMap, and they are not wrapped as read-only.
		lock.acquireReadLock();
		try {
			// A read-only snapshot copied under the lock; later updates do not show through it.
			return Collections.unmodifiableMap(new HashMap<Long, Set<Long>>(userToTenantMap));
		} finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole(description = "Get all provisioned tenants.")
	public Map<Long, String> getAllTenants() {
		lock.acquireReadLock();
		try {
			return Collections.unmodifiableMap(new HashMap<Long, String>(tenantNameMap));
		} finally {
			lock.releaseReadLock();
		}
	}

	public static void main(String args[]) {
		// Prints the two composed user mapping queries to standard output.
		System.out
				.println("getLocalUsersMapping=" + getLocalUsersMapping);
		System.out.println("getTenantMapping=" + getTenantMapping);

	}
}
