/*
 * Routes replication events to the DAOs whose data depends on the changed table. init records
 * every table that one DAO class depends on in tableDependentDAOs. executeEventUpdates looks the
 * event's table up in that map, queues the change on each dependent DAO and flushes the queues of
 * all the others. An event with no operation, table or key is a prompt to flush every DAO's queue.
 * processEventQueue runs each flush under the DAO's own class loader.
 */
package com.jaltatia.asm.datamgr.dao.replication;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.dao.IptBaseDAO;
import com.jaltatia.asm.datamgr.objectapi.WeakHashSet;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

public class DAOReplicationEventBucket {
	protected static Logger log = AsmLogger.getLogger(DAOReplicationEventBucket.class);

	/**
	 * Maps a table name to the DAO classes that listed it as a dependent table. Only init fills
	 * it, so a table that no DAO has registered has no entry.
	 */
	protected Map<String, Set<Class<? extends DataAccessObject>>> tableDependentDAOs = new HashMap<String, Set<Class<? extends DataAccessObject>>>();

	protected DMFactory getFactory() {
		return DMFactory.getInstance();
	}

	@SuppressWarnings("unchecked")
	public void init(Class<? extends DataAccessObject> daoClazz) {
		if (log.isFineEnabled())
			log.fine("init: Updating event bucket based on " + daoClazz.getSimpleName() + " tables...");
		DMFactory factory = getFactory();
		List<String> dependentTables = factory.getDataMgr(daoClazz).getDependentTables();
		if (log.isFinestEnabled())
			log.finest("init: Updating " + daoClazz.getSimpleName() + " to listen for changes on tables "
					+ dependentTables);
		if (dependentTables != null) {
			for (String tableName : dependentTables) {
				Set<Class<? extends DataAccessObject>> daoSet = tableDependentDAOs.get(tableName);
				if (daoSet == null) {
					daoSet = new WeakHashSet<Class<? extends DataAccessObject>>();
					tableDependentDAOs.put(tableName, daoSet);
				}
				daoSet.add(daoClazz);
			}
		}
		if (log.isFinerEnabled())
			log.finer("Recognized tables: " + tableDependentDAOs);
	}

	public void executeEventUpdates(DAOReplicationEvent event) {
		if (event == null) {
			log.warn("Got a null event.");
			return;
		}
		/* If event.opertion, event.table, and event.pk are all null, this is a prompt to flush all queues. */
		if (event.getOperation() == null && event.getPrimaryTable() == null && event.getPrimaryKey() == null) {
			if (log.isFineEnabled())
				log.fine("Processing null event prompt to flush all queues.");
			// Every DAO class the factory knows is flushed, not only the ones registered in
			// tableDependentDAOs. A null DAO from the factory is skipped.
			for (Class<? extends DataAccessObject> dao : getFactory().getAllDAOClasses()) {
				DataAccessObject curDAO = getFactory().getDataMgr(dao);
				if (curDAO != null) {
					processEventQueue(curDAO);
				}
			}
			return;
		}
		if (event.getPrimaryTable() == null) {
			log.warn("Received null table: " + event);
			return;
		}
		DAOTableEvent tableEvent = new DAOTableEvent(event);
		String tableName = tableEvent.getTableName();

		Set<Class<? extends DataAccessObject>> affectedDAOs = this.tableDependentDAOs.get(tableName);
		if (affectedDAOs == null) {
			// An event for a table with no entry is dropped. For replication_monitor only the log
			// line is suppressed.
			if (!"replication_monitor".equals(tableName) && log.isFinestEnabled())
				log.finest("Table '" + tableName + "' not known for the bucket");
		} else {
			if (log.isFineEnabled())
				log.fine("Translating table change for event " + event);
			if (log.isFinerEnabled()) {
				StringJoiner daos = new StringJoiner(", ");
				for (Class<?> clazz : affectedDAOs)
					daos.add(clazz.getSimpleName());
				log.finer("Notifying " + daos.toString());
			}

			// Because the loop walks all DAO classes, one event both queues work on the dependent
			// DAOs and flushes the queues of the rest.
			for (Class<? extends DataAccessObject> daoClass : getFactory().getAllDAOClasses()) {
				// The try sits inside the loop, so an exception from one DAO is logged and the
				// remaining DAO classes still get the event or a flush.
				try {
					if (affectedDAOs.contains(daoClass)) {
						DataAccessObject curDAO = getFactory().getDataMgr(daoClass);
						if (curDAO != null) {
							curDAO.queueUpdate(tableEvent);
						} else {
							log.warn("DAO Object '" + daoClass + "' associated with table '" + tableName + "' is null");
						}
					} else { // we have no updates for this DAO, so just flush the queue
						DataAccessObject curDAO = getFactory().getDataMgr(daoClass);
						if (curDAO != null) {
							processEventQueue(curDAO);
						}
					}
				} catch (Exception e) {
					log.error("Caught exception while sending " + tableEvent + " to " + daoClass, e);
				}
			}
		}
	}

	protected void processEventQueue(DataAccessObject curDAO) {
		// An IptBaseDAO with syncs in progress is not flushed on this call.
		if (curDAO instanceof IptBaseDAO && ((IptBaseDAO) curDAO).iptcmSyncsInProgress()) {
			return;
		}
		// The DAO runs its queue with its own class loader as the context loader. The finally
		// restores the caller's loader even if processing throws.
		ClassLoader origCl = Thread.currentThread().getContextClassLoader();
		try {
			ClassLoader curDAOCL = curDAO.getClass().getClassLoader();
			Thread.currentThread().setContextClassLoader(curDAOCL);
			curDAO.processEventQueue();
		} finally {
			Thread.currentThread().setContextClassLoader(origCl);
		}
	}

}
