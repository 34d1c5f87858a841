/*
 * Caches storage cluster rows (id and name) in a map keyed by id and keeps the cache in step with
 * the database. `init` runs a full query into a fresh map and swaps it in under the write lock.
 * `updateDAO` re-reads one row per replication event, patches the map under the write lock, then
 * notifies listeners. Readers take the read lock and get either a single cluster or a copied,
 * read-only snapshot.
 */
package com.jaltatia.asm.datamgr.dao;

import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.SMConsole;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.jdbc.ResultSetMapper;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.asm.datamgr.objectapi.AsmStorageCluster;
import com.jaltatia.common.logging.client.Logger;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Storage Cluster DAO
 */

public class AsmStorageClusterDAO extends DataAccessObject {
	private final Logger                           log                    = AsmLogger
			                                                                      .getLogger(AsmStorageClusterDAO.class);
	/**
	 * Cache shared with every reader. `_init` replaces it whole and `updateDAO` edits it in place,
	 * both under the write lock.
	 */
	protected Map<Long,AsmStorageCluster> storageClusterMap = new HashMap<Long,AsmStorageCluster>();
	/**
	 * Holds only "asm_storage_cluster", so `updateDAO` ignores events for any other table.
	 */
	private final List<String>                     dependentTables        = new ArrayList<String>();

	protected static final String                        getStorageClustersQuery = "SELECT id, name FROM asm_storage_cluster";
	protected static final String                        getStorageClusterByIdQuery = "SELECT id, name FROM asm_storage_cluster WHERE id=?";

	public AsmStorageClusterDAO() {
		super(true);
		dependentTables.add("asm_storage_cluster");
	}

	private static final ResultSetMapper storageClusterMapper = new ResultSetMapper() {
		
		@Override
		public Object mapResults(final ResultSet rs) throws SQLException
		{
			// Builds a fresh map for each query. If two rows share an id, the later row overwrites
			// the earlier.
			Map<Long,AsmStorageCluster> map = new HashMap<Long,AsmStorageCluster>();
			while (rs.next()) {
				AsmStorageCluster sc = createStorageCluster(rs);
				map.put(sc.getId(), sc);
			}
			return map;
		}
	};

	protected static ResultSetMapper getMapper()
	{
		return storageClusterMapper;
	}

	private static final ResultSetMapper storageClusterByIdMapper = new ResultSetMapper() {
		@Override
		public Object mapResults(final ResultSet rs) throws SQLException
		{
			// Only the first row is mapped. With no row the result is null, which `updateDAO`
			// treats as "row gone".
			AsmStorageCluster sc = null;
			if (rs.next()) {
				sc = createStorageCluster(rs);
			}
			return sc;
		}
	};

	protected static ResultSetMapper getIdMapper()
	{
		return storageClusterByIdMapper;
	}

	private static AsmStorageCluster createStorageCluster(final ResultSet rs) throws SQLException
	{
		// `getLong` returns 0 when the column is SQL NULL, so a NULL id would be cached under key
		// 0.
		Long id = rs.getLong("id");
		String name = rs.getString("name");
		return new AsmStorageCluster(id, name);
	}

	@Override
	public void init()
	{
		if (log.isFineEnabled()) {
			log.fine("Initializing " + AsmStorageClusterDAO.class.getSimpleName());
		}
		_init();
	}

	@SuppressWarnings("unchecked")
	protected synchronized void _init()
	{

		Map<Long,AsmStorageCluster> storageClusterMapTMP;
		try {
			// The query fills a separate map, so readers never see a half-built cache.
			storageClusterMapTMP = (Map<Long,AsmStorageCluster>) dataSource.executeQuery(getStorageClustersQuery,
					new Object[] { },
					getMapper());
			setStatus(DataMgr.Status.OKAY);
		} catch (DMException e) {
			// On failure the previous map stays in place, status becomes FAIL and an alarm is
			// raised.
			setStatus(DataMgr.Status.FAIL);
			log.error("Error initializing " + getClass().getSimpleName(), e);
			handleFailureEvent(e);
			return;
		}
		// The built map is swapped in only when status is OKAY.
		if (okay()) {
			lock.acquireWriteLock();
			try {
				storageClusterMap = storageClusterMapTMP;
			} finally {
				lock.releaseWriteLock();
			}
		}
	}

