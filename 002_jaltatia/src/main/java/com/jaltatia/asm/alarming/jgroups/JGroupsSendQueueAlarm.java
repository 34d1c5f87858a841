/*
 * Sets up a polling alarm with no pre-alarm retries and a post-alarm retry every two minutes. It
 * has separate event codes for raising and clearing, no warning event, and no arguments for any
 * event.
 */
package com.jaltatia.asm.alarming.jgroups;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

import java.util.concurrent.TimeUnit;

public class JGroupsSendQueueAlarm  extends PollingAlarm {

	/**
	 * Two minutes in milliseconds: 2 * 60 * 1000 = 120000.
	 */
	private static final long TIMER_FIRE_INTERVAL = TimeUnit.MINUTES.toMillis(2);
	
	@Override
	public long getPreAlarm_RetryInterval() {
		return 0; //no pre-retry
	}

	@Override
	public long getPostAlarm_RetryInterval() {
		return TIMER_FIRE_INTERVAL;
	}

	@Override
	public int getPreAlarm_MaxRetryCount() {
		return 0; //no pre-retry
	}

	@Override
	public EventCode getWarnEventCode() {
		return null;
	}

	@Override
	public Object[] getWarnEventArgs() {
		return null;
	}

	@Override
	public EventCode getAlarmEventCode() {
		return AsmLogger.OP_JGRP6003;
	}

	@Override
	public Object[] getAlarmEventArgs() {
		return null;
	}

	@Override
	public EventCode getClearEventCode() {
		return AsmLogger.OP_JGRP6004;
	}

	@Override
	public Object[] getClearEventArgs() {
		return null;
	}

	@Override
	public boolean isSingularFailure() {
		return true;
	}

}
