/*
 * Routes replication events to data access objects by table name. init records, for each table,
 * the DAO classes that depend on it. executeEventUpdates queues a DAOTableEvent on each DAO that
 * depends on the event's table and asks every other DAO to process its pending queue. An event
 * whose operation, table and key are all null instead makes every DAO process its queue. The table
 * map is shared between callers and guarded by synchronizing on the map itself, and events for a
 * table are ignored until some DAO has been registered for it through init.
 */
package com.jaltatia.asm.datamgr.dao.replication;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.IptBaseDAO;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class DAOReplicationEventBucket {
	protected static Logger log = AsmLogger.getLogger(DAOReplicationEventBucket.class);

	/* maps table name to the set of DAO classes that depend on it */
	protected Map<String, Set<Class<? extends DataAccessObject>>> tableDependentDAOs;

	public DAOReplicationEventBucket() {
		tableDependentDAOs = new HashMap<String, Set<Class<? extends DataAccessObject>>>();
	}

	/**
	 * Every factory lookup in this class goes through here, so overriding it changes where DAO
	 * classes and instances come from.
	 */
	protected DMFactory getFactory() {
		return DMFactory.getInstance();
	}

	/**
	 * A null table list only logs, and registering the same class twice for a table keeps one
	 * entry because each table maps to a set.
	 */
	public void init(Class<? extends DataAccessObject> daoClazz, List<String> dependentTables) {
		if (log.isFineEnabled()) {
			log.fine("init: Updating event bucket based on " + daoClazz.getSimpleName()
					+ " to listen for changes on tables " + dependentTables);
		}
		if (dependentTables != null) {
			synchronized (tableDependentDAOs) {
				for (String tableName : dependentTables) {
					Set<Class<? extends DataAccessObject>> daoSet = tableDependentDAOs.get(tableName);
					if (daoSet == null) {
						daoSet = new WeakHashSet<>();
						tableDependentDAOs.put(tableName, daoSet);
					}
					daoSet.add(daoClazz);
				}
			}
		}
		if (log.isFinerEnabled()) {
			log.finer("Recognized tables: " + tableDependentDAOs);
		}
	}

	public void executeEventUpdates(DAOReplicationEvent event) {
		if (event == null) {
			log.warn("Got a null event.");
			return;
		}

		// All three fields null is the flush prompt, so it must be checked before the null-table
		// warning below would reject it.
		if (event.getOperation() == null && event.getPrimaryTable() == null && event.getPrimaryKey() == null) {
			if (log.isFineEnabled()) {
				log.fine("Processing null event prompt to flush all queues.");
			}
			/* Somebody is asking us to process all queues. */
			for (Class<? extends DataAccessObject> dao : getFactory().getAllDAOClasses()) {
				DataAccessObject curDAO = (DataAccessObject) getFactory().getDataMgr(dao);
				// DAO classes whose manager is null are skipped without a warning.
				if (curDAO == null) {
					continue;
				}
				processEventQueue(curDAO);
			}
			return;
		}

		if (event.getPrimaryTable() == null) {
			log.warn("Received null table: " + event);
			return;
		}

		DAOTableEvent tableEvent = new DAOTableEvent(event);
		String tableName = tableEvent.getTableName();

		Set<Class<? extends DataAccessObject>> affectedDAOs = null;
		synchronized (tableDependentDAOs) {
			if (tableDependentDAOs.containsKey(tableName)) {
				// A copy is taken under the lock so the loop below can run while init adds
				// entries, without holding the map lock.
				affectedDAOs = new HashSet<>(tableDependentDAOs.get(tableName));
			}
		}

		if (affectedDAOs == null) {
			// Unknown tables return without any work, and the replication_monitor table is only
			// kept out of the finest log line.
			if (!"replication_monitor".equals(tableName)) {
				if (log.isFinestEnabled()) {
					log.finest("Table '" + tableName + "' not known for the bucket");
				}
			}
			return;
		}

		if (log.isFineEnabled()) {
			log.fine("Translating table change for event " + event);
		}
		if (log.isFinerEnabled()) {
			StringJoiner daos = new StringJoiner(", ");
			for (Class<?> clazz : affectedDAOs) {
				daos.add(clazz.getSimpleName());
			}
			log.finer("Notifying " + daos.toString());
		}

		// queue the event on affected DAOs, process the queues of all others
		for (Class<? extends DataAccessObject> daoClass : getFactory().getAllDAOClasses()) {
			// Each class has its own try so that one failing DAO does not stop the rest from being
			// queued or flushed.
			try {
				// For DAO classes A, B and C, with only A depending on table t, an event on t is
				// queued on A while B and C process their queues.
				if (affectedDAOs.contains(daoClass)) {
					DataAccessObject curDAO = (DataAccessObject) getFactory().getDataMgr(daoClass);
					if (curDAO == null) {
						log.warn("DAO Object '" + daoClass + "' associated with table '" + tableName + "' is null");
						continue;
					}

					curDAO.queueUpdate(tableEvent);
				} else {
					DataAccessObject curDAO = (DataAccessObject) getFactory().getDataMgr(daoClass);
					if (curDAO == null) {
						continue;
					}
					processEventQueue(curDAO);
				}
			} catch (Exception e) {
				log.error("Caught exception while sending " + tableEvent + " to " + daoClass, e);
			}
		}
	}

	protected void processEventQueue(DataAccessObject curDAO) {
		if (curDAO instanceof IptBaseDAO) {
			/* Hold off while IPTCM syncs are in progress. */
			IptBaseDAO iptBase = (IptBaseDAO) curDAO;
			// The queue is left untouched while syncs run and is drained by a later call.
			if (iptBase.iptcmSyncsInProgress()) {
				return;
			}
		}
		/*
		 * the DAO may not have been loaded by the same classloader as this
		 * class, so temporarily switch to that loader so we don't end up with
		 * class cast exceptions
		 */
		ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		try {
			ClassLoader curDAOCL = curDAO.getClass().getClassLoader();
			Thread.currentThread().setContextClassLoader(curDAOCL);
			curDAO.processEventQueue();
		} finally {
			// Restoring in finally keeps the thread's loader correct even when processEventQueue
			// throws.
			Thread.currentThread().setContextClassLoader(origCl);
		}
	}

}
