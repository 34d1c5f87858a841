package com.jaltatia.asm.datamgr.dynamic;

import com.jaltatia.asm.core.AsmCommon;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.LocationDAO;
import com.jaltatia.asm.datamgr.objectapi.Location;
import com.jaltatia.asm.datamgr.objectapi.PerformanceMonitoringEvent;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PerformanceMonitoringDDM allows components to log
 * data and message events into a datastore, as well as purges the data after a 
 * period of time.
 * 
 */
public class PerformanceMonitoringDDM extends DynamicDataMgr {

	/**
	 * Get Logger for this class
	 */
	private static final Logger log = AsmLogger.getLogger(PerformanceMonitoringDDM.class);

	/**
	 * Main datastore for this particular DDM, keyed by second
	 */
	protected Map<Long, List<PerformanceMonitoringEvent>> data;
	
	/**
	 * This timer is used for purging old data
	 */
	protected Timer expirationTimer = new Timer(true);
	
	/**
	 * This is the actual purging task that runs every so often
	 */
	protected TimerTask purgeTask = null;

	/**
	 * Current time in seconds; can be overridden for mocking in unit tests
	 */
	protected long getCurrentTime()
	{
		return (System.currentTimeMillis() / 1000);
	}

	/**
	 * Returns the ASM instance DAO
	 */
	protected AsmInstanceDAO getInstanceDAO() 
	{
		return (AsmInstanceDAO) getDataMgr(AsmInstanceDAO.class);
	}
	
	@Override
	public void init()
	{
		try
		{
			lock.acquireWriteLock();

			data = new HashMap<Long, List<PerformanceMonitoringEvent>>();
		}
		finally
		{
			lock.releaseWriteLock();
		}
		
		/*
		 * Since we statically depend on the Location DAOs we should make sure we let
		 * our superclass know that dependency...
		 */
		getDataMgr(LocationDAO.class);

		if(!AsmCommon.jUnitEnvironment)
		{
			if (purgeTask != null) {
				purgeTask.cancel();
			}
			
			/*
			 * Create a periodic task to check for old data that needs to be purged.
			 */
			purgeTask = new TimerTask() 
			{
				public void run()
				{
					try 
					{
						purgeOldData();
					} 
					catch (Exception e) 
					{
						log.error("Exception in task for expiring performance monitoring data", e);
					}
				}
			};
			
			expirationTimer.scheduleAtFixedRate(purgeTask, 2000, 300000); // Run every 5 mins after a 2 second delay
				
			log.info("Created a periodic timer that fires every 300 seconds");
		}
		
		/*
		 * We finished with no exceptions so set the status to success
		 */
		setStatus(DataMgr.Status.OKAY);
	}

	@Override
	public void destroy()
	{
		super.destroy();
		if(!AsmCommon.jUnitEnvironment)
		{
			purgeTask.cancel();
			expirationTimer.cancel();
		}
	}
	
