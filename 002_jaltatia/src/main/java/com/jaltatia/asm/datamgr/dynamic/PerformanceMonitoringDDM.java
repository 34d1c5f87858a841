package com.jaltatia.asm.datamgr.dynamic;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.DataMgr;
import com.jaltatia.asm.datamgr.dao.AsmInstanceDAO;
import com.jaltatia.asm.datamgr.dao.LocationDAO;
import com.jaltatia.asm.datamgr.objectapi.Location;
import com.jaltatia.asm.datamgr.objectapi.LocationRegionCommunity;
import com.jaltatia.asm.datamgr.objectapi.PerformanceMonitoringEvent;
import com.jaltatia.common.logging.client.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A Dynamic Data Manager that tracks performance monitoring data, bucketed per second.
 */

public class PerformanceMonitoringDDM extends DynamicDataMgr
{
	private static final Logger log = AsmLogger.getLogger(PerformanceMonitoringDDM.class);
	
	/** The time-to-live, in seconds, for performance monitoring events in the cache. */
	protected static final long TIME_TO_LIVE = 600;
	
	/** The cache of performance-monitoring data */
	protected Map<Long, List<PerformanceMonitoringEvent>> data;
	
	/** Used to periodically purge expired data */
	protected Timer expirationTimer = new Timer(true);
	protected TimerTask purgeTask = null;
	
	// The constructor is INTENTIONALLY a no-op
	
	protected long getCurrentTime()
	{
		// Whole seconds since the epoch, floored by integer division. For example,
		// 1,234,567,890,999 ms becomes bucket 1,234,567,890. Every key in data is one of these
		// values.
		return System.currentTimeMillis() / 1000L;
	}
	
	protected AsmInstanceDAO getInstanceDAO()
	{
		return getDataMgr(AsmInstanceDAO.class);
	}

