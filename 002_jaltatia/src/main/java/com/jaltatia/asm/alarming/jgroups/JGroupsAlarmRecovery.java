/*
 * Decides whether a JGroups alarm can be cleared by reading the queue size of the DDL sending
 * thread it was given; the pre-alarm and post-alarm recovery checks use the same test.
 */
package com.jaltatia.asm.alarming.jgroups;

import com.jaltatia.asm.alarming.GenericAlarm;
import com.jaltatia.asm.alarming.GenericAlarmRecoveryIntf;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLConstants;
import com.jaltatia.asm.datamgr.datadistributionlayer.DDLProcessingThread;

public class JGroupsAlarmRecovery implements GenericAlarmRecoveryIntf {

	private DDLProcessingThread<?> sendingThread;
	
	public JGroupsAlarmRecovery(DDLProcessingThread<?> sendingThread){
		this.sendingThread = sendingThread;
	}
	
	/**
	 * The comparison is strict, so a queue size exactly equal to the threshold still counts as not
	 * clear.
	 */
	private boolean isClear(){
		return sendingThread.getQueueSize() < DDLConstants.QUEUE_CLEAR_ALARM_THRESHOLD;
	}
	
	@Override
	public boolean preAlarmAttemptRecovery(GenericAlarm alarm) {
		return isClear();
	}

	@Override
	public boolean postAlarmAttemptRecovery(GenericAlarm alarm) {
		return isClear();
	}
}
