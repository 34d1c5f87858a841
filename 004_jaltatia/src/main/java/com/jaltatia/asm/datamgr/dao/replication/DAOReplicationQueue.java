package com.jaltatia.asm.datamgr.dao.replication;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Blocking event queue with a pause switch. Waiting, adding, pausing and resuming share this
 * object's monitor.
 */
public class DAOReplicationQueue {

	private final ConcurrentLinkedQueue<DAOReplicationEvent> eventQueue = new ConcurrentLinkedQueue<DAOReplicationEvent>();

	private boolean canProcessEvent = true;

	/**
	 * Wait for an event to become available on the queue and return it.
	 * @return event
	 * @throws InterruptedException 
	 */
	public synchronized DAOReplicationEvent getEvent() throws InterruptedException {

		// Wait for an event to appear
		while (this.eventQueue.isEmpty() || !this.canProcessEvent) {
			// The loop re-checks after each wake-up, because a notify may arrive while the queue
			// is still empty or paused.
			wait();
		}

		return this.eventQueue.poll();
	}

	/**
	 * Add an event to the queue and wake a waiting consumer.
	 * @param event
	 */
	public synchronized void addEvent(DAOReplicationEvent event) {
		this.eventQueue.add(event);
		// Wakes one waiting consumer.
		notify();
	}

	/**
	 * Pause the processing of any events coming into the system.
	 */
	public synchronized void pauseExecution() {
		this.canProcessEvent = false;
	}

	/**
	 * Resume the processing of events coming into the system.
	 */
	public synchronized void resumeExecution() {
		this.canProcessEvent = true;
		notify();
	}

	/**
	 * Flush all events currently waiting to be processed
	 */
	public synchronized void flush() {
		// Synchronized so that a consumer never sees the queue emptied between its check and
		// its poll.
		this.eventQueue.clear();
	}

	/**
	 * Check whether events may currently be taken from the queue
	 * @return
	 */
	public boolean canProcessEvent() {
		return this.canProcessEvent;
	}

	@Override
	public String toString() {
		return this.eventQueue.toString();
	}

}
