package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm class used to raise alerts against Jgroups Keystore file issues.
 *
 */
public class JGroupsKeystoreAlarm extends PollingAlarm {

	/**
	 * The time interval in milliseconds for regular retries when there is no
	 * failure
	 *
	 * @return
	 */
	public long getPreAlarm_RetryInterval() {
		// 1 * 60 * 60 * 1000 = 3,600,000 ms, an hourly check while no failure is present.
		return 1 * 60 * 60 * 1000;
	};

	/**
	 * The time interval in milliseconds to wait between post-failure retries
	 *
	 * @return
	 */
	public long getPostAlarm_RetryInterval() {
		// 15 * 60 * 1000 = 900,000 ms, so once failed the keystore is rechecked every 15 minutes.
		return 15 * 60 * 1000;
	};

	/**
	 * The number of [accelerated?] retries after startup/network status reverts
	 * to OK. Generally we want to alarm as fast as possible, (a) so that the
	 * users know alarming is functional, (b) so there is a 'pre-set' baseline
	 * for this alarm. This value is used to set the waiting period between OFF
	 * and FAILED_FIRST, and the interval between FAILED_FAIL 1 to N-n && N-n+1
	 * to N-1
	 *
	 * @return
	 */
	public int getPreAlarm_MaxRetryCount() {
		// Set to 1, where the other polling alarms in this package use 0.
		return 1;
	};

	public EventCode getWarnEventCode() {
		return null;
	}

	public Object[] getWarnEventArgs() {
		return null;
	}

	/**
	 * @return the alarmEventCode
	 */
	public EventCode getAlarmEventCode() {
		return AsmLogger.OP_CDAO50018;
	}

	/**
	 * Neither the alarm nor the clear event carries arguments.
	 */
	public Object[] getAlarmEventArgs() {
		return null;
	}

	public EventCode getClearEventCode() {
		return AsmLogger.OP_CDAO50019;
	}

	public Object[] getClearEventArgs() {
		return null;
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
}
