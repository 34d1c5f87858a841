package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.MissingEntityLinkException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm class used to raise alerts against ELINMissingLinksAlarms
 *
 */
public class ELINMissingEntityLinksAlarm extends PollingAlarm {

	/**
	 * The number of times the method in the provider should be retried before
	 * reporting on the first Failure When this is 0, there is no pre-failure
	 * retry
	 *
	 * @return
	 */
	@Override
	public int getPreAlarm_MaxRetryCount() {
		return 0;
	}

	/**
	 * The time interval in milliseconds to wait between pre-failure retries
	 *
	 * @return
	 */
	@Override
	public long getPreAlarm_RetryInterval() {
		return 0;
	}

	/**
	 * The time interval in milliseconds to wait between post-failure retries
	 *
	 * @return
	 */
	@Override
	public long getPostAlarm_RetryInterval() {
		// 1 * 60 * 1000 = 60,000 ms, so a raised alarm is rechecked once a minute.
		return 1 * 60 * 1000;
	}

	/**
	 * This method reports whether an post-failure retry should result in a
	 * lower severity alarm (singlular) or recurrent alarming
	 *
	 * @return
	 */
	@Override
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
		return AsmLogger.OP_CSRE52005;
	}

	/**
	 * The stored exception must be a MissingEntityLinkException with non-null from and to ids; any
	 * other type throws ClassCastException, and a null id throws NullPointerException.
	 */
	@Override
	public Object[] getAlarmEventArgs() {
		MissingEntityLinkException mele = (MissingEntityLinkException) exception;
		return new Object[] { mele.getFromName(),
				mele.getFromId().toString(), mele.getToName(),
				mele.getToId().toString() };
	}

	@Override
	public EventCode getClearEventCode() {
		return AsmLogger.OP_CSRE52006;
	}

	/**
	 * Built the same way as the alarm args, so the clear event carries the same four values in the
	 * same order.
	 */
	@Override
	public Object[] getClearEventArgs() {
		MissingEntityLinkException mele = (MissingEntityLinkException) exception;
		return new Object[] { mele.getFromName(),
				mele.getFromId().toString(), mele.getToName(),
				mele.getToId().toString() };
	}
}
