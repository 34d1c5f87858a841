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
import com.jaltatia.asm.alarming.jgroups.JGroupsSendQueueAlarm;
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
import com.jaltatia.asm.core.exceptions.JGroupsSendQueueException;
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

/** Class that manages alarm objects 
 * 
 * This class manages the link between an Alarm and its failure data.
 */
public class GenericAlarmHandler
{
    private static final Logger log = AsmLogger.getLogger( GenericAlarmHandler.class );
    
    // Timer used to schedule alarms
    private static DMBasedTimer timer;

    // Maps the alarm's unique key to the failures and actual alarm object
    private static Map<String,GenericAlarmFailurePair> alarmMap = new HashMap<String,GenericAlarmFailurePair>(); 
    
    // Keeps the timer fire count for each alarm's unique key.
    // The entry is reset to the initial value when the alarm is cleared.
    private static Map<String,Integer> alarmTimerFireCountMap = new HashMap<String,Integer>();
    
    /**
     * Marks a key whose timer has not fired since the last clear. clearTimerFireCount only reports
     * a clear once the stored count has risen above this value.
     */
    private static final int INITIAL_TIMER_MAP_VALUE = -1;
    
    /**
     * Builds the key shared by alarmMap and alarmTimerFireCountMap. For an alarm class
     * DAOConnectionAlarm and a failed object class Foo, the alarmMap key is
     * "DAOConnectionAlarm_Foo". The timer key for a singular-failure alarm is just
     * "DAOConnectionAlarm", so every failed object of that alarm class shares one fire count. ex
     * must not be null, because ex.getClass() is called on it.
     */
    private static String getUniqueKey( Class<? extends GenericAlarm> clazz, Exception ex, String failedObjClassName, boolean forTimerFireCountMap )
    {
        String uniqueKey = clazz.getSimpleName();

        boolean isSingularFailure = true;

        
        try 
        {
            // A throwaway instance is made only to read isSingularFailure, so every alarm class
            // needs a usable no-arg constructor. If instantiation fails, the default of true
            // stays, and the timer key then leaves out the failed object's name.
            isSingularFailure = clazz.newInstance().isSingularFailure();
        }
        catch ( Exception e ) { 
            // Keep the default when the alarm class cannot be instantiated.
        }

        // Append the failed object's class name unless this key is for the
        // timer map and the alarm is a singular failure.
        if (! forTimerFireCountMap || ! isSingularFailure)
        {
            uniqueKey += "_" + failedObjClassName;
        }
        
        if ( ExceptionParameters.class.isAssignableFrom( ex.getClass() ) )
        {
            // Extra parameters separate failures of the same alarm class and failed object into
            // distinct alarms, one per parameter set.
            uniqueKey += ((ExceptionParameters)ex).getExtraEventKeyParams();
        }
        return uniqueKey;
    }

    private static String getUniqueKey( GenericAlarm alarm, boolean forTimerFireCountMap )
    {
        return getUniqueKey( alarm.getClass(), alarm.getException(), alarm.getFailedObjectClassName(), forTimerFireCountMap );
    }

    /** Creates and returns the instance of the GenericAlarm. */
    private static GenericAlarm createAlarm( Class<? extends GenericAlarm> clazz, Exception ex )
    {
        GenericAlarm newAlarm;

        // Create the alarm object based on exception.
        try
        {
            // Create the newAlarm based on exception.
            newAlarm = clazz.newInstance();
        }
        catch( Exception e )
        {
            log.error( "Unknown alarm type for " + clazz.getSimpleName() + ", exception: " + ex + 
                  ".  Likely cause is due to not adding the alarm into the AlarmFactory.");
            return null;
        }
        return newAlarm;
    }
    
