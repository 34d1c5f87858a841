package com.jaltatia.asm.alarming;

import com.jaltatia.asm.core.AsmSettings;

/** This class is responsible for scheduling the task which will try and clear the cause for the alarm.
 * A concrete example would be if we were trying to maintain an outbound connection: the failed object
 * is polled on every timer interval to check whether it has recovered.
 */
public abstract class PollingAlarm extends GenericAlarm {
 
	/** 
	 * Returns the retry interval for the initial alarm attempt.
	 */
	public abstract long getPreAlarm_RetryInterval();
	
	/**
	 * Returns the retry interval for the long-term solution attempt.
	 */
	public abstract long getPostAlarm_RetryInterval();
	
	/** 
	 * The attempt at a recovery will be taken place 'this' many times before the alarm is raised.
	 * This is NOT used when the AsmSetting is to "Alarm Immediately".
	 * 
	 * @return The cumulative number of times to try a particular task.
	 */
	public abstract int getPreAlarm_MaxRetryCount();
	
	/* ===========================================================
	 * The following methods override the basic timer behavior for
	 * a more complex ability to reattempt an action again after
	 * the getPreAlarm_MaxRetryCount has been met.  It is assumed that the
	 * alarm is not raised before this value has been met.
	 * =========================================================== */
	
	/**
	 * Returns the interval depending on whether the alarm is still within the warning threshold.
	 * @return The next interval this task will fire.
	 */
	@Override
	public long getTimerInterval() {
		// Alarm immediately overrides both subclass intervals with a fixed 1000 ms.
		if (AsmSettings.getAlarmImmediately()) { // Retry once a second
			return 1000L;
		}
		
		// The interval is read when the alarm is scheduled, so it only changes when a new alarm is
		// scheduled.
		if (isAtWarningThreshold()) {
			return getPreAlarm_RetryInterval();
		}
		
		return getPostAlarm_RetryInterval();
	}

	/** Called by the generic alarm handler.  The alarm is within the WARNING range while the timer
	 * has fired fewer times than the maximum retry count.
	 * @return Returns whether or not this alarm is within the WARNING threshold range, as defined by the implementing subclass.
	 */
	@Override
	public boolean isAtWarningThreshold() {
		// -1 means no test override of the retry count.
		int maxRetries = junitAlarmCount == -1 ? getPreAlarm_MaxRetryCount() : junitAlarmCount;
		// This depends on the AsmSettings
		if (AsmSettings.getAlarmImmediately()) {
			// Alarm immediately forces a single retry, regardless of the subclass or test value.
			maxRetries = 1;
		}
		
		// For example, with a maximum of 3, fire counts 0, 1 and 2 are warnings, 3 is the alarm,
		// and 4 or more is neither.
		if (timerFireCount < maxRetries) { 
			return true;
		}
		return false;
	}
	
	/**
	 * Called by the generic alarm handler.  It should return whether or not we are actually at an alarm stage,
	 * which is when the timer has fired exactly the maximum retry count.
	 * @return Returns whether or not this alarm is at the ALARM threshold, as defined by the implementing subclass.
	 */
	@Override
	public boolean isAtAlarmThreshold() {
		int maxRetries = junitAlarmCount == -1 ? getPreAlarm_MaxRetryCount() : junitAlarmCount;
		// This depends on the AsmSettings
		if (AsmSettings.getAlarmImmediately()) {
			maxRetries = 1;
		}
		
		// Equality makes this true for exactly one fire count.
		if (timerFireCount == maxRetries) { 
			return true;
		}
		return false;
	}
	
	/**
	 * Determines whether or not this alarm can be cleared by asking the failed object to attempt a recovery,
	 * using the pre-alarm recovery while below the maximum retry count and the post-alarm recovery afterwards.
	 * 
	 * @return RC - Returns the result of the failed object's recovery attempt, or true if there is no failed object.
	 */
	@Override
	public boolean canClearAlarm() {
		int maxRetries = junitAlarmCount == -1 ? getPreAlarm_MaxRetryCount() : junitAlarmCount;
		// This depends on the AsmSettings
		if (AsmSettings.getAlarmImmediately()) {
			maxRetries = 1;
		}
		
		GenericAlarmRecoveryIntf obj = getFailedObj();
		if (log.isFinestEnabled()) {
			log.finest("canClearAlarm: Checking if we can clear the alarm: " + obj + " " + this.getClass().getSimpleName());
		}
		if (obj == null) {
			// With no failed object to poll, the alarm is always clearable.
			return true;
		}
		
		// Below the maximum retry count the pre-alarm recovery is asked; from the maximum onward
		// the post-alarm recovery is asked.
		if (timerFireCount < maxRetries) { 
			return obj.preAlarmAttemptRecovery(this);
		}
		
		return obj.postAlarmAttemptRecovery(this);
	}
	
	/**
	 * Polling alarms do nothing when the timer fires.
	 */
	@Override
	public void timerFired() {
	}
	
	/**
	 * Returns the maximum number of failures allowed.
	 *      Returns -1 (default) to register no maximum failure count.
	 *      Returns a value >= 0 to identify the maximum number of failures which are allowed to occur before the alarm ignores any future failures.
	 * @return maximum number of failures to be extrapolated
	 */
	@Override
	public int getMaxFailuresAllowed() {
		// -1 sets no cap on the number of failures counted.
		return GenericAlarmFailurePair.INFINITE_MAX_LIMIT;
	}
}
