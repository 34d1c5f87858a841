/*
 * Leaky bucket alarm for calls denied at a location, ticking once an hour. Event arguments come
 * from the CACBwLocException held in the inherited exception field, so that field must hold one
 * before any args getter runs. On each tick getDecrementAmount pulls the failure count from
 * GenericAlarmHandler, stores it for the warning arguments and counts the quiet ticks in a row.
 * canClearAlarm then needs at least one quiet tick on top of the base check.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.alarming.LeakyBucketAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.CACBwLocException;
import com.jaltatia.common.logging.helper.EventCode;

public class CACDeniedCallsAlarm extends LeakyBucketAlarm {
	private static int WARNING_THRESHOLD = 1;
	/**
	 * Integer.MAX_VALUE leaves the bucket effectively without a cap.
	 */
	private static int BUCKET_LIMIT_COUNT = Integer.MAX_VALUE;
	private static int CLEAR_THRESHOLD = 0;
	private static int ALARM_THRESHOLD = 1;
	protected static final long ALARM_RETRY_INTERVAL = 1000 * 60 * 60; // 1 hour timer

	private int lastHourFailures = 0;
	
	public Object[] getAlarmEventArgs() {
		CACBwLocException bwLocExc = (CACBwLocException) exception;
		return new Object[] {bwLocExc.getLocationName()};
	}

	public EventCode getAlarmEventCode() {
		return AsmLogger.OP_CCAC54000;
	}

	public Object[] getClearEventArgs() {
		CACBwLocException bwLocExc = (CACBwLocException) exception;
		return new Object[] {bwLocExc.getLocationName(), "hour"};
	}

	public EventCode getClearEventCode() {
		return AsmLogger.OP_CCAC54002;
	}

	public Object[] getWarnEventArgs() {
		CACBwLocException bwLocExc = (CACBwLocException) exception;
		return new Object[] {bwLocExc.getLocationName(), lastHourFailures, "hour" };
	}

	public EventCode getWarnEventCode() {
		return AsmLogger.OP_CCAC54001;
	}

	public boolean isSingularFailure() {
		return false;
	}

	@Override
	public int getAlarmThreshold() {
		return ALARM_THRESHOLD;
	}

	@Override
	public int getClearThreshold() {
		return CLEAR_THRESHOLD;
	} 
	
	private int numClearIntervals = 0;
	@Override
	public int getDecrementAmount() {
		// The drain equals all failures the handler counted, so 3 failures in the hour drain 3. A
		// count of 0 adds a quiet interval, and any nonzero count resets the run to 0.
		this.lastHourFailures = GenericAlarmHandler.getFailureCount(this);
		if (lastHourFailures == 0) {
			numClearIntervals++;
		} else {
			numClearIntervals = 0;
		}
		return lastHourFailures;
	}

	@Override
	public int getWarningThreshold() {
		return WARNING_THRESHOLD;
	}

	@Override
	public long getTimerInterval() {
		return ALARM_RETRY_INTERVAL;
	}

	@Override
	public int getMaxFailuresAllowed() {
		return BUCKET_LIMIT_COUNT;
	}

	@Override
	public boolean allowToLogCurrentStatus() {
		return true;
	}

	@Override
	public boolean isAtWarningThreshold() {
		// Ties the warning state to the ALARMED status rather than to a bucket level.
		return this.status == GenericAlarm.AlarmStatus.ALARMED;
	}
	
	@Override
	public boolean canClearAlarm() {
		// Example: hourly counts of 2 then 0 give numClearIntervals 0 then 1, so the base check
		// can only clear after the quiet hour.
		return numClearIntervals >= 1 && super.canClearAlarm();
	}
	
}