    /** Retrieves correct GenericAlarmFailurePair based on the failedObj and exception. 
     * Creates a new one if needed. */
    private static synchronized GenericAlarmFailurePair getCreateAlarmPair(
            Class<? extends GenericAlarm> clazz, Exception ex, GenericAlarmRecoveryIntf failedObj ) 
    {
        // Determine the unique key to determine next step.
        String alarmMapKey = getUniqueKey( 
                clazz, ex, failedObj == null ? "" : failedObj.getClass().getSimpleName(), false );
        
        // get the current failure pair
        GenericAlarmFailurePair pair = alarmMap.get( alarmMapKey );
        // check to see if the pair exists or that we can replace the alarm
        if ( pair == null || pair.canReplaceAlarm() )
        {
            GenericAlarm newAlarm = createAlarm( clazz, ex );
            if ( newAlarm == null )
            {
                // A null pair makes incFailures log and drop this failure.
                return null;
            }
                
            if (log.isFineEnabled() )
            {
                log.fine( "Created new Alarm object for the following: " + ex );
            }
            
            // create a new failure pair that contains it.
            pair = new GenericAlarmFailurePair( newAlarm );
            // Overwrites any replaceable pair under this key, so the old pair's failure count is
            // discarded. The pair goes into the map before the alarm is scheduled, so the timer
            // never fires for an alarm that has no pair.
            alarmMap.put( alarmMapKey, pair );

            // add additional data to the GenericAlarm 
            newAlarm.init( failedObj, ex, alarmMapKey );
    
            // Scheduling comes last because scheduleAlarm expects the alarm to have been
            // initialised with its failed object, exception and key.
            if (log.isFinestEnabled()) { 
                log.finest( "Scheduling timer for alarm: " + pair.getAlarm().toString()); 
            }
            
            // Start the timer
            scheduleAlarm( pair.getAlarm() );
        }
        
        return  pair;
    }
    
    private static GenericAlarmFailurePair getCreateAlarmPair( GenericAlarm alarm)
    {
        return getCreateAlarmPair( alarm.getClass(), alarm.getException(), alarm.getFailedObj() );
    }
    
    /** Increment the number of failures for the given alarm pair.
     * Logs an error if the pair is null.
     * 
     * @param alarmPair the pair holding the failure counter. */
    private static void incFailures( GenericAlarmFailurePair alarmPair ) {
        if (alarmPair == null) {
            log.error( "Could not increment failure count.  Abandoning alarm." );
        }
        else {
            alarmPair.incFailures( 1 );        
        }
    }
    
    /** Decrement the amount of failures given a certain (leaky bucket) Alarm object. 
     * @note the LeakyBucket Alarm object that is passed into this call could be different objects, 
     *   but this is OK b/c only the alarm class, failedObj and Exception are used to derive the key. */
    protected static void decFailures( LeakyBucketAlarm alarm )
    {
        // getCreateAlarmPair is used rather than a plain lookup, so a missing or replaceable pair
        // is first recreated with a new scheduled alarm, and the decrement then applies to that
        // new pair.
        GenericAlarmFailurePair alarmPair = getCreateAlarmPair( alarm );
        
        // Make sure that the created alarm has failures
        if (alarmPair == null) 
        {
            log.error( "Tried to decrement the number of failures for " + alarm.toString() + 
                    ", but had no record of it (was null)" );
        }
        else
        {
            alarmPair.decFailures( alarm.getDecrementAmount() );
        }
    }
    
    /** Start the timer to create the failure. 
     * Precondition: assumes that alarm is already instantiated with the correct variables. */
    private static void scheduleAlarm(GenericAlarm alarm)
    {
        if (timer == null) {
            log.warn( "Cannot create alarms because " + GenericAlarmHandler.class.getSimpleName() + 
                            "'s timer object is null." );
            return;
        }
        // Allow for overriding the alarm interval.
        long timerInterval = 
            GenericAlarm.junitAlarmInterval == -1 ? alarm.getTimerInterval() : GenericAlarm.junitAlarmInterval;
        // Schedule the alarm to be created at certain intervals.
        timer.scheduleAtFixedRate(alarm, timerInterval, timerInterval);
        
    }

