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

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * DAOReplicationListener is a singleton.
 * 
 */
public class DAOReplicationListener implements DataDistLayerListener {

	private final Logger log = AsmLogger.getLogger(DAOReplicationListener.class);

	/**
	 * Volatile is required for the double-checked locking in getInstance to publish a fully
	 * constructed instance.
	 */
	private static volatile DAOReplicationListener myInstance = null;

	private boolean initialLoadInProgress = false;

	protected DMFactory dmFactory = null;

	protected DAOReplicationQueue eventQueue;
	protected DAOReplicationQueueServicer servicerThread;
	protected int curSequenceNum = -1;

	protected Timer eventTimer;
	protected long timeStamp = System.currentTimeMillis();
	protected boolean unprocessedEvents;

	protected List<DAOReplicationApplicationListener> appListeners;

	/**
	 * Does nothing outside the JUnit environment.
	 */
	public static void setMyInstance() {
		if (AsmCommon.jUnitEnvironment) {
			myInstance = null;
		}
	}

	public static DAOReplicationListener getInstance() {
		/*
		 * use combination of lazy initialization with double-checked synch
		 */
		if (myInstance == null) {
			synchronized (DAOReplicationListener.class) {
				if (myInstance == null) {
					myInstance = new DAOReplicationListener();
				}
			}
		}
		return myInstance;
	}

