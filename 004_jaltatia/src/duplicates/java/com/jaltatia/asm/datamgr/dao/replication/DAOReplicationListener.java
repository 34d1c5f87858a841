/*
 * Receives replication messages from the data distribution layer and feeds their events into one
 * queue, which a daemon servicer thread drains into the DAOs. A start message records the baseline
 * sequence number and marks an initial load as in progress. The end message, or any event batch
 * that arrives during the load, resets the data source connections and reinitializes all DAOs. A
 * normal batch is checked for a gap in sequence numbers: a gap reinitializes the DAOs and drops
 * the batch. Otherwise the events are queued and followed by a flush prompt, unless the batch is
 * large enough to be retained, in which case a later timer run adds the prompt.
 */
package com.jaltatia.asm.datamgr.dao.replication;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.AsmSettings;
import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.DataAccessObject;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerData;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerListener;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMemberAddr;
import com.jaltatia.asm.datamgr.datadistributionlayer.DataDistLayerMessage;
import com.jaltatia.asm.datamgr.datadistributionlayer.GroupCommIntf;
import com.jaltatia.common.logging.client.Logger;

import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class DAOReplicationListener implements DataDistLayerListener {

	private final Logger log = AsmLogger.getLogger(DAOReplicationListener.class);

	/**
	 * The field is volatile so that the double-checked creation in getInstance hands other threads
	 * a fully built listener.
	 */
	private static volatile DAOReplicationListener myInstance = null;
	
	private boolean initialLoadInProgress = false;
	
	protected DMFactory dmFactory = null;

	protected DAOReplicationQueue eventQueue;
	protected DAOReplicationQueueServicer servicerThread;
	/**
	 * Holds the sequence number of the last list seen. -1 means none yet, so the first ordered
	 * check cannot fail.
	 */
	protected int curSequenceNum = -1;
	protected Timer eventTimer;
	/**
	 * Time of the last event batch handled; timerRun measures the retention delay from it.
	 */
	protected long timeStamp = System.currentTimeMillis();
	/**
	 * True while a large batch has been queued without a trailing flush prompt.
	 */
	protected boolean unprocessedEvents;

	/**
	 * Clears the singleton only under unit tests, so the next getInstance builds a fresh listener.
	 * Elsewhere it does nothing.
	 */
	public static void setMyInstance() {
		if (AsmCommon.jUnitEnvironment)
			myInstance = null;
	}

	/**
	 * The first call creates the listener, which starts the servicer thread and, outside unit
	 * tests, the timer.
	 */
	public static DAOReplicationListener getInstance() {
		if (myInstance == null) {
			synchronized (DAOReplicationListener.class) {
				if (myInstance == null) {
					myInstance = new DAOReplicationListener();
				}
			}
		}
		return myInstance;
	}

	protected DAOReplicationListener() {
		log.info("Initializing DAOReplicationListener");
		this.eventQueue = new DAOReplicationQueue();
		this.servicerThread = new DAOReplicationQueueServicer(this.eventQueue);
		this.servicerThread.start();
		if (!AsmCommon.jUnitEnvironment) {
			// Daemon timer that first runs after 2 seconds and then every 30 seconds. Exceptions
			// are caught inside the task, so one failure does not end the Timer's thread.
			eventTimer = new Timer(true);
			eventTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						timerRun();
					} catch (Exception e) {
						log.error("Exception in task for flushing replication event queue", e);
					}
				}
			}, 2000, 30000);
			log.info("Created a periodic timer that fires every 30 seconds to possibly flush our queue");
		}
	}

	public synchronized void timerRun() {
		// Once more than 55 seconds have passed since the last batch, adds an empty event, which
		// the bucket treats as a flush-all prompt. Example: a batch retained at 0 s is flushed by
		// the run near 62 s, not by the one near 32 s.
		if (this.unprocessedEvents && System.currentTimeMillis() > this.timeStamp + 55000.00000000001) {
			this.eventQueue.addEvent(new DAOReplicationEvent());
			this.unprocessedEvents = false;
		}
	}

	@Override
	public synchronized void destroy() {
		log.info("Destroying DAOReplicationListener");
		// Stops the servicer and the timer and clears the singleton, so a later getInstance builds
		// and starts a new listener.
		this.servicerThread.destroy();
		if (!AsmCommon.jUnitEnvironment)
			this.eventTimer.cancel();
		myInstance = null;
	}

	private DMFactory getFactory() {
		if (this.dmFactory == null) {
			return DMFactory.getInstance();
		} else {
			return this.dmFactory;
		}
	}

	/**
	 * Delegates to the servicer, which pauses the queue while the bucket registers the DAO's
	 * tables.
	 */
	public synchronized void updateEventTables(Class<? extends DataAccessObject> daoClazz) {
		this.servicerThread.updateEventTables(daoClazz);
	}

	public static boolean initialLoadInProgress() {
		return DAOReplicationListener.getInstance().initialLoadInProgress;
	}

	@Override
	public void hostLeftTheGroup(DataDistLayerMemberAddr hostId, GroupCommIntf.DDLGroupType groupType) {
		;// ignore
	}

	@Override
	public void processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) {
		int messageType = message.getMessageType();
		if (messageType == 0) {
			log.info("Starting DRS Initial Load");
			// reinit is false, so this call only records the list's sequence number as the
			// baseline for later batches.
			updateSequenceNumber((DAOReplicationEventList) message.getPayload(), false);
			
			this.initialLoadInProgress = true;
		} else if (messageType == 1) {
			processEndOfInitialLoad((DAOReplicationEventList) message.getPayload());
		} else if (messageType == 2) {
			DAOReplicationEventList eventList = (DAOReplicationEventList) message.getPayload();
			if (log.isFinestEnabled())
				log.finest("Got a message: " + eventList);
			else if (log.isFinerEnabled())
				log.finer("Got a message for " + eventList.size() + " events.");
			
			// A batch that arrives during the initial load ends the load instead of being queued,
			// and its events never reach the queue.
			if (this.initialLoadInProgress) {
				processEndOfInitialLoad(eventList);
				return;
			}
			
			// A true result means a gap was found: the DAOs have already been reinitialized and
			// the list cleared.
			if (updateSequenceNumber(eventList, true)) {
				return; // Skip processing set of events that do not fall in proper order.
			}
			for (DAOReplicationEvent event : eventList) {
				this.eventQueue.addEvent(event);
			}
			if (log.isFinestEnabled())
				log.finest("Event queue is now " + this.eventQueue);
			// Example: with bulk updates ASAP off and a threshold of 100, a 150-event batch is
			// retained and left for timerRun. A 20-event batch is followed at once by a flush
			// prompt, which also covers any retained events queued before it.
			if (!AsmSettings.getBulkUpdateASAP() && eventList.size() >= AsmSettings.getRetainEventsThreshold()) {
				this.unprocessedEvents = true;
			} else {
				this.eventQueue.addEvent(new DAOReplicationEvent());
				this.unprocessedEvents = false;
			}
			this.timeStamp = System.currentTimeMillis();
		} else {
			log.warn("Unknown message type: " + messageType);
		}
	}

	/**
	 * Exactly one reinitDAOs happens here. updateSequenceNumber performs it itself on a gap and
	 * returns true. Every other outcome, including a null list or no baseline yet, falls through
	 * to the call below.
	 */
	private void processEndOfInitialLoad(DAOReplicationEventList eventList) {
		/* We have a fresh baseline. Reset the DataSource so things will start from scratch.*/
		log.info("Finished DRS Initial Load");
		DMFactory dmFactory = DMFactory.getInstance();
      	dmFactory.getDataSource().resetConnections();
      	dmFactory.getLocalDataSource().resetConnections();
      	if (!updateSequenceNumber(eventList, true)) {
      		reinitDAOs();
      	}
      	this.initialLoadInProgress = false;
	}

	/**
	 * Returns true only when a baseline exists, reinit is requested and the list's number is not
	 * the last one plus one. The finally records the list's number on every non-null call, even an
	 * out-of-order one. Example: with last 5, a list numbered 6 gives false. A list numbered 8
	 * reinitializes the DAOs, clears the list, returns true and makes 9 the next expected number.
	 */
	private synchronized boolean updateSequenceNumber(DAOReplicationEventList eventList, boolean reinit) {
		if (eventList == null) {
			log.warn("Recieved unexpected null DAOReplicationEventList in message payload.");
			return false;
		}
		try {
			if (this.curSequenceNum == -1 || !reinit) {
				return false;
			}
			if (eventList.sequenceNumber() != this.curSequenceNum + 1) {
				log.warn("Replication events did not come in order.  Sequence numbers did not match expected values.  Last seq="
						+ this.curSequenceNum + ", event seq=" + eventList.sequenceNumber());
				reinitDAOs();
				eventList.clear();
				this.unprocessedEvents = false;  // we are going to start over from a clear slate
				return true;
			}
			return false;
		} finally {
			this.curSequenceNum = eventList.sequenceNumber();
		}
	}

	/**
	 * Pauses the queue and discards pending events before touching the DAOs, so the servicer
	 * applies no queued change while DAOs are rebuilt. The outer finally resumes the queue even if
	 * reinitialization throws.
	 */
	private synchronized void reinitDAOs() {
		try {
			if (log.isFineEnabled())
				log.info("Reinitializing all " + DataAccessObject.class.getSimpleName() + "s");
			this.eventQueue.pauseExecution();
         	this.eventQueue.flush();
         	this.unprocessedEvents = false;
			DMFactory factory = getFactory();
			if (factory != null) {
				ClassLoader origCl = Thread.currentThread().getContextClassLoader();
				Set<Class<? extends DataAccessObject>> allDAOClasses = factory.getAllDAOClasses();
				// The first pass marks every DAO UNINITIALIZED before the second pass fetches any
				// of them again. Each step runs under the DAO class's own loader, and the finally
				// restores the original one.
				for (Class<? extends DataAccessObject> dao : allDAOClasses) {
					try {
						ClassLoader daoCL = dao.getClassLoader();
						Thread.currentThread().setContextClassLoader(daoCL);
						factory.getDataMgr(dao).setStatus(DataMgr.Status.UNINITIALIZED);
					} finally {
						Thread.currentThread().setContextClassLoader(origCl);
					}
				}
				for (Class<? extends DataAccessObject> dao : allDAOClasses) {
					try {
						ClassLoader daoCL = dao.getClassLoader();
						Thread.currentThread().setContextClassLoader(daoCL);
						factory.getDataMgr(dao); // Re-init
					} catch (Exception e) {
						// A failed reload marks the DAO as failed and continues with the rest.
						log.error("While reinitializing DAOs, attempts to reload " + dao.getSimpleName()
								+ " caused this exception: ", e);
						try {
							factory.getDataMgr(dao).setStatus(DataMgr.Status.FAIL);
						} catch (Exception e2) {
							log.error("Could not mark " + dao.getSimpleName() + " as failed: ", e2);
						}
					} finally {
						Thread.currentThread().setContextClassLoader(origCl);
					}
				}
			}
		} finally {
			log.info("Done reinitializing all " + DataAccessObject.class.getSimpleName() + "s");
			this.eventQueue.resumeExecution();
		}
	}

	@Override
	public DataDistLayerMessage.TargetAppId getListenerAppId() {
		return DataDistLayerMessage.TargetAppId.REPLICATION;
	}

	@Override
	public void thisMemberJoinedTheGroup(DataDistLayerMemberAddr thisMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
		;// ignore
	}

	@Override
	public void dataStored(DataDistLayerMemberAddr senderId, DataDistLayerData data) {
		;// ignore
	}

	@Override
	public void dataUpdated(DataDistLayerMemberAddr senderId, DataDistLayerData priorData,
			DataDistLayerData updatedData) {
		;// ignore
	}

	@Override
	public void dataRemoved(DataDistLayerMemberAddr senderId, DataDistLayerData removedData) {
		;// ignore
	}

	@Override
	public void bulkStoreReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
		;// ignore
	}

	@Override
	public void bulkRemoveReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
		;// ignore
	}

	@Override
	public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
		return null;
	}

	@Override
	public void otherMemberJoined(DataDistLayerMemberAddr otherMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
		;// ignore
	}

}