    /** Called by a GenericFailureAlarm.  It means that the alarm needs to be upgraded to an Alarm. */
    protected static synchronized void upgradeToAlarm( GenericAlarm alarm )
    {
        // Cancel alarm timer.
        alarm.cancel();
        
        // Create duplicate alarm object
        GenericAlarm newAlarm = alarm.clone();
        
        // Update the generic alarm
        String alarmKey = getUniqueKey( newAlarm, false );
        // The clone has the same class, exception and failed object as the original, so it maps to
        // the same pair. The original was cancelled above so only the clone's timer keeps running.
        GenericAlarmFailurePair pair = alarmMap.get(alarmKey);
        if (pair == null)
        {
            return;
        }
        pair.setAlarm(newAlarm);

        if (log.isFineEnabled() )
        {
            log.fine("Upgrading failure to an alarm: " + newAlarm);
        }
        // Start timer for alarm (using the newAlarm object).
        scheduleAlarm(newAlarm);
    }
    
    /** Increments the timer fire count (survived one more interval).
     * Returns whether the timer fire count was incremented, which happens only while the
     * stored count is below the alarm's timer fire count. */
    protected static synchronized boolean incTimerFireCount( GenericAlarm alarm )
    {
        String uniqueKey = getUniqueKey( alarm, true );

        Integer count = alarmTimerFireCountMap.get( uniqueKey );
        
        if ( count == null ) 
        {
            count = INITIAL_TIMER_MAP_VALUE;
        }
        
        // Should only incTimerFireCount of the count if the current count is less
        // than the number of permissable failures.  
        if (alarm.getTimerFireCount() > count)
        {
            // The count starts at INITIAL_TIMER_MAP_VALUE (-1), so the first fire stores 0. With
            // getTimerFireCount() of 2, calls store 0, 1 and 2 and return true, and the fourth
            // call returns false. That is getTimerFireCount()+1 true results before it stops
            // counting.
            alarmTimerFireCountMap.put( uniqueKey, count + 1 );   
            return true;
        }
        return false;
    }

    /** Resets the timer fire count of the alarm and cancels it where appropriate.
     * Returns whether a clear event should be logged. */
    protected static synchronized boolean clearTimerFireCount( GenericAlarm alarm )
    {
        String uniqueKey = getUniqueKey( alarm, true );
        boolean rc = false;
        
        Integer timerFireCount = alarmTimerFireCountMap.get( uniqueKey );
        // When no fire count is stored, or the alarm is neither a PollingAlarm nor a
        // LeakyBucketAlarm, nothing is reset, the alarm is not cancelled, and false is returned.
        if (timerFireCount != null && ( alarm instanceof PollingAlarm) )
        {
            // A polling alarm is always cancelled here, but a clear is reported only if its timer
            // fired at least once. Setting canReplaceAlarm lets the next failure build a fresh
            // alarm under the same key.
            if (timerFireCount > INITIAL_TIMER_MAP_VALUE) 
            {
                // Only clear if it's not at the initial value to avoid logging unnecessarily.
                alarmTimerFireCountMap.put( uniqueKey, INITIAL_TIMER_MAP_VALUE );

                // Clear the reference of the non-discrete alarm so that the non-discrete
                // alarm can be scheduled without the application having to restart
                GenericAlarmFailurePair failurePair = alarmMap.get(getUniqueKey( alarm, false ));
                if (failurePair != null)
                {
                    failurePair.setCanReplaceAlarm();
                }
                
                rc = true;
            }
            // Make sure to cancel all timers.
            alarm.cancel();

        }
        else if (timerFireCount != null && ( alarm instanceof LeakyBucketAlarm))
        {
            // A leaky bucket alarm reports a clear when it has a stored count and a current pair,
            // even if failures remain. Its count reset, replacement flag and cancel happen only
            // once the failure count reaches zero or below.
            GenericAlarmFailurePair failurePair = alarmMap.get(getUniqueKey( alarm, false ));
            if (failurePair == null || failurePair.canReplaceAlarm())
            {
                return false;
            }
            rc = true;
            // Only reset and cancel the leaky bucket alarm once no failures remain
            if (failurePair.getFailureCount() <= 0 ) { 
                alarmTimerFireCountMap.put( uniqueKey, INITIAL_TIMER_MAP_VALUE );
                failurePair.setCanReplaceAlarm();
                alarm.cancel();
            }
        }
        return rc;
    }
    
