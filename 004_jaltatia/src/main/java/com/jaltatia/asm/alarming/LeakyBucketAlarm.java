package com.jaltatia.asm.alarming;

/** This class is responsible for the Alarm generated after the major error threshold is exceeded,
 * however it can clear its own failures/errors before logging a failure.  It is dependent upon a timer
 * decrementing every interval of time as implemented by the subclass.
 */
public abstract class LeakyBucketAlarm extends GenericAlarm {
 
	/**
	 * getWarningThreshold returns the minimum warning threshold for the alarm.  When isAtWarningThreshold()
	 * is called this threshold is checked against the failure count to see if this value is reached.
	 * For Leaky bucket, deducting error count is done by the timer so we don't take into account
	 * that here.
	 * @return - The minimum warning threshold for the alarm.
	 */
	public abstract int getWarningThreshold();
	
	/** 
	 * getAlarmThreshold returns the minimum Alarm Threshold at which the alarm will be
	 * fully activated.
	 * @return Minimum AlarmFailureThreshold at which the alarm should be activated.
	 */
	public abstract int getAlarmThreshold();
	
	/** 
	 * getClearThreshold returns the maximum Clear Threshold at which the alarm may be
	 * cleared.
	 * @return - Returns the clear threshold a LeakyBucket Alarm must be cleared to
	 */
	public abstract int getClearThreshold();
	
	/**
	 * Returns the amount to decrement upon firing a timer.
	 * As strange as it looks, this must return a positive number for the logic to work correctly.
	 * @return Amount to decrement the number of failures.
	 */
	public abstract int getDecrementAmount();
	
	/**
	 * @return Returns true if the failure count is at or above the warning threshold but below the alarm threshold.
	 */
	@Override
	public boolean isAtWarningThreshold() {
		// For example, with a warning threshold of 3 and an alarm threshold of 5, counts 3 and 4
		// are warnings, and 5 or more is not a warning.
		int failureCount = GenericAlarmHandler.getFailureCount(this);
		if (failureCount >= getWarningThreshold() && failureCount < getAlarmThreshold() ) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return Returns true if the failure count is at or above the alarm threshold.
	 */
	@Override
	public boolean isAtAlarmThreshold() {
		int failureCount = GenericAlarmHandler.getFailureCount(this);
		// The count is read by key, so it is shared by every instance that resolves to the same
		// key.
		if (failureCount >= getAlarmThreshold()) {
			return true;
		}
		return false;
	}
	
	/**
	 * @return Returns true if the failure count is at or below the clear threshold.
	 */
	@Override
	public boolean canClearAlarm() {
		int failureCount = GenericAlarmHandler.getFailureCount(this);
		// The threshold is inclusive. For example, a clear threshold of 0 clears only once the
		// count has drained to 0 or below.
		if (failureCount <= getClearThreshold()) {
			return true;
		}
		return false;
	}
	
	/**
	 * This is only called by the Timer and is used to decrement the failure count.
	 */
	@Override
	public void timerFired() {
		// Every timer fire drains the bucket by getDecrementAmount(). This timer stays active
		// until clearTimerFireCount() sees no remaining failures.
		GenericAlarmHandler.decFailures(this);
	}
}
