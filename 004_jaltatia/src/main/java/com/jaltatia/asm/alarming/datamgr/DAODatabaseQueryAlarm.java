/*
 * Polling alarm for a failing database query. It alarms on the first report, with no pre-alarm
 * retries and no warning, and rechecks every 12 hours. The alarm and clear events both carry the
 * inherited guiPage, and isSingularFailure returns false.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

public class DAODatabaseQueryAlarm extends PollingAlarm {

    // no retries before alarming: the alarm is triggered immediately
    private static final int PRE_ALARM_RETRY_COUNT = 0;
    
    // no pre alarm retry interval
    private static final long PRE_ALARM_RETRY_INTERVAL = 0;

    // retry time after alarming
    private static final long POST_ALARM_RETRY_INTERVAL = 1000 * 60 * 60 * 12; // 1/2 day
    

    public Object[] getAlarmEventArgs() {
        return new Object[] {guiPage};
    }

    public EventCode getAlarmEventCode() {
        return AsmLogger.OP_CDAO50002;
    }

    public Object[] getClearEventArgs() {
        return new Object[] {guiPage};
    }

    public EventCode getClearEventCode() {
        return AsmLogger.OP_CDAO50008;
    }

    public Object[] getWarnEventArgs() {
        return null; 
    }

    public EventCode getWarnEventCode() {
        return null;
    }

    /**
     * 1000 × 60 × 60 × 12 = 43,200,000 ms between post-alarm rechecks.
     */
    public long getPostAlarm_RetryInterval() {
        return POST_ALARM_RETRY_INTERVAL;
    }

    public long getPreAlarm_RetryInterval() {
        return PRE_ALARM_RETRY_INTERVAL;
    }
    
    public int getPreAlarm_MaxRetryCount() {
        return PRE_ALARM_RETRY_COUNT;
    }

    public boolean isSingularFailure() {
        return false;
    }

}