    /** Returns the number of failures in the current failure state. */
    public static synchronized int getFailureCount( GenericAlarm alarm ) 
    {
        // Uses the alarmMap key, which always includes the failed object's name, and returns 0
        // when no pair exists.
        String key = getUniqueKey( alarm, false );
        GenericAlarmFailurePair pair = alarmMap.get( key );
        if (pair == null) {
            return 0;
        }
        else
        {
            return pair.getFailureCount();
        }
    }
    
    /** Create key structures needed for Alarms. */
    public static synchronized void create()
    {
        log.info( "Alarm handler created" );
        
        // Initialize the timer
        timer = new DMBasedTimer(true);
        // Fresh maps discard all pairs and fire counts from before.
        alarmMap = new HashMap<String,GenericAlarmFailurePair>(); 
        alarmTimerFireCountMap = new HashMap<String,Integer>();
        
    }

    /** Not sure if we can determine this via the error code,
     *    for now use legacy exception mapping  */    
    private static boolean isDBConnectionError( DMException ex )
    {
        Throwable e = ex.getNestedException();
        if (e == null) {
            return false;
        }
        
        if (e instanceof SQLException) {
            SQLException se = (SQLException)e;
            String sqlstate = se.getSQLState();
            // SQLSTATE class "08" is the standard connection-exception class. Class "57" is also
            // treated as a connection error here, so a state such as "08001" selects
            // DAOConnectionAlarm.
            if ( sqlstate != null && ( sqlstate.startsWith( "08" ) ||
                                       sqlstate.startsWith( "57" ) ) ) {

                return true;
            }
            return false;
        }
        // Only non-SQL nested exceptions reach this check. A TimeoutException counts as a
        // connection failure.
        if (e instanceof TimeoutException) {
            return true;
        }
        
        return false;
    }
    
    /** Not sure if we can determine this via the error code,
     *  for now use legacy exceptions mapping  */
    private static boolean isExecutionError( DMException ex )
    {
        Throwable e = ex.getNestedException();
        if (e == null) {
            return false;
        }
        
        if ( e instanceof ExecutionException ) {
            return true;
        }
        
        if (e instanceof SQLException) {
            SQLException se = (SQLException)e;
            String sqlstate = se.getSQLState();

            // Class "42" is the standard syntax-error or access-rule class, so a state such as
            // "42000" maps to a query alarm.
            if ( sqlstate != null && sqlstate.startsWith( "42" ) )
            {
                return true;
            }
        }
        
        return false;
    }
    
    private static boolean isCorruptedDatabase( DMException ex )
    {
        Throwable e = ex.getNestedException();
        if (e == null) {
            return false;
        }
        
        if ( (e instanceof UnsupportedOperationException) || (e instanceof IllegalArgumentException) )
        {
            return true;
        }
        
        return false;
    }
    
    private static boolean isFileIoError( DMException ex )
    {
        Throwable e = ex.getNestedException();
        
        if (e == null) {
            return false;
        }
        else if ( e instanceof IOException ) {
            return true;
        }
        
        return false;
    }
    
