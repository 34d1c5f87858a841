package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.NoMatchingEntityLinkException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm class used to raise alerts against MissingLinksAlarms
 *
 */
public class NoMatchingEntityLinkAlarm extends PollingAlarm {

	/**
	 * The number of times the method in the provider should be retried before
	 * reporting on the first Failure When this is 0, there is no pre-failure
	 * retry
	 *
	 * @return
	 */
	public int getPreAlarm_MaxRetryCount() {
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
		return false;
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
		return AsmLogger.OP_CDAO50031;
	}

	@Override
	public Object[] getAlarmEventArgs() {
		// The stored exception must be a NoMatchingEntityLinkException with non-null from and to
		// ids, else ClassCastException or NullPointerException. The fifth value, the transport, is
		// passed as returned, without toString.
		NoMatchingEntityLinkException mele = (NoMatchingEntityLinkException) exception;
		return new Object[] { mele.getFromName(),
				mele.getFromId().toString(), mele.getToName(),
				mele.getToId().toString(), mele.getTransport() };
	}

	@Override
	public EventCode getClearEventCode() {
		return AsmLogger.OP_CDAO50032;
	}

	/**
	 * Mirrors the alarm args, so the clear event carries the same five values in the same order.
	 */
	@Override
	public Object[] getClearEventArgs() {
		NoMatchingEntityLinkException mele = (NoMatchingEntityLinkException) exception;
		return new Object[] { mele.getFromName(),
				mele.getFromId().toString(), mele.getToName(),
				mele.getToId().toString(), mele.getTransport() };
	}
}