	/**
	 * The servicer thread starts here. The timer first fires after 2 s, then every 30 s, and is
	 * not created under JUnit.
	 */
	protected DAOReplicationListener() {
		log.info("Initializing DAOReplicationListener");
		eventQueue = new DAOReplicationQueue();
		servicerThread = new DAOReplicationQueueServicer(eventQueue);
		servicerThread.start();
		appListeners = new ArrayList<DAOReplicationApplicationListener>();
		if (!AsmCommon.jUnitEnvironment) {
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
		// With a 30 s period, retained events are flushed 55 to 85 s after the last message. For
		// example, a message at 10 s is flushed by the tick at 92 s.
		if (unprocessedEvents && System.currentTimeMillis() > (timeStamp + (55 * 1000.00))) {
			eventQueue.addEvent(new DAOReplicationEvent()); // queue a
															// flush-the-queue
															// event
			unprocessedEvents = false;
		}
	}

	@Override
	public synchronized void destroy() {
		log.info("Destroying DAOReplicationListener");
		servicerThread.destroy();
		appListeners.clear();
		if (!AsmCommon.jUnitEnvironment) {
			eventTimer.cancel();
		}
		myInstance = null;
	}

	private DMFactory getFactory() {
		if (dmFactory == null) {
			return DMFactory.getInstance();
		} else {
			return dmFactory;
		}
	}

	public void updateEventTables(Class<? extends DataAccessObject> daoClazz, List<String> dependentTables) {
		servicerThread.updateEventTables(daoClazz, dependentTables);
	}

	public static boolean initialLoadInProgress() {
		return getInstance().initialLoadInProgress;
	}

	public void registerListener(DAOReplicationApplicationListener listener) {
		// Duplicates by equals are ignored. Listeners are called in registration order.
		if (!appListeners.contains(listener)) {
			appListeners.add(listener);
		}
	}

	@Override
	public void processMessage(DataDistLayerMessage message, DataDistLayerMemberAddr senderId) {
		// Type 0 starts the initial load, 1 ends it, and 2 carries replication events. Other types
		// are only logged.
		int messageType = message.getMessageType();

		if (messageType == 0) {
			// Replication initialization is starting. The DAOs are about to be
			// really inaccurate.
			log.info("Starting DRS Initial Load");
			DAOReplicationEventList eventList = (DAOReplicationEventList) message.getPayload();
			// With reinit false, this only records the sequence number and never reinitializes.
			updateSequenceNumber(eventList, false);
			initialLoadInProgress = true;
			// relay the message
			for (DAOReplicationApplicationListener listener : appListeners) {
				listener.startingInitialLoad(eventList);
			}
		} else if (messageType == 1) {
			// Replication initialization is finished.
			processEndOfInitialLoad((DAOReplicationEventList) message.getPayload());
		} else if (messageType == 2) {
			DAOReplicationEventList eventList = (DAOReplicationEventList) message.getPayload();
			if (log.isFinestEnabled()) {
				log.finest("Got a message: " + eventList);
			} else if (log.isFinerEnabled()) {
				log.finer("Got a message for " + eventList.size() + " events.");
			}

			// relay the event so that whenever a replication message comes in,
			// it gets relayed to the application.
			for (DAOReplicationApplicationListener listener : appListeners) {
				listener.replicationEvent(eventList);
			}

			// A batch arriving during the initial load ends the load. Its events are not queued
			// individually, because the DAOs are reinitialized instead.
			if (initialLoadInProgress) {
				processEndOfInitialLoad(eventList);
				return;
			}

			// True means a sequence gap: the DAOs were reinitialized and the list cleared, so
			// nothing is queued.
			if (updateSequenceNumber(eventList, true)) {
				return;
			}

			for (DAOReplicationEvent event : eventList) {
				eventQueue.addEvent(event);
			}

			if (log.isFinestEnabled()) {
				log.finest("Event queue is now " + eventQueue);
			}

			// Wake up the queue servicer if there aren't enough events to keep
			// retaining.
			// If there are enough events then don't wake up the queue servicer
			// yet.
			// The timer attached to this object will wake up the servicer if no
			// events
			// arrive for a while.
			synchronized (this) {
				this.timeStamp = System.currentTimeMillis();
				if (AsmSettings.getBulkUpdateASAP() || eventList.size() < AsmSettings.getRetainEventsThreshold()) {
					eventQueue.addEvent(new DAOReplicationEvent());
					unprocessedEvents = false;
				} else {
					unprocessedEvents = true;
				}
			}
		} else {
			log.warn("Unknown message type: " + messageType);
		}
	}

	private void processEndOfInitialLoad(DAOReplicationEventList eventList) {
		log.info("Finished DRS Initial Load");

		// we have to reset connections to the local and the main databases so
		// the DAO reinit does not get stale connections
		DMFactory dmFactory = DMFactory.getInstance();
		dmFactory.getDataSource().resetConnections();
		dmFactory.getLocalDataSource().resetConnections();

		// Let the app know we're about to reinitialize the DAO layer.
		for (DAOReplicationApplicationListener listener : appListeners) {
			listener.beforeDAOReinit(eventList);
		}

		// On a gap, updateSequenceNumber has already reinitialized, so the DAOs are not
		// reinitialized twice.
		if (!updateSequenceNumber(eventList, true)) {
			reinitDAOs();
		}
		// Let the app know we just finished initial load, which includes real
		// DAO reinit.
		for (DAOReplicationApplicationListener listener : appListeners) {
			listener.finishedInitialLoad(eventList);
		}

		initialLoadInProgress = false;
	}

	/**
	 * Returns true only when a gap forced a reinit. For any non-null list, the finally block
	 * records its number. For example, with last=41: seq 42 passes and last becomes 42; seq 45
	 * reinitializes and last becomes 45, so 46 is expected next.
	 */
	private synchronized boolean updateSequenceNumber(DAOReplicationEventList eventList, boolean reinit) {
		if (eventList == null) {
			log.warn("Recieved unexpected null DAOReplicationEventList in message payload.");
			return false;
		}

		try {
			// -1 means no list has been seen yet, so the first number is accepted whatever it is.
			if (curSequenceNum == -1) {
				return false;
			}

			if (!reinit) {
				return false;
			}

			if (eventList.sequenceNumber() == curSequenceNum + 1) {
				return false;
			}

			log.warn("Replication events did not come in order.  Sequence numbers did not match expected values.  Last seq="
					+ curSequenceNum + ", event seq=" + eventList.sequenceNumber());
			reinitDAOs();
			eventList.clear();
			unprocessedEvents = false;
			return true;
		} finally {
			curSequenceNum = eventList.sequenceNumber();
		}
	}

	private synchronized void reinitDAOs() {
		try {
			if (log.isFineEnabled()) {
				log.info("Reinitializing all " + DataAccessObject.class.getSimpleName() + "s");
			}
			// The servicer is paused and queued events are dropped, because every DAO is reloaded
			// below.
			eventQueue.pauseExecution();
			eventQueue.flush();
			unprocessedEvents = false;
			DMFactory factory = getFactory();
			if (factory != null) {
				ClassLoader origCl = Thread.currentThread().getContextClassLoader();
				Set<Class<? extends DataAccessObject>> allDAOClasses = factory.getAllDAOClasses();
				// Set all to uninitialized before we try to reinit any of them
				for (Class<? extends DataAccessObject> dao : allDAOClasses) {
					try {
						/*
						 * The DAOs may not have been loaded by the same
						 * classloader as this class, so temporarily switch to
						 * that loader so we don't end up with class cast
						 * exceptions
						 */
						ClassLoader daoCL = dao.getClassLoader();
						Thread.currentThread().setContextClassLoader(daoCL);
						factory.getDataMgr(dao).setStatus(DataMgr.Status.UNINITIALIZED);
					} finally {
						Thread.currentThread().setContextClassLoader(origCl);
					}
				}
				for (Class<? extends DataAccessObject> dao : allDAOClasses) {
					try {
						/*
						 * The DAOs may not have been loaded by the same
						 * classloader as this class, so temporarily switch to
						 * that loader so we don't end up with class cast
						 * exceptions
						 */
						ClassLoader daoCL = dao.getClassLoader();
						Thread.currentThread().setContextClassLoader(daoCL);
						// Only the call matters here; its result is discarded. A failure marks
						// that DAO FAIL and moves on to the next one.
						factory.getDataMgr(dao);
					} catch (Exception e) {
						// set the dao status to fail and log exception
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
			// Resumed in finally, so the servicer is never left paused when a reinit throws.
			eventQueue.resumeExecution();
		}
	}

	@Override
	public void thisMemberJoinedTheGroup(DataDistLayerMemberAddr thisMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
	}

	@Override
	public void otherMemberJoined(DataDistLayerMemberAddr otherMemberId, GroupCommIntf.DDLGroupType ddlGroupType) {
	}

	@Override
	public DataDistLayerMessage.TargetAppId getListenerAppId() {
		return DataDistLayerMessage.TargetAppId.REPLICATION;
	}

	@Override
	public void dataStored(DataDistLayerMemberAddr senderId, DataDistLayerData data) {
	}

	@Override
	public void dataUpdated(DataDistLayerMemberAddr senderId, DataDistLayerData priorData,
			DataDistLayerData updatedData) {
	}

	@Override
	public void dataRemoved(DataDistLayerMemberAddr senderId, DataDistLayerData removedData) {
	}

	@Override
	public void hostLeftTheGroup(DataDistLayerMemberAddr hostId, GroupCommIntf.DDLGroupType groupType) {
	}

	@Override
	public void bulkStoreReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
	}

	@Override
	public void bulkRemoveReceived(DataDistLayerMemberAddr senderId, List<DataDistLayerData> dataList) {
	}

	@Override
	public Object handleMessage(DataDistLayerMessage message, DataDistLayerMemberAddr srcMember) {
		return null;
	}

}
