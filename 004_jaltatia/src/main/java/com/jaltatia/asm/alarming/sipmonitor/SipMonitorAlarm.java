/*
 * Describes a SIP monitor alarm to the PollingAlarm base class, taking the entity name and status
 * from the SipMonitorException in the inherited exception field. The alarm code depends on that
 * status, while the clear code is fixed and no warn code or arguments are given. Pre-alarm retries
 * are off, and isSingularFailure returns false, so by its own comment the alarming is not kept to
 * the local VM.
 */
package com.jaltatia.asm.alarming.sipmonitor;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.SipMonitorException;
import com.jaltatia.common.logging.helper.EventCode;

public class SipMonitorAlarm extends PollingAlarm {
    private static final long PRE_ALARM_RETRY_INTERVAL = 0;
    /**
     * Returned as the post-alarm retry interval; the two zero values below turn off the pre-alarm
     * phase.
     */
    private static final long POST_ALARM_RETRY_INTERVAL = 15000;
    private static final int PRE_ALARM_RETRY_COUNT = 0;

    @Override
    public Object[] getAlarmEventArgs() {
        // The alarm and clear events carry the same two arguments, entity name then status.
        SipMonitorException e =  (SipMonitorException) this.exception;
        return new Object[] {e.getEntityName(), e.getStatus()};
    }

    @Override
    public EventCode getAlarmEventCode() {
        SipMonitorException.Status status = ((SipMonitorException) this.exception).getStatus();
        // DOWN selects OP_CMON55002 and every other status OP_CMON55001; a null status makes the
        // enum switch throw NullPointerException.
        switch (status) {
        case DOWN:
            return AsmLogger.OP_CMON55002;
        default:
            return AsmLogger.OP_CMON55001;
        }
    }

    @Override
    public Object[] getClearEventArgs() {
        SipMonitorException e =  (SipMonitorException) this.exception;
        return new Object[] {e.getEntityName(), e.getStatus()};
    }

    @Override
    public EventCode getClearEventCode() {
        return AsmLogger.OP_CMON55000;
    }

    @Override
    public long getPostAlarm_RetryInterval() {
        return POST_ALARM_RETRY_INTERVAL;
    }

    @Override
    public int getPreAlarm_MaxRetryCount() {
        return PRE_ALARM_RETRY_COUNT;
    }

    @Override
    public long getPreAlarm_RetryInterval() {
        return PRE_ALARM_RETRY_INTERVAL;
    }

    @Override
    public Object[] getWarnEventArgs() {
        return null;
    }

    @Override
    public EventCode getWarnEventCode() {
        return null;
    }

    @Override
    public String toString() {
        // Shows the same two values as the event arguments, for example SipMonitorAlarm(proxy1,
        // DOWN).
        SipMonitorException e =  (SipMonitorException) this.exception;
        return "SipMonitorAlarm("+e.getEntityName() +", "+e.getStatus()+")";
    }

    /**
     * Indicates if this alarm is for singular failure on local VM alone.
     * This will ensure the alarming process is not clustered among multiple VMs
     */
    @Override
    public boolean isSingularFailure() {
        return false;
    }
}