	@Override
	public void init()
	{
		try
		{
			lock.acquireWriteLock();
			// Swapping the map under the write lock means no reader ever sees a half-built cache.
			// Calling init again drops every cached bucket.
			data = new HashMap<Long, List<PerformanceMonitoringEvent>>();

		}
		finally
		{
			lock.releaseWriteLock();
		}

		// Listen for location changes
		getDataMgr(LocationDAO.class);

		// Queue our data-expiration task
		if(purgeTask != null)
		{
			// Cancel the earlier task so that a second init leaves only one purge task on the
			// timer.
			purgeTask.cancel();
		}
		purgeTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// An exception that escapes a TimerTask kills the timer thread and cancels the
				// timer. Catching here keeps purging alive after a failure.
				try
				{
					PerformanceMonitoringDDM.this.purgeOldData();
				}
				catch(Exception e)
				{
					log.error("Exception in task for expiring performance monitoring data", e);
				}
			}
		};
		// Purge every 5 minutes, starting after 2 seconds
		expirationTimer.scheduleAtFixedRate(purgeTask, 2000, 300000);
		// The 300 here must match the 300000 ms period passed to scheduleAtFixedRate.
		log.info("Created a periodic timer that fires every " + (300) + " seconds");
		
		setStatus(DataMgr.Status.OKAY);
	}
	
	@Override
	public void destroy()
	{
		super.destroy();
		// purgeTask is only set by init, so this expects init to have run first.
		purgeTask.cancel();
		expirationTimer.cancel();
	}
	
	/**
	 * Logs an event for a given location. If the location has not been logged previously, an entry is created with the given count
	 * 
	 * @param locationId The ID of the location
	 * @param event The name of the event
	 * @param count The amount to increment that event by
	 */
	public void logLocationEvent(Long locationId, String event, int count)
	{
		// Each call builds a new event object. updateDataMap may store that object itself as the
		// bucket entry.
		updateDataMap(
			new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.LOCATION, locationId, event),
			count);
	}
	
	/**
	 * Logs an event for a given SIP entity. If the entity has not been logged previously, an entry is created with the given count
	 * 
	 * @param entityId The ID of the entity
	 * @param event The name of the event
	 * @param count The amount to increment that event by
	 */
	public void logEntityEvent(Long entityId, String event, int count)
	{
		updateDataMap(
			new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.SIP_ENTITY, entityId, event),
			count);
	}
	
	/**
	 * Logs an event for a given session manager. If the SM has not been logged previously, an entry is created with the given count
	 * 
	 * @param asmId The ID of the ASM
	 * @param event The name of the event
	 * @param count The amount to increment that event by
	 */
	public void logSMEvent(Long asmId, String event, int count)
	{
		updateDataMap(
			new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.SESSION_MANAGER, asmId, event),
			count);
	}

	/**
	 * Logs an event for a given push application. If the push application has not been logged previously, an entry is created with the given count
	 * 
	 * @param applicationId The ID of the push application
	 * @param event The name of the event
	 * @param count The amount to increment that event by
	 */
	public void logPushApplicationEvent(Long applicationId, String event, int count)
	{
		updateDataMap(
			new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.PUSH_APPLICATION, applicationId, event),
			count);
	}
	
	/**
	 * Logs an event for a given push provider. If the push provider has not been logged previously, an entry is created with the given count
	 * 
	 * @param providerId The ID of the push provider
	 * @param event The name of the event
	 * @param count The amount to increment that event by
	 */
	public void logPushProviderEvent(Long providerId, String event, int count)
	{
		updateDataMap(
			new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.PUSH_PROVIDER, providerId, event),
			count);
	}
	
	/**
	 * Core code to put data into the cache
	 * 
	 * @param key The event to log
	 * @param count The amount to increment that event by
	 */
	protected void updateDataMap(PerformanceMonitoringEvent key, int count)
	{
		try
		{
			lock.acquireWriteLock();

			// Assign the data: round the time to the floor of the integer (so the data is accurate for that entire second)
			long time = getCurrentTime();
			// There is one list per second. Events inside it are matched with indexOf, so two logs
			// of an equal event in the same second share one entry.
			if(!data.containsKey(time))
			{
				data.put(time, new ArrayList<PerformanceMonitoringEvent>());
			}
			List<PerformanceMonitoringEvent> eventList = data.get(time);
			int index = eventList.indexOf(key);
			if(index == -1)
			{
				// The first log of a key in a second stores the caller's object and sets its
				// count. Later logs in that second add to that object.
				key.setCount(count);
				eventList.add(key);
			}
			else
			{
				eventList.get(index).incrementCount(count);
			}
			if(log.isFinestEnabled())
			{
				log.finest("Logged a performance monitoring event: " + eventList.get(eventList.indexOf(key)) + ", count=" + count);
			}
		}
		finally
		{
			lock.releaseWriteLock();
		}
	}
	
	/**
	 * Returns the count of an event for a location from the given time up to now.
	 * 
	 * @param locationId The ID of the location
	 * @param event The name of the event
	 * @param time The start time, in seconds
	 * @return the summed count
	 * @throws IllegalArgumentException if the time requested is more than TIME_TO_LIVE in the past (i.e., it's not been cached)
	 */
	public int getCountForLocation(Long locationId, String event, long time) throws IllegalArgumentException
	{
		PerformanceMonitoringEvent key = new PerformanceMonitoringEvent(PerformanceMonitoringEvent.KeyType.LOCATION, locationId, event);
		return getCount(key, time);
	}
	
	/**
	 * A generic method to get data from the cache
	 * 
	 * @param key The event to look up
	 * @param time The start time, in seconds
	 * @return the summed count from the given time up to now
	 * @throws IllegalArgumentException if the time requested is more than TIME_TO_LIVE in the past.
	 */
	public int getCount(PerformanceMonitoringEvent key, long time) throws IllegalArgumentException
	{
		// Sanity check the request
		long currentTime = getCurrentTime();
		// Example with now = 1000: time 399 gives 601 > 600 and is rejected, while time 400 is
		// accepted. A time after now passes this check, the loop below does not run, and the
		// result is 0.
		if(currentTime - time > TIME_TO_LIVE)
		{
			throw new IllegalArgumentException("Time is too far in the past; limit is " + (TIME_TO_LIVE) + " seconds ago.");
		}
		
		try
		{
			lock.acquireReadLock();
			
			// Hit every second from the time the user asked to the current time
			int count = 0;
			// Both ends are inclusive, so time = now - 10 reads 11 buckets. Seconds with no data
			// are skipped.
			for(long i = time; i <= currentTime; i++)
			{
				if(data.containsKey(i))
				{
					List<PerformanceMonitoringEvent> eventList = data.get(i);
					int index = eventList.indexOf(key);
					if(index >= 0)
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
	
	/**
	 * Returns a list of PerformanceMonitoringEvents that contains count data for each key/event combination in the system.
	 * 
	 * @param numSeconds The amount of data (in seconds) to roll up together.
	 * @return the aggregated events
	 * @throws IllegalArgumentException
	 */
	public List<PerformanceMonitoringEvent> getAllPerformanceMonitoringData(int numSeconds) throws IllegalArgumentException
	{
		List<PerformanceMonitoringEvent> retVal = new ArrayList<PerformanceMonitoringEvent>();
		
		// Buckets with key >= now - numSeconds are included, so numSeconds = 60 covers 61 seconds.
		// There is no TTL check, so a large value returns whatever is still cached.
		long time = getCurrentTime() - numSeconds;
		
		try
		{
			lock.acquireReadLock();

			for(Map.Entry<Long, List<PerformanceMonitoringEvent>> entry : data.entrySet())
			{
				if(entry.getKey() < time)
				{
					continue;
				}
				
				for(PerformanceMonitoringEvent event : entry.getValue())
				{
					int index = retVal.indexOf(event);
					if(index == -1)
					{
						// Copy the event so that adding counts into retVal never changes the
						// cached counts.
						retVal.add(new PerformanceMonitoringEvent(event));
					}
					else
					{
						retVal.get(index).setCount(retVal.get(index).getCount() + event.getCount());
					}
				}
			}
			return retVal;
		}
		finally
		{
			lock.releaseReadLock();
		}
	}
	
	/**
	 * Purges anything that is more than TIME_TO_LIVE seconds old.
	 */
	public void purgeOldData()
	{
		// Buckets at or after now - 600 are kept. Because the purge runs every 300 s, a bucket can
		// stay cached for up to about 900 s, while getCount refuses anything older than 600 s.
		long expireTime = getCurrentTime() - TIME_TO_LIVE;
		// Keys are collected first and removed afterwards, because removing from data while
		// iterating its keySet would throw ConcurrentModificationException.
		List<Long> keysToDelete = new ArrayList<Long>();
		
		try
		{
			lock.acquireWriteLock();
			
			// Flag everything too old
			for(Long time : data.keySet())
			{
				if(time < expireTime)
				{
					keysToDelete.add(time);
				}
			}
			// Nuke everything that's too old
			for(Long time : keysToDelete)
			{
				data.remove(time);
			}
		}
		finally
		{
			lock.releaseWriteLock();
		}
	}

	/**
	 * If a managed location is removed, remove its data
	 */
	@Override
	public void objectChanged(Object oldObject, Object newObject)
	{
		if(oldObject instanceof Location || newObject instanceof Location)
		{
			// If there is no latest version, then the location was deleted
			if(newObject == null)
			{
				Location deletedLocation = (Location) oldObject;
				try
				{
					lock.acquireWriteLock();
					
					for(Map.Entry<Long, List<PerformanceMonitoringEvent>> entry : data.entrySet())
					{
						// Same collect-then-remove pattern per bucket. A bucket emptied here stays
						// in data until the purge removes it.
						List<PerformanceMonitoringEvent> keys = new ArrayList<PerformanceMonitoringEvent>();
						for(PerformanceMonitoringEvent key : entry.getValue())
						{
							if(PerformanceMonitoringEvent.KeyType.LOCATION.equals(key.getKeyType()) && deletedLocation.getId().equals(key.getKeyId()))
							{
								keys.add(key);
							}
						}
						
						for(PerformanceMonitoringEvent key : keys)
						{
							entry.getValue().remove(key);
						}
					}
				}
				finally
				{
					lock.releaseWriteLock();
				}
				if(log.isFineEnabled())
				{
					log.fine("Deleted data for deleted location: " + deletedLocation);
				}
			}
		}
		else if(oldObject instanceof LocationRegionCommunity || newObject instanceof LocationRegionCommunity)
		{
			// Ignored
		}
		else
		{
			// Every type other than Location and LocationRegionCommunity ends up here and is
			// logged with a stack trace.
			log.warn("Received unexpected change alert for " + oldObject + " changing to " + newObject + ". This should never happen! Adding Exception for stack trace", new Exception());
		}
	}
}