	@Override
	public void updateDAO(final DAOTableEvent event)
	{
		DAOReplicationEvent.OperationType operation = event.getOperation();
		String fcn_name = "updateDAO";
		boolean isFiner = log.isFinerEnabled();
		boolean isFinest = log.isFinestEnabled();
		String tableName = event.getTableName();
		if (getDependentTables().contains(tableName) && operation!=null) {
			Long id = event.getKey();
			if (isFiner) {
				log.finer("updateDAO: enter, operation=" + operation + ", tableName=" + tableName +
						", id=" + id);
			}
			AsmStorageCluster oldCluster = null;
			AsmStorageCluster newCluster = null;
			boolean lockHeld = false;
			try {
				// A DELETE needs no read. Any other operation fetches the current row, which may
				// be null if it has since gone.
				if (operation!=DAOReplicationEvent.OperationType.DELETE) {
					// If this is not a DELETE, then need to read
					// the new row's data from the database.
					Object[] params = { id };
					try {
						newCluster = (AsmStorageCluster) dataSource.executeQuery(getStorageClusterByIdQuery, params, storageClusterByIdMapper);
					} catch (DMException e) {
						log.error("updateDAO: DMException reading asm_storage_cluster id=" +id + ", re-initializing DAO", e);
						// A failed read triggers a full reload and returns before the cache or
						// listeners are touched.
						reinit();
						if (!okay()) {
							log.error(getClass().getSimpleName() + " Update NOT successful!");
						}
						return;
					}
					if (newCluster!=null && isFinest) {
						log.finest("updateDAO: retrieved new cluster " + newCluster);
					}
				}

				// The write lock is taken only after the database read, so readers are not blocked
				// during the query.
				lock.acquireWriteLock();
				lockHeld = true;
				// Replace, or add, or delete the object
				oldCluster = storageClusterMap.get(id);
				if (oldCluster!=null) {
					if (newCluster!=null) {
						storageClusterMap.put(id, newCluster);
						if (isFinest) {
							log.finest("updateDAO: replaced oldCluster=" +
									oldCluster + " with newCLuster=" + newCluster);
						}

					} else {
						storageClusterMap.remove(id);
						if (isFinest) {
							log.finest("updateDAO: removed oldCluster=" + oldCluster);
						}
					}
				} else {
					if (newCluster!=null) {
						storageClusterMap.put(id, newCluster);
						if (isFinest) {
							log.finest("updateDAO: added newCluster=" + newCluster);
						}
					}
				}
			} finally {
				if (lockHeld) {
					lock.releaseWriteLock();
					lockHeld = false;
				}
			}
			// Runs after the lock is released. For an add, old is null; for a removal, new is
			// null.
			updateListeners(oldCluster, newCluster);
			if (isFiner)  {
				log.finer("updateDAOleave, update successful");
			}
		}
	}

	@Override
	public List<String> getDependentTables()
	{
		return dependentTables;
	}

	public AsmStorageCluster getStorageClusterById(final long id)
	{
		lock.acquireReadLock();
		try {
			// The primitive id is boxed to a Long for the lookup; an unknown id gives null.
			return storageClusterMap.get(id);
		} finally {
			lock.releaseReadLock();
		}
	}

	@SMConsole (
	        description = "Get all SM Storage Clusters."
	)
	public Map<Long,AsmStorageCluster> getStorageClusters()
	{
		lock.acquireReadLock();
		try {
			// Wraps a copy of the current map taken under the read lock, so later changes to the
			// cache do not show in this view.
			return Collections.unmodifiableMap(new HashMap<Long,AsmStorageCluster>(storageClusterMap));
		} finally {
			lock.releaseReadLock();
		}
	}

	@Override
	protected Object getMainCollection()
	{
		// Returns the live map, not a copy, so callers see later swaps and edits.
		return storageClusterMap;
	}

	protected void handleFailureEvent(final Exception e)
	{
		GenericAlarmHandler.handleFailureEvent(this, e);
	}
}