	public void logLocationEvent(Long locationId, String event, int count)
	{
		updateDataMap(new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.LOCATION, locationId, event), count);
	}

	public void logEntityEvent(Long entityId, String event, int count)
	{
		updateDataMap(new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.SIP_ENTITY, entityId, event), count);
	}

	public void logSMEvent(Long asmId, String event, int count)
	{
		updateDataMap(new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.SESSION_MANAGER, asmId, event), count);
	}
	
	/**
	 * Accepts a PerformanceMonitoringEvent instance, an integer count of how many to log, and adds it to 
	 * the current data store.  The data store is organized by keys for each second (based on the seconds since
	 * epoch from {@link System#currentTimeMillis()}).
	 * 
	 * @param key a PerformanceMonitoringEvent instance
	 * @param count how many to log
	 */
	protected void updateDataMap(PerformanceMonitoringEvent key, int count)
	{
		try
		{
			lock.acquireWriteLock();
		
			long time = getCurrentTime();
			
			if (!data.containsKey(time))
			{
				data.put(time, new ArrayList<PerformanceMonitoringEvent>());
			}
			
			List<PerformanceMonitoringEvent> eventList = data.get(time);
			
			int index = eventList.indexOf(key);
			if (index == -1)
			{
				key.setCount(count);
				eventList.add(key);
			}
			else
			{
				eventList.get(index).incrementCount(count);
			}

			if (log.isFinestEnabled()) {
				log.finest("Logged a performance monitoring event: " + eventList.get(eventList.indexOf(key)) + ", count=" + count);
			}
		}
		finally 
		{
			lock.releaseWriteLock();
		}
	}
	
	public int getCountForLocation(Long locationId, String event, long time) throws IllegalArgumentException
	{
		PerformanceMonitoringEvent key = new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.LOCATION, locationId, event);
		return getCount(key, time);
	}
	
	
	/**
	 * Returns the count of a given PerformanceMonitoringEvent key for each 
	 * second since the given time from the map of locationKeyEvent.
	 * 
	 * @param locationKeyEvent a PerformanceMonitoringEvent instance
	 * @param time the earliest time (in seconds) to begin summing counts
	 * @return the count of keys since the given time.
	 * @throws IllegalArgumentException if the given time was too far in the past
	 */
	public int getCount(PerformanceMonitoringEvent locationKeyEvent, long time) throws IllegalArgumentException
	{
		/*
		 * Verify that the time given was not too early, must be at most 600 seconds ago (keep time in datastore).
		 */
		long currentTime = getCurrentTime();
		if (currentTime - time > 600) 
		{
			throw new IllegalArgumentException("Time is too far in the past; limit is 600 seconds ago.");
		}

		try 
		{

			lock.acquireReadLock();

			int count = 0;

			for (long i = time; i <= currentTime; i++)
			{
				if (data.containsKey(i))
				{
					List<PerformanceMonitoringEvent> eventList = data.get(i);
					int index = eventList.indexOf(locationKeyEvent);
					if (index >= 0)
					{
						count += eventList.get(index).getCount();
					}
				}
			}

			return count;
		}
		finally 
		{
			lock.releaseReadLock();
		}
	}
	
	public List<PerformanceMonitoringEvent> getAllPerformanceMonitoringData(int numSeconds) throws IllegalArgumentException
	{
		List<PerformanceMonitoringEvent> retVal = new ArrayList<PerformanceMonitoringEvent>();
		
		/* Determine what the earliest time we will begin recording from, since time 0 means the beginning of epoch,
		 * we will be looking from N (numSeconds) ago.
		 */
		long time = getCurrentTime() - numSeconds;
		
		try 
		{
			lock.acquireReadLock();
			
			/*
			 * Kind of painful, we have to iterate over each second and each key to sum up the "count" column.
			 */
			for (Map.Entry<Long, List<PerformanceMonitoringEvent>> entry : data.entrySet())
			{
				if (entry.getKey() < time) {
					continue;
				}
				
				for (PerformanceMonitoringEvent event : entry.getValue()) 
				{
					int index = retVal.indexOf(event);
					if (index == -1) 
					{
						// Copy the event so summing counts does not modify the stored data
						retVal.add(new PerformanceMonitoringEvent(event));
					}
					else
					{
						retVal.get(index).setCount(retVal.get(index).getCount() + event.getCount());
					}
				}
			}
		}
		finally 
		{
			lock.releaseReadLock();
		}
		
		return retVal;
	}

	/**
	 * Removes data older than 600 seconds
	 */
	public void purgeOldData()
	{		
		/* 
		 * Remove data older than 10 minutes. 
		 */
		long expireTime = getCurrentTime() - 600;
		/* Rather than trying to [dangereously] modify the map in the middle of our iteration, just compile
		 * a list of times to remove and get rid of the entries outside of any loops.
		 */
		List<Long> keysToDelete  = new ArrayList<Long>();
		
		try 
		{
			lock.acquireWriteLock();
			
			for (Long time : data.keySet())
			{
				if (time < expireTime)
				{
					keysToDelete.add(time);
				}
			}
			for (Long time : keysToDelete)
			{
				data.remove(time);
			}
		}
		finally 
		{
			lock.releaseWriteLock();
		}
	}

	@Override
	public void objectChanged(Object oldObject, Object newObject)
	{
		if (oldObject instanceof Location || newObject instanceof Location) 
		{
			/*
			 * Check for deleted locations and remove the associated data from the map
			 */
			if (newObject == null)
			{
				Location deletedLocation = (Location) oldObject;
			
				try
				{
					lock.acquireWriteLock();

					/* Maybe not the most efficient way to do this, but removing the entrySet entries is not
					 * allowed and we certainly don't need it for infrequent events.
					 */
					for (Map.Entry<Long, List<PerformanceMonitoringEvent>> entry : data.entrySet()) {
						List<PerformanceMonitoringEvent> keys = new ArrayList<PerformanceMonitoringEvent>();
						
						for (PerformanceMonitoringEvent key : entry.getValue()) {
							if (PerformanceMonitoringEvent.KeyType.LOCATION.equals(key.getKeyType()) && deletedLocation.getId().equals(key.getKeyId())) {
								keys.add(key);
							}
						}
						
						for (PerformanceMonitoringEvent key : keys) {
							entry.getValue().remove(key);
						}
					}
				}
				finally 
				{
					lock.releaseWriteLock();
				}
				
				if (log.isFineEnabled()) {
					log.fine("Deleted data for deleted location: " + deletedLocation);
				}
			}
		}
		else
		{
			log.warn("Received unexpected change alert for " + oldObject + " changing to " + newObject + ". " +
			"This should never happen! Adding Exception for stack trace", new Exception());
		}
	}
}
