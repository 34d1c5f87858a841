package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm class used to raise a CURE56027 alert against a subscriber that has
 * failed over to a formerly configured SS/PS.
 *
 */
public class ManualFailedOverUserAlarm extends PollingAlarm {

	/**
	 * The number of times the method in the provider should be retried before
	 * reporting on the first Failure When this is 0, there is no pre-failure
	 * retry
	 *
	 * @return
	 */
	public int getPreAlarm_MaxRetryCount() {
		// Zero retries with a zero interval: the first failing poll is reported with no waiting.
		return 0;
	}

	/**
	 * The time interval in milliseconds to wait between pre-failure retries
	 *
	 * @return
	 */
	public long getPreAlarm_RetryInterval() {
		return 0;
	}

	/**
	 * The time interval in milliseconds to wait between post-failure retries
	 *
	 * @return
	 */
	public long getPostAlarm_RetryInterval() {
		// 1 * 60 * 1000 = 60,000 ms between rechecks once the alarm is raised.
		return 1 * 60 * 1000;
	}

	/**
	 * This method reports whether an post-failure retry should result in a
	 * lower severity alarm (singlular) or recurrent alarming
	 *
	 * @return
	 */
	public boolean isSingularFailure() {
		return true;
	}

	/**
	 * Null code and args: this class defines no warning event.
	 */
	@Override
	public EventCode getWarnEventCode() {
		return null;
	}

	@Override
	public Object[] getWarnEventArgs() {
		return null;
	}

	/**
	 * @return the alarmEventCode
	 */
	@Override
	public EventCode getAlarmEventCode() {
		return AsmLogger.OP_CURE56027;
	}

	/**
	 * Neither the alarm nor the clear event takes arguments, so the subscriber is not named in
	 * them.
	 */
	@Override
	public Object[] getAlarmEventArgs() {
		return null;
	}

	@Override
	public EventCode getClearEventCode() {
		return AsmLogger.OP_CURE56028;
	}

	@Override
	public Object[] getClearEventArgs() {
		return null;
	}

}
