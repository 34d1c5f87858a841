/*
 * Polling alarm for a failure reaching an Asset Manager. It alarms at once with the asset IP from
 * the SMAssetIdentityException in the inherited exception field, then rechecks every 12 hours. The
 * clear event has no arguments, and there is no warning.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.SMAssetIdentityException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm to trigger when having a problem communicating with an Asset Manager.
 */
public class DAOAssetIdentityAlarm extends PollingAlarm {

    // Try every 12 hours to connect to SM
    private static final long POST_ALARM_RETRY_INTERVAL = 1000 * 60 * 60 * 12;
    
    public Object[] getAlarmEventArgs() {
        SMAssetIdentityException smIdEx = (SMAssetIdentityException) exception;
        // The cast throws ClassCastException if the held exception is of any other type.
        return new Object[] {smIdEx.getAssetIp()};
    }

    public EventCode getAlarmEventCode() {
        return AsmLogger.OP_CDAO50013;
    }

    public Object[] getClearEventArgs() {
        return null;
    }

    public EventCode getClearEventCode() {
        return AsmLogger.OP_CDAO50017;
    }

    /**
     * 1000 × 60 × 60 × 12 = 43,200,000 ms between rechecks.
     */
    public long getPostAlarm_RetryInterval() {
        return POST_ALARM_RETRY_INTERVAL;
    }

    public long getPreAlarm_RetryInterval() {
        return 0;
    }
    
    public int getPreAlarm_MaxRetryCount() {
        return 0;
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


}