    /** Returns the appropriate alarm class based on the type of exception.
     */
    protected synchronized static Class<? extends GenericAlarm> getAlarmClass( Exception e )
    {
        // DM Errors
        if (e instanceof DMException)
        {
            DMException dmEx = (DMException)e;
            
            // The checks run in this order, and the first match wins. A DMException matching none
            // of them, including one with no nested exception, falls through to
            // DAOCorruptDataAlarm.
            if ( isDBConnectionError( dmEx )) {
                return DAOConnectionAlarm.class;
            }
            else if ( isExecutionError( dmEx )) {
                return DAODatabaseQueryAlarm.class;
            }
            else if (isCorruptedDatabase( dmEx )) {
                return DAOCorruptDataAlarm.class;
            }
            else if (isFileIoError( dmEx )) {
                return DAOFileIOAlarm.class;
            }
            return DAOCorruptDataAlarm.class;
        }
        // Node Identity stuff
        else if (e instanceof SMIdentityException)
        {
            return DAOAsmIdentityAlarm.class;
        }
        // asset identity
        else if (e instanceof SMAssetIdentityException)
        {
            return DAOAssetIdentityAlarm.class;
        }
        else if (e instanceof CACBwLocException )
        {
            int errorType = ((CACBwLocException)e).getErrorType();
            
            // Error types other than 0, 1 and 6 leave this branch without a return and end with
            // null, so no alarm is raised.
            if (errorType == 0 ||
                errorType == 1)  
            {
                return CACThresholdAlarm.class;
            }
            else if (errorType == 6) 
            {
                return CACDeniedCallsAlarm.class;
            }
        }
        else if (e instanceof SipMonitorException) {
            return SipMonitorAlarm.class;
        }
        else if (e instanceof CdrCallException) {
            return CdrAlarm.class;
        }
        else if (e instanceof SipContainerIdentityException){
            return DAOAsmIdentityAlarm.class;
        }
        else if (e instanceof RouteThroughException) {
            return RouteThroughAlarm.class;
        }
        else if (e instanceof BSMNoJaltatiaLspAlarmException) {
            return BSMNoJaltatiaLspAlarm.class;
        }
        else if (e instanceof BSMNoEntityLinksAlarmException) {
            return BSMNoEntityLinksAlarm.class;
        }
        else if (e instanceof URERegAuthException) {
            return URERegAuthAlarm.class;
        }
        else if (e instanceof UREPxRegException) {
            return UREPxRegAlarm.class;
        }
        else if (e instanceof URESubAuthException) {
            return URESubAuthAlarm.class;
        }
        else if (e instanceof URESubStoreException) {
            return URESubStoreAlarm.class;
        }
        else if (e instanceof ManualFailedOverUserException) {
            return ManualFailedOverUserAlarm.class;
        }
        else if (e instanceof BSMFailedOverUserAlarmException) {
            return BSMFailedOverUserAlarm.class;
        }
        else if (e instanceof MissingEntityLinkException) {
            return ELINMissingEntityLinksAlarm.class;
        }
        else if (e instanceof ConfigFileEntryException) {
            return ConfigFileEntryAlarm.class;
        }
        else if (e instanceof JGroupsKeystoreException) {
            return JGroupsKeystoreAlarm.class;
        }
        else if (e instanceof NoSuchDomainException) {
            return NoSuchDomainAlarm.class;
        }
        else if (e instanceof NoMatchingEntityLinkException) {
            return NoMatchingEntityLinkAlarm.class;
        }
        else if (e instanceof JGroupsSendQueueException) {
            return JGroupsSendQueueAlarm.class;
        }
        // A null result makes handleFailureEvent ignore the exception and makes manuallyClearEvent
        // return false.
        return null;
    }
    
   
    /** Handler that creates this alarm if is in a failed state.
     *  Single point of entry to the system. 
     *  
     *  Preconditions: the failedObj must implement GenericAlarmRecoveryIntf. */
    public static void handleFailureEvent( GenericAlarmRecoveryIntf failedObj, Exception e )
    {
        // The timer is null before create() and after shutdown(). Failures in those periods are
        // not recorded at all.
        if (timer == null ) {
            log.warn( "Cannot create alarms because " + GenericAlarmHandler.class.getSimpleName() + 
                            "'s timer object is null." );
            return;
        }
        
        Class<? extends GenericAlarm> clazz = getAlarmClass( e );
        
        if ( clazz != null )
        {
            GenericAlarmFailurePair alarmPair = getCreateAlarmPair( clazz, e, failedObj );
            // Each call adds exactly one failure to the pair for this alarm class, exception and
            // failed object.
            incFailures( alarmPair );
        }
    }
    
    /**
     * Manually clears a particular event.
     * Caller has to ensure that no other failure events are going to occur (e.g. from transient or other factors).
     * 
     * @param failingObj - the failing object for which to clear 
     * @param exception - the exception to clear for this failing object (e.g. a specific failure case)
     * @return whether or not if an alarm was cleared as result of this call
     */
    public static synchronized boolean manuallyClearEvent( GenericAlarmRecoveryIntf failingObj, Exception exception )
    {
        Class<? extends GenericAlarm> clazz = getAlarmClass( exception );

        if ( clazz != null )
        {
            // The key is built the same way as in getCreateAlarmPair, so it finds that pair.
            // Unlike there, a null failingObj throws instead of using "".
            String alarmMapKey = getUniqueKey( 
                    clazz, exception, failingObj.getClass().getSimpleName(), false );
            return manuallyClearEvent( alarmMapKey );
        }
        return false;
    }

