/*
 * Pairs an alarm with a failure counter whose updates are serialized on a private lock. Increments
 * are capped at the alarm's getMaxFailuresAllowed unless that returns INFINITE_MAX_LIMIT, and
 * decrements stop at zero.
 */
package com.jaltatia.asm.alarming;

public class GenericAlarmFailurePair {
	public static final int	INFINITE_MAX_LIMIT = -1;
	private GenericAlarm	alarm;
	private int				failureCount;
	private Object			lock;
	private boolean			canReplaceAlarm;

	public GenericAlarmFailurePair(GenericAlarm alarm) {
		this.alarm = alarm;
		// Starts at one, counting the failure that created the pair.
		this.failureCount = 1;
		this.lock = new Object();
		this.canReplaceAlarm = false;
	}

	public GenericAlarm getAlarm() {
		return this.alarm;
	}

	public int getFailureCount() {
		return this.failureCount;
	}

	public void setAlarm(GenericAlarm alarm) {
		this.alarm = alarm;
	}

	public void incFailures(int count) {
		synchronized (this.lock) {
			int max = this.alarm.getMaxFailuresAllowed();
			// An increment that would exceed the cap is dropped whole, not clamped: with max 5 and
			// count 4, incFailures(2) leaves 4.
			if (max == INFINITE_MAX_LIMIT || (this.failureCount + count) <= max) {
				this.failureCount += count;
			}
		}
	}

	public boolean canReplaceAlarm(){
		return this.canReplaceAlarm;
	}

	public void setCanReplaceAlarm(){
		this.canReplaceAlarm = true;
	}

	public void decFailures(int count) {
		synchronized (this.lock) {
			// Decrementing by more than the current count sets it to zero, e.g. 2 minus 3 gives 0.
			if (this.failureCount >= count) {
				this.failureCount -= count;
			} else {
				this.failureCount = 0;
			}
		}
	}

	@Override
	public String toString() {
		return this.alarm.toString() + " - Failures: " + this.failureCount + " time(s).";
	}
}
