package com.jaltatia.asm.alarming;

import com.jaltatia.asm.alarming.datamgr.BSMFailedOverUserAlarm;
import com.jaltatia.asm.alarming.datamgr.BSMNoJaltatiaLspAlarm;
import com.jaltatia.asm.alarming.datamgr.BSMNoEntityLinksAlarm;
import com.jaltatia.asm.alarming.datamgr.CACDeniedCallsAlarm;
import com.jaltatia.asm.alarming.datamgr.CACThresholdAlarm;
import com.jaltatia.asm.alarming.datamgr.CdrAlarm;
import com.jaltatia.asm.alarming.datamgr.ConfigFileEntryAlarm;
import com.jaltatia.asm.alarming.datamgr.DAOAsmIdentityAlarm;
import com.jaltatia.asm.alarming.datamgr.DAOAssetIdentityAlarm;
import com.jaltatia.asm.alarming.datamgr.DAOConnectionAlarm;
import com.jaltatia.asm.alarming.datamgr.DAOCorruptDataAlarm;
import com.jaltatia.asm.alarming.datamgr.DAODatabaseQueryAlarm;
import com.jaltatia.asm.alarming.datamgr.DAOFileIOAlarm;
import com.jaltatia.asm.alarming.datamgr.ELINMissingEntityLinksAlarm;
import com.jaltatia.asm.alarming.datamgr.JGroupsKeystoreAlarm;
import com.jaltatia.asm.alarming.datamgr.ManualFailedOverUserAlarm;
import com.jaltatia.asm.alarming.datamgr.NoMatchingEntityLinkAlarm;
import com.jaltatia.asm.alarming.datamgr.NoSuchDomainAlarm;
import com.jaltatia.asm.alarming.datamgr.UREPxRegAlarm;
import com.jaltatia.asm.alarming.datamgr.URERegAuthAlarm;
import com.jaltatia.asm.alarming.datamgr.URESubAuthAlarm;
import com.jaltatia.asm.alarming.datamgr.URESubStoreAlarm;
import com.jaltatia.asm.alarming.routing.RouteThroughAlarm;
import com.jaltatia.asm.alarming.sipmonitor.SipMonitorAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.BSMFailedOverUserAlarmException;
import com.jaltatia.asm.core.exceptions.BSMNoJaltatiaLspAlarmException;
import com.jaltatia.asm.core.exceptions.BSMNoEntityLinksAlarmException;
import com.jaltatia.asm.core.exceptions.CACBwLocException;
import com.jaltatia.asm.core.exceptions.CdrCallException;
import com.jaltatia.asm.core.exceptions.ConfigFileEntryException;
import com.jaltatia.asm.core.exceptions.DMException;
import com.jaltatia.asm.core.exceptions.ExceptionParameters;
import com.jaltatia.asm.core.exceptions.JGroupsKeystoreException;
import com.jaltatia.asm.core.exceptions.ManualFailedOverUserException;
import com.jaltatia.asm.core.exceptions.MissingEntityLinkException;
import com.jaltatia.asm.core.exceptions.NoMatchingEntityLinkException;
import com.jaltatia.asm.core.exceptions.NoSuchDomainException;
import com.jaltatia.asm.core.exceptions.RouteThroughException;
import com.jaltatia.asm.core.exceptions.SMAssetIdentityException;
import com.jaltatia.asm.core.exceptions.SMIdentityException;
import com.jaltatia.asm.core.exceptions.SipContainerIdentityException;
import com.jaltatia.asm.core.exceptions.SipMonitorException;
import com.jaltatia.asm.core.exceptions.UREPxRegException;
import com.jaltatia.asm.core.exceptions.URERegAuthException;
import com.jaltatia.asm.core.exceptions.URESubAuthException;
import com.jaltatia.asm.core.exceptions.URESubStoreException;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.normalEventing.EventLogger;
import com.jaltatia.operationEventing.OperationalEventLogger;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class GenericAlarmHandler {

	/** This just represents the default logging handler used by generic alarms;
	 * individual logging handlers are provided by the Alarm subclasses.
	 */
	private static final Logger log = AsmLogger.getLogger(GenericAlarmHandler.class);
	
	// Timer object to handle scheduling the GenericAlarm subclasses
	private static DMBasedTimer timer;
	
	// Used to track the number of failures an alarm has seen
	private static Map<String, GenericAlarmFailurePair> alarmMap = new HashMap<String, GenericAlarmFailurePair>();
	
	// Used to determine if there are any scheduled timer callbacks which are related to a particular alarm
	private static Map<String, Integer> alarmTimerFireCountMap = new HashMap<String, Integer>();
	
	// Monitors the number of times a particular alarm's timer has fired.  Initial value is -1 to distinguish between all values of the timerCount (start at 0 for 1st timer fire)
	private static final int INITIAL_TIMER_MAP_VALUE = -1;
	
	/** Determines a unique key which identifies a special alarm.  The assumption is that certain alarms are all related.  The decision to keep two alarms for a
	 * particular failure separate or combined is obtained through the GenericAlarm class; this component subclasses GenericAlarm and provides extra details.
	 * 
	 * @param clazz - Represents the class of GenericAlarm subclass which represents the "Type" of alarm being checked.
	 * @param ex - Represents the exception which resulted in a failure which is being checked.
	 * @param failedObjClassName - Represents the simple class name of the object which failed (i.e. if the object is an instance of class ReSubCache then this should be "ReSubCache").
	 * @param forTimerFireCountMap - True if the key is going to be used for the timer fire counter, false if the key will be used for the failure count.  This does effect the value of the key.  Used to determine whether an alarm is "singular" or not.
	 * @return Returns a unique key as explained above.
	 */
	private static String getUniqueKey(Class<? extends GenericAlarm> clazz, Exception ex, String failedObjClassName, boolean forTimerFireCountMap) {
		// The key always starts with the alarm type's simple class name, and the parts appended
		// below make it distinct per failure.
		String uniqueKey = clazz.getSimpleName();
		
		boolean isSingularFailure = true;
		try {
			// A throwaway instance is made only to ask whether the failure is singular. If the
			// class cannot be instantiated, the key falls back to treating it as singular.
			isSingularFailure = clazz.newInstance().isSingularFailure();
		} catch (Exception e) { }
		
		// The type of the failing object is part of the key unless this key is for the timer fire count map
		// AND the failure is singular
		if (! forTimerFireCountMap || ! isSingularFailure) {
			// For example, for a non-timer key this gives "DAOConnectionAlarm_ReSubCache". For the
			// timer fire count map, a singular alarm keeps just "DAOConnectionAlarm", so every
			// failing object type shares one counter.
			uniqueKey += "_" + failedObjClassName;
		}
		
		// The exception (along with the type of the failing object) may optionally need to have a parameter added to the alarm string
		if (ExceptionParameters.class.isAssignableFrom(ex.getClass())) {
			// The extra parameters are appended with no separator, so they must already make the
			// key distinct.
			uniqueKey += ((ExceptionParameters)ex).getExtraEventKeyParams();
		}
		return uniqueKey;
	}
	
	/** Similar to method above, this method is used to idenfity the key for a particular alarm.
	 * 
	 * @param alarm - Object which is consulted to fill in all the required parameters for getUniqueKey above.
	 * @param forTimerFireCountMap - Default pass-through method.
	 * @return Returns the unique key for a particular alarm.
	 */
	private static String getUniqueKey(GenericAlarm alarm, boolean forTimerFireCountMap) {
		// The alarm's own class, exception and failed object class name rebuild the key it was
		// stored under, provided none of them changed since creation.
		return getUniqueKey(alarm.getClass(), alarm.getException(), alarm.getFailedObjectClassName(), forTimerFireCountMap);
	}
	
	/** Helper method to create an instance of a GenericAlarm.
	 * 
	 * @param clazz - Represents the specific type of GenericAlarm being created.
	 * @param ex - In case there is a problem creating, this object is so that a proper message can be logged.
	 * @return Returns a new alarm, or NULL on failure.
	 */
	private static GenericAlarm createAlarm(Class<? extends GenericAlarm> clazz, Exception ex) {
		GenericAlarm alarm;
		try {
			alarm = clazz.newInstance();
		} catch (Exception e) {
			alarm = null;
			log.error("Unknown alarm type for " + clazz.getSimpleName() + ", exception: " + ex + ".  Likely cause is due to not adding the alarm into the AlarmFactory.");
		}
		return alarm;
	}
	
	/** Returns a GenericAlarmFailurePair pair that corresponds to the exception and class of object failing.  If no
	 * such object exists, one is created.
	 * 
	 * @param clazz - This is the object which is responsible for determining which GenericAlarm subclass to invoke.
	 * @param ex - This is the specific exception which was thrown.  If one of the exception subclasses implements the 
	 * 		ExceptionParameters interface, then information from that object is used to produce a more unique alarm.
	 * @param failedObj - This is the reference to the object which failed.  This helps determine the object's identity, and the object
	 * 		is made available to the subclass of GenericAlarm.
	 * @return Returns the GenericAlarmFailurePair containing all the information about the failure/alarm, or null if the alarm could not be created.
	 */
	private static synchronized GenericAlarmFailurePair getCreateAlarmPair(Class<? extends GenericAlarm> clazz, Exception ex, GenericAlarmRecoveryIntf failedObj) {
		// A null failed object yields an empty name, so the key ends in "_" (for example
		// "CdrAlarm_").
		String alarmMapKey = getUniqueKey(clazz, ex, (failedObj == null? "" : failedObj.getClass().getSimpleName()), false);
		
		GenericAlarmFailurePair pair = alarmMap.get(alarmMapKey);
		// An existing pair is reused unless it was flagged replaceable after a clear. In that case
		// a fresh alarm and pair replace it, and the failure count starts over.
		if (pair == null || pair.canReplaceAlarm()) {
			GenericAlarm newAlarm = createAlarm(clazz, ex);
			if (newAlarm == null) {
				return null;
			}
			if (log.isFineEnabled()) log.fine("Created new Alarm object for the following: " + ex);

			// Store the new GenericAlarm object into the map
			pair = new GenericAlarmFailurePair(newAlarm);
			// The pair is stored before init() and scheduling, so the alarm's key is already
			// present in the map when its timer starts.
			alarmMap.put(alarmMapKey, pair);
			// init() must run before scheduleAlarm(), because the timer interval is computed from
			// the alarm's state.
			newAlarm.init(failedObj, ex, alarmMapKey);
			
			// Schedule our new timer
			if (log.isFinestEnabled()) log.finest("Scheduling timer for alarm: " + pair.getAlarm().toString());
			// If the timer is null, the pair stays in the map with no scheduled timer.
			scheduleAlarm(pair.getAlarm());
		}
		return pair;
	}
	
	/** Pass-thru method to create the alarm.  Convenience is that we have an alarm to use to determine the mapKey.
	 * @param alarm - The alarm passed in to identify the failed object and its exception.
	 * @return Returns the pair object which contains the alarm.
	 */
	private static GenericAlarmFailurePair getCreateAlarmPair(GenericAlarm alarm) {
		return getCreateAlarmPair(alarm.getClass(), alarm.getException(), alarm.getFailedObj());
	}
	
	/** Increments the number of failures associated with a failure alarm.
	 * 
	 * @param alarmPair - The AlarmFailurePair to increment a failure for.
	 */
	private static void incFailures(GenericAlarmFailurePair alarmPair) {
		// A null pair means createAlarm() failed, so the failure is not counted anywhere.
		if (alarmPair == null) {
			log.error("Could not increment failure count.  Abandoning alarm.");
			return;
		}

		// Increment our failure count on the alarm
		alarmPair.incFailures(1);
	}
	
	/** Helper method to assist in leaky-bucket alarms.  This method is called when the alarm's timer fires, and will decrement the number of failures.
	 * 
	 * @param alarm - Reference to our alarm that we will be decrementing.
	 */
	protected static void decFailures(LeakyBucketAlarm alarm) {
		// The lookup goes through getCreateAlarmPair(), so a missing or replaceable entry is
		// recreated and scheduled instead of being skipped.
		GenericAlarmFailurePair alarmPair = getCreateAlarmPair(alarm);
		if (alarmPair == null) {
			log.error("Tried to decrement the number of failures for " + alarm.toString() + ", but had no record of it (was null)");
			return;
		}
		// getDecrementAmount() is expected to be positive; a negative value would raise the count
		// on every timer fire.
		alarmPair.decFailures(alarm.getDecrementAmount());
	}
	
	/** Helper method to schedule an alarm at a fixed rate into the timer object.
	 * 
	 * @param alarm - Reference to the alarm we are scheduling.
	 */
	private static void scheduleAlarm(GenericAlarm alarm) {
		// Make sure our timer object is not null (due to create/shutdown)
		if (timer == null) {
			log.warn("Cannot create alarms because " + GenericAlarmHandler.class.getSimpleName() + "'s timer object is null.");
			return;
		}
		
		long timerInterval;
		// -1 means no test interval override is set.
		if (GenericAlarm.junitAlarmInterval == -1) {
			// We call getTimerInterval because it returns the interval based upon the current alarm status (pre/post)
			timerInterval = alarm.getTimerInterval();
		} else {
			timerInterval = GenericAlarm.junitAlarmInterval;	
		}
		
		// The first run comes after one interval and then repeats at that rate. The interval is
		// read only once here, so a new interval needs a newly scheduled object, as
		// upgradeToAlarm() does.
		timer.scheduleAtFixedRate(alarm, timerInterval, timerInterval);
	}
	
	/** Helper method for PollingAlarms when they need to upgrade to an alarm (from failure to an alarm).
	 * 
	 * @param alarm - Alarm which will be upgraded to an alarm.
	 */
	protected static synchronized void upgradeToAlarm(GenericAlarm alarm) {
		// Cancel the existing failure (so when failure timer fires, it won't change the alarm)
		alarm.cancel();
		
		// Copy the data in the failure into a new alarm
		GenericAlarm newAlarm = alarm.clone();
		
		// Retrieve the failure pair based on the alarm key
		String alarmKey = getUniqueKey(newAlarm, false);
		// The clone carries the same class, exception and failed object, so it resolves to the
		// same key as the failure it replaces.
		GenericAlarmFailurePair pair = alarmMap.get(alarmKey);
		if (pair == null) {
			log.warn("Cannot upgrade failure to an alarm because it has no record: " + alarmKey);
			return;
		}
		// Only the alarm is swapped; the pair keeps its accumulated failure count.
		pair.setAlarm(newAlarm); // Change the prior alarmPair to represent the new alarm
		
		log.fine("Upgrading failure to an alarm: " + newAlarm);
		// The clone is scheduled with the interval for its current state, for a PollingAlarm
		// typically the post-alarm interval.
		scheduleAlarm(newAlarm);
	}
	
	/** Increments the timerFireCounter (stored by the alarm's unique key) if the alarm's own timer fire count is greater than the stored counter.
	 * 
	 * @param alarm - Alarm which we need to grab the timer count for.
	 * @return - Returns true if the counter was incremented, or false for otherwise
	 */
	protected static synchronized boolean incTimerFireCount(GenericAlarm alarm) {
		// This uses the timer-map key, so singular alarms from different failing object types
		// share one counter.
		String uniqueKey = getUniqueKey(alarm, true);
		Integer count = alarmTimerFireCountMap.get(uniqueKey);
		if (count == null) {
			count = INITIAL_TIMER_MAP_VALUE;
		}
		
		// For example, with the stored value -1 and the alarm's count 0, 0 is stored and the
		// result is true. A second alarm sharing the key and also at 0 then gets false, so each
		// fire count is reported once per key.
		if (alarm.getTimerFireCount() > count) {
			alarmTimerFireCountMap.put(uniqueKey, count + 1);
			return true;
		}
		return false;
	}
	
	/** Resets the timer fire count in the map (so that the x>=0 check on it performs correctly).  Instead of trying to logically determine
	 * when to use -1 or the current timer count, we simply reset the counter.
	 * 
	 * @param alarm - Alarm whose timer fire count is reset.
	 * @return Returns true if a clear event should be logged for the alarm.
	 */
	protected static synchronized boolean clearTimerFireCount(GenericAlarm alarm) {
		String uniqueKey = getUniqueKey(alarm, true);
		boolean rc = false;
		
		Integer timerFireCount = alarmTimerFireCountMap.get(uniqueKey);
		// A missing counter entry means no fire was ever recorded, and the method then returns
		// false, so no clear event is logged.
		if (timerFireCount != null && alarm instanceof PollingAlarm) {
			// Only clear the alarm if there was an actual alarm at one point (it was >=0)
			if (timerFireCount > -1) {
				alarmTimerFireCountMap.put(uniqueKey, INITIAL_TIMER_MAP_VALUE);
				// make sure the alarm replacement types get flagged to allow the
				// reevaluation to replace the alarm.
				GenericAlarmFailurePair failurePair = alarmMap
				.get(getUniqueKey(alarm, false));
				if(failurePair != null) {
					// Flagging the pair lets the next failure with this key create a new alarm
					// instead of reusing this cancelled one.
					failurePair.setCanReplaceAlarm();
				}
				rc = true;
			}
			// The polling alarm is cancelled even when its counter was still -1.
			alarm.cancel();
		} else if (timerFireCount != null && alarm instanceof LeakyBucketAlarm) {
			// For a leaky bucket, true is returned whenever a counter entry exists, even while
			// failures remain and the timer keeps running.
			rc = true;
			// In the leaky bucket, our timer is always active.  Only reset and cancel once
			// there are no remaining failures.
			if (getCreateAlarmPair(alarm).getFailureCount() <= 0) {
				alarmTimerFireCountMap.put(uniqueKey, INITIAL_TIMER_MAP_VALUE);
				alarmMap.get(getUniqueKey(alarm, false)).setCanReplaceAlarm();
				alarm.cancel();
			}
		}
		// The caller logs a clear event only when this is true.
		return rc;
	}
	
	/**
	 * Returns the current number of failures for the supplied alarm.
	 * @param alarm - The alarm to check
	 * @return - Returns the number of failures for that alarm.  If not found, returns 0
	 */
	public static synchronized int getFailureCount(GenericAlarm alarm) {
		// With no pair stored under the key, the count is 0.
		String key = getUniqueKey(alarm, false);
		GenericAlarmFailurePair pair = alarmMap.get(key);
		if (pair == null) {
			return 0;
		}
		return pair.getFailureCount();
	}
	
	/** Called during the initialization of ASM, this builds our internal alarm tables and timer.
	 */
	public synchronized static void create() {
		// Just in case we were reinitialized
		log.info("Alarm handler created");
		// Fresh maps discard every pair and counter left from an earlier run.
		timer = new DMBasedTimer(true);
		alarmMap = new HashMap<String, GenericAlarmFailurePair>();
		alarmTimerFireCountMap = new HashMap<String, Integer>();
	}
	
	/** Returns true if the DMException is a database connection error.  Specifically SQL state values of 08xxx (connection errors) or
	*  57xxx (operator intervention), or a timeout.
	*/
	private static boolean isDBConnectionError(DMException ex) {
	   // Only the directly nested exception is examined, not any deeper cause.
	   Throwable e = ex.getNestedException();
	   if (e == null) return false;

	   if (e instanceof SQLException ) {
		   SQLException se = (SQLException) e;
		   // SQL state class "08" is a connection exception and "57" is operator intervention; a
		   // null state does not match.
		   String sqlstate = se.getSQLState();
		   if (sqlstate != null && 
				   ( sqlstate.startsWith("08") || sqlstate.startsWith("57")) ) {
			   return true;
		   }
		   return false;
	   } else if (e instanceof TimeoutException) {
		   return true;
	   }
	   return false;
	}

	/** Returns true if this was a query error (an execution error or SQL state 42xxx).
	*/
	private static boolean isExecutionError(DMException ex) {
	   Throwable e = ex.getNestedException();
	   if (e == null) return false;

	   // An ExecutionException counts as a query error, as does SQL state class "42" (syntax error
	   // or access rule violation).
	   if (e instanceof ExecutionException) {
		   return true;
	   }
	   else if (e instanceof SQLException ) {
		   SQLException se = (SQLException) e;
		   String sqlstate = se.getSQLState();
		   if (sqlstate != null && sqlstate.startsWith("42")) {
			   return true;
		   }
	   }
	   return false;
	}

	/** Helper method to determine whether or not the database might be corrupt
	 */
	private static boolean isCorruptedDatabase(DMException ex) {
		Throwable e = ex.getNestedException();
		if (e == null) return false;

		// These two unchecked exceptions are read as signs of unusable stored data.
		if (e instanceof UnsupportedOperationException || e instanceof IllegalArgumentException) {
			return true;
		}

		return false;
	}

	/** Returns true if this was a file I/O error
	*/
	private static boolean isFileIoError(DMException ex) {
	   Throwable e = ex.getNestedException();
	   if (e == null) return false;

	   if (e instanceof IOException) {
		   return true;
	   }
	   return false;
	}

	/** Helper method to get the alarm class that handles this particular exception type.
	 * NOTE: In the case of a parent/child relationship between exception types the order of these
	 * blocks is crucial for determining which one handles the case first.
	 * @param e - The exception we are looking for the alarm class for.
	 * @return Returns the class of the alarm (to be used), or null if none.
	 */
	protected synchronized static Class<? extends GenericAlarm> getAlarmClass(Exception e) {
		// Connection errors are checked first. Any DMException that matches none of the tests is
		// treated as corrupt data.
		if(e instanceof DMException) {
			DMException dmEx = (DMException)e;

			if (isDBConnectionError(dmEx)) {
				return DAOConnectionAlarm.class;
			} else if (isExecutionError(dmEx)) {
				return DAODatabaseQueryAlarm.class;
			} else if (isCorruptedDatabase(dmEx)) {
				return DAOCorruptDataAlarm.class;
			} else if (isFileIoError(dmEx)) {
				return DAOFileIOAlarm.class;
			} else {
			 return DAOCorruptDataAlarm.class;
			}
		} else if(e instanceof SMIdentityException) {
			return DAOAsmIdentityAlarm.class;
		} else if (e instanceof SMAssetIdentityException) {
			return DAOAssetIdentityAlarm.class;
		} else if (e instanceof CACBwLocException) {
			// Error types 0 and 1 both map to the threshold alarm and 6 to denied calls. Any other
			// value leaves the chain and yields null, so no alarm is raised.
			int cacErrorType = ((CACBwLocException)e).getErrorType();
			if (cacErrorType == 0) {  
				return CACThresholdAlarm.class;
			} else if (cacErrorType == 1) {    
				return CACThresholdAlarm.class;
			} else if (cacErrorType == 6) {
				return CACDeniedCallsAlarm.class;
			}
		} else if (e instanceof SipMonitorException) {
			return SipMonitorAlarm.class;
		} else if (e instanceof CdrCallException) {
			return CdrAlarm.class;
		} else if (e instanceof SipContainerIdentityException) {
			// Shares its alarm class with SMIdentityException, so the two share a key when the
			// failing object class and extra parameters match.
			return DAOAsmIdentityAlarm.class;
		} else if (e instanceof RouteThroughException) {
			return RouteThroughAlarm.class;
		} else if (e instanceof BSMNoJaltatiaLspAlarmException) {
			return BSMNoJaltatiaLspAlarm.class;
		} else if (e instanceof BSMNoEntityLinksAlarmException) {
			return BSMNoEntityLinksAlarm.class;
		} else if (e instanceof URERegAuthException) {
			return URERegAuthAlarm.class;
		} else if (e instanceof UREPxRegException) {
			return UREPxRegAlarm.class;
		} else if (e instanceof URESubAuthException) {
			return URESubAuthAlarm.class;
		} else if (e instanceof URESubStoreException) {
			return URESubStoreAlarm.class;
		} else if (e instanceof ManualFailedOverUserException) {
			return ManualFailedOverUserAlarm.class;
		} else if (e instanceof BSMFailedOverUserAlarmException) {
			return BSMFailedOverUserAlarm.class;
		}else if(e instanceof MissingEntityLinkException){
			return ELINMissingEntityLinksAlarm.class;
		}else if(e instanceof ConfigFileEntryException){
			return ConfigFileEntryAlarm.class;
		}else if(e instanceof JGroupsKeystoreException){
			return JGroupsKeystoreAlarm.class;
		}else if(e instanceof NoSuchDomainException){
			return NoSuchDomainAlarm.class;
		}else if(e instanceof NoMatchingEntityLinkException){
			return NoMatchingEntityLinkAlarm.class;
		}
		return null;
	}
	
	/** Handles the initial failure which occurred from the code.
	 * 
	 * @param failedObj - Object which notified the alarm handler that there was a failure.
	 * @param e - Exception which should be used to determine the type of alarm.
	 */
	public static void handleFailureEvent(GenericAlarmRecoveryIntf failedObj, Exception e) {
		// Make sure our timer object is not null (due to create/shutdown)
		if (timer == null) {
			// Before create() or after shutdown(), failures are dropped without creating any pair.
			log.warn("Cannot create alarms because " + GenericAlarmHandler.class.getSimpleName() + "'s timer object is null.");
			return;
		}
		
		Class<? extends GenericAlarm> clazz = getAlarmClass(e);
		// Exceptions with no mapped alarm class are ignored.
		if (clazz != null) { // Make sure the alarm class actually has a response for this failure
			GenericAlarmFailurePair alarmPair = getCreateAlarmPair(clazz, e, failedObj);
			incFailures(alarmPair);	
		}
	}
	
	/**
	 * Located using the passed exception, this function should clear an event that was manually cleared by administrator.
	 */
	public static synchronized boolean manuallyClearEvent(GenericAlarmRecoveryIntf failingObj, Exception exception) {
		boolean status = false;
		
		Class<? extends GenericAlarm> clazz = getAlarmClass(exception);
		if (clazz != null) { // Make sure the alarm class actually has a response for this failure
			// failingObj must not be null here, and its simple class name must match the one used
			// when the failure was recorded, or the key is not found.
			String alarmMapKey = getUniqueKey(clazz, exception, failingObj.getClass().getSimpleName(), false);
			status = manuallyClearEvent(alarmMapKey);
		}
		return status;
	}
	
	/** Clears the alarm stored under the given key.
	 * 
	 * @param alarmMapKey - Key of the alarm in the alarm map.
	 * @return Returns true if the alarm was cleared, false otherwise.
	 */
	public static synchronized boolean manuallyClearEvent(String alarmMapKey) {
		GenericAlarm alarm;
		
		// Determine which type of alarm we have
		if (alarmMap.get(alarmMapKey) == null) {
			log.warn("Cannot manually clear alarm because key was invalid: " + alarmMapKey);
			return false;
		}
		
		// Both lookups are inside this synchronized method, so the entry checked above is the one
		// read here.
		alarm = alarmMap.get(alarmMapKey).getAlarm();
		
		if (alarm == null) {
			return false;
		}
		try {
			// A clear event is logged only when the timer fire counter says an alarm was actually
			// reported.
			if (GenericAlarmHandler.clearTimerFireCount(alarm)) {
				Object[] args = alarm.getClearEventArgs();
				// Null clear arguments become an empty array.
				args = (args == null ? new Object[0] : args);
				// The test logger, when set, takes precedence over both production event loggers.
				if (GenericAlarm.junitLog != null) {
					GenericAlarm.junitLog.logEvent(alarm.getClearEventCode(), args);
				} else {
					if (alarm.isOperationalEvent()) {
						OperationalEventLogger.logOpEvent(alarm.getClearEventCode(), args);
					} else {
						EventLogger.logEvent(alarm.getClearEventCode(), args);
					}
				}
			}
			// Once it is cleared, clear the status so it is an available alarm
			// We want to do this regardless of whether or not the clearTimerFireCount
			// was able to change the log.
			alarm.status = GenericAlarm.AlarmStatus.CLEARED;
			
		} catch (Exception e) {
			// If an exception escapes before the status is set, the alarm keeps its previous
			// status.
			log.error("Could not manually clear the alarm.  The clearing will have to wait until Alarm timer fires: " + e);
			return false;
		}
		return true;
	}
	
	/**
	 * Shuts down all alarms in the system.
	 */
	public static synchronized void shutdown() {
		log.info("Cancelling all Alarm Timers.");
		if (timer != null) {
			// Nulling the timer makes handleFailureEvent() and scheduleAlarm() refuse new alarms
			// until create() runs again.
			timer.cancelAll();
			timer = null;
		}
	}
	
	/** 
	 * Cancels all the alarms and cleans up the Alarm map
	 */
	public static synchronized void shutdownByApp(){
		log.info("Cancelling Alarm Timers for the Application");
		if (timer == null) {
			// All timers were already cancelled by shutdown(), so every stored alarm is inactive.
			alarmMap.clear();
			return;
		}
		Set<TimerTask> tasks = timer.cancel();
		for (TimerTask t:tasks) {
			// Tasks reach this timer only through scheduleAlarm(), so each one is a GenericAlarm.
			// Its stored key removes its own map entry.
			alarmMap.remove(((GenericAlarm)t).alarmKey);
		}
		log.fine("Cleaned up " + tasks.size());
	}
	
	/** 
	 * Returns all of the alarm info that is stored within this handler. 
	 * The map will return Alarm Name (with param), to its corresponding alarm/failure pair (current existing instances).
	 * @return Returns an unmodifiable view of the alarm map.
	 */
	public static Map<String, GenericAlarmFailurePair> getAllAlarmInfo() {
		// The view is backed by the map existing at the time of the call. After create() replaces
		// the map, an earlier view keeps showing the old one.
		return Collections.unmodifiableMap(alarmMap);
	}
	
	/**
	 * Prints out the details of all the alarms as well as timer.
	 * @return Returns the details as a string.
	 */
	public static synchronized String printDetails() {
		StringBuffer output = new StringBuffer();
		Set<Map.Entry<String,GenericAlarmFailurePair>> pairs = Collections.unmodifiableMap(alarmMap).entrySet(); 
		// Iterate through the alarms and add them to the output.
		for(Map.Entry<String,GenericAlarmFailurePair> pair : pairs) {
			output.append(pair.getKey() + ":" + pair.getValue().toString() + "\n");
		}
		
		output.append(String.valueOf(timer));
		
		return output.toString();
	}
}
