/*
 * A daemon thread that takes events from the shared replication queue one at a time and hands them
 * to its event bucket, counting events per primary table. getEvent blocks while the queue is empty
 * or paused. destroy clears the run flag and interrupts that wait so the loop ends.
 * updateEventTables pauses the queue around bucket registration.
 */
package com.jaltatia.asm.datamgr.dao.replication;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.common.logging.client.Logger;

import java.util.HashMap;

public class DAOReplicationQueueServicer extends Thread {

	private static final Logger log = AsmLogger.getLogger(DAOReplicationQueueServicer.class);

	/**
	 * Loop flag. Once destroy clears it, the thread finishes its current event and exits.
	 */
	private boolean canRun;

	private DAOReplicationQueue eventQueue;
	private DAOReplicationEventBucket bucket;

	private HashMap<String, Integer> eventCount;
	/**
	 * Total events serviced, including stats events, which eventCount does not record.
	 */
	public int count = 0;

	public DAOReplicationQueueServicer(DAOReplicationQueue queue) {
		super.setDaemon(true);
		super.setName("DAOReplicationQueueServicer");
		this.eventQueue = queue;
		this.canRun = true;
		this.bucket = new DAOReplicationEventBucket();
		this.eventCount = new HashMap<String, Integer>();
	}

	/**
	 * Leaves the queue and bucket null, so setEventQueue and setBucket must be called before the
	 * thread starts.
	 */
	public DAOReplicationQueueServicer() {
		this.canRun = true;
		this.eventCount = new HashMap<String, Integer>();
	}

	@Override
	public void destroy() {
		this.canRun = false;
		this.interrupt();
	}

	@Override
	public void run() {
		while (this.canRun) {
			try {
				if (log.isFinestEnabled())
					log.finest("Event queue is " + this.eventQueue);
				DAOReplicationEvent event = this.eventQueue.getEvent();
				if (log.isFinestEnabled())
					log.finest("Servicing event: " + event);
				// An InterruptedException from the wait only returns control to the loop check.
				// Any other exception is logged and the next event is taken.
				serviceEvent(event);
			} catch (InterruptedException e) {
				// catch and continue
			} catch (Exception genEx) {
				// catch and continue
				log.error(genEx.toString(), genEx);
			}
		}

		if (log.isInfoEnabled())
			log.info("DAOReplicationQueueServicer stopped.");
	}

	private synchronized void serviceEvent(DAOReplicationEvent event) {
		String primaryTable = event.getPrimaryTable();
		this.count++;

		if (log.isFinestEnabled())
			log.finest("serviceEvent(): count = " + this.count);
		// An event on the "stats" table only dumps the per-table counters.
		if ("stats".equals(primaryTable)) {
			 dumpCounts();
			 return;
		}
		// Flush prompts have a null table and are counted under a null key, which HashMap allows.
		// Example: three events on one table give it a count of 3.
		if (!this.eventCount.containsKey(primaryTable)) {
			this.eventCount.put(primaryTable, 1);
		} else {
			int count = this.eventCount.get(primaryTable) + 1;
			this.eventCount.put(primaryTable, count);
		}
		this.bucket.executeEventUpdates(event);
	}

	public DAOReplicationQueue getEventQueue() {
		return this.eventQueue;
	}

	public void setEventQueue(DAOReplicationQueue eventQueue) {
		this.eventQueue = eventQueue;
	}

	public DAOReplicationEventBucket getBucket() {
		return this.bucket;
	}

	public void setBucket(DAOReplicationEventBucket bucket) {
		this.bucket = bucket;
	}

	/**
	 * Prints only at finest level; at other levels the counts are kept but not shown.
	 */
	public void dumpCounts() {
		if (log.isFinestEnabled()) {
			log.finest("Replication event statistics:");
			for (String primaryTable: this.eventCount.keySet()) {
				int count = this.eventCount.get(primaryTable);
				log.finest("received " + count + " " + primaryTable + " events");
			}
		}
	}

	/**
	 * Update the bucket based on the DAO, pausing event processing while doing so.
	 * @param daoClazz
	 */
	public void updateEventTables(Class<? extends DataAccessObject> daoClazz) {
		this.eventQueue.pauseExecution(); // Setup the queuing mechanism to not process anything
		this.bucket.init(daoClazz);
		this.eventQueue.resumeExecution(); // Allow the queue to process events again and wake up the updating thread
	}
}