    /**
     * Manually clears a particular event.  
     * Caller has to ensure that no other failure events are going to occur (e.g. from transient or other factors).
     * 
     * @param alarmMapKey the key of the alarm in the alarm map
     * @return whether or not if an alarm was cleared as result of this call
     */
    public static synchronized boolean manuallyClearEvent( String alarmMapKey )
    {
        if ( alarmMap.get( alarmMapKey ) == null ) 
        {
            log.warn("Cannot manually clear alarm because key was invalid: " + alarmMapKey);
            return false;
        }
        
        GenericAlarm alarm = alarmMap.get( alarmMapKey ).getAlarm();
        
        // A pair can exist without an alarm object, and there is then nothing to clear.
        if (alarm == null) {
              // Do nothing if no alarm created
              return false;    
        }

        try 
        {
            // The clear event is logged only when clearTimerFireCount reports it. The status is
            // still set to CLEARED and true is returned either way.
            if (clearTimerFireCount(alarm)) 
            {
                Object[] args = alarm.getClearEventArgs(); 
                // Event loggers get an empty array instead of null when the alarm supplies no
                // clear arguments.
                args = (args == null) ? new Object[0] : args;
                
                // A JUnit log, when set, takes every clear event in place of the event loggers.
                if ( GenericAlarm.junitLog != null ) {
                    GenericAlarm.junitLog.logEvent( alarm.getClearEventCode(), args );
                }
                else
                {
                    if (alarm.isOperationalEvent())
                    {
                        OperationalEventLogger.logOpEvent( alarm.getClearEventCode(), args );
                    }
                    else
                    {
                        EventLogger.logEvent( alarm.getClearEventCode(), args );
                    }
                }
            }
            alarm.status = GenericAlarm.AlarmStatus.CLEARED;
            return true;
        }
        catch ( Exception e )
        {
            log.error( "Could not manually clear the alarm.  The clearing will have to wait until Alarm timer fires: " + e );
            return false;
        }
    }
    
    /** Cancels all alarm timers. */
    public static synchronized void shutdown()
    {
        log.info( "Cancelling all Alarm Timers." );
        if (timer != null)
        {
            timer.cancelAll();
            // With the timer null, failures and scheduling are ignored until create() runs again.
            // alarmMap and the fire counts are kept.
            timer = null;
        }
    }

    /** Cancels alarm objects for failures associated with the app. */
    public static synchronized void shutdownByApp()
    {
        log.info( "Cancelling Alarm Timers for the Application" );
        
        // Every task returned by the cancel is treated as a GenericAlarm, and its pair is removed
        // by its alarmKey. Fire counts in alarmTimerFireCountMap are left as they are.
        if (timer == null)
        {
            return;
        }
        Set<TimerTask> tasks = timer.cancel();
        
        for ( TimerTask t : tasks ) {
            alarmMap.remove( ((GenericAlarm)t).alarmKey );
        }
        if (log.isFineEnabled() ) {
            log.fine( "Cleaned up " + tasks.size() );
        }
    }
    
    /**
     * The result is a read-only view, not a copy, so it reflects later changes to alarmMap until
     * create() replaces the map.
     */
    public static Map<String,GenericAlarmFailurePair> getAllAlarmInfo()
    {
        // note: wrap the alarmMap in an unmodifiable structure to ensure that users are not popoulating it.
        return Collections.unmodifiableMap( alarmMap );
    }
       
    public static synchronized String printDetails()
    {
        StringBuffer output = new StringBuffer();
        for ( Map.Entry<String,GenericAlarmFailurePair> pair : Collections.unmodifiableMap( alarmMap ).entrySet() )
        {
            output.append( pair.getKey() + ":" + pair.getValue().toString() + "\n" );
        }
        if (timer != null)
        {
            output.append(timer.toString());
        }
        return output.toString();
    }
}
