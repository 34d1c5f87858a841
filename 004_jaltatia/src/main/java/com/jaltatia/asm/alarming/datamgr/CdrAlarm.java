/*
 * Leaky bucket alarm for CDR failures with fixed settings. The base class gets an alarm threshold
 * of 1, a clear threshold of 0, a warning threshold of 0 and a bucket limit of 6, and the timer
 * fires every 300,000 ms. No event carries arguments, and no warning event is defined.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.LeakyBucketAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Leaky bucket alarm for CDR failures.
 */
public class CdrAlarm extends LeakyBucketAlarm {
	
	// 5 minutes in milliseconds
	private final static long ALARM_RETRY_INTERVAL = 1000 * 60 * 5;
	private static int WARNING_THRESHOLD = 0;
	private static int BUCKET_LIMIT_COUNT = 6;
	private static int CLEAR_THRESHOLD = 0;
	private static int ALARM_THRESHOLD = 1;
	/**
	 * Returned by getDecrementAmount on every tick whatever the current failure count, unlike the
	 * count-driven drain of other leaky bucket alarms here.
	 */
	private static int DECREMENT_AMOUNT = 5;
	
	public Object[] getAlarmEventArgs() {
		return null;
	}

	public EventCode getAlarmEventCode() {
		return AsmLogger.OP_CDAO50020;
	}

	public Object[] getClearEventArgs() {
		return null;
	}

	public EventCode getClearEventCode() {
		return AsmLogger.OP_CDAO50021;
	}

	public Object[] getWarnEventArgs() {
		return null;
	}

	public EventCode getWarnEventCode() {
		return null;
	}

	public boolean isSingularFailure() {
		return true;
	}

	@Override
	public int getAlarmThreshold() {
		return ALARM_THRESHOLD;
	}

	@Override
	public int getClearThreshold() {
		return CLEAR_THRESHOLD;
	}

	@Override
	public int getDecrementAmount() {
		return DECREMENT_AMOUNT;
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

}
