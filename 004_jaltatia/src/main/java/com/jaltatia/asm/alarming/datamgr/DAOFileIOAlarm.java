/*
 * Polling alarm for file I/O failures on a data object. Up to 5 retries run 288 minutes apart
 * before alarming, each warning with the failed object's class name and the retries left. After
 * alarming it rechecks once a day, and the inherited getFailedObjectClassName names the object in
 * every event.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

public class DAOFileIOAlarm extends PollingAlarm {

    /**
     * 5 retries × 288 minutes = 1,440 minutes, so the alarm comes about a day after the first
     * failure.
     */
    private static final int PRE_ALARM_RETRY_COUNT = 5;

    // 1440 minutes -> 24 hours - try once every day
    private static final long POST_ALARM_RETRY_INTERVAL = 1000 * 60 * 60 * 24;
    
    // 288 minutes -> 4.8 hours for a total of ~ 24 hours for PRE_ALARM retries
    private static final long PRE_ALARM_RETRY_INTERVAL = 1000 * 60 * 288;

    public Object[] getAlarmEventArgs() {
        return new Object[] { getFailedObjectClassName() };
    }

    public EventCode getAlarmEventCode() {
        return AsmLogger.OP_CDAO50009;
    }

    public Object[] getClearEventArgs() {
        return new Object[] { getFailedObjectClassName() };
    }

    public EventCode getClearEventCode() {
        return AsmLogger.OP_CDAO50010;
    }

    public Object[] getWarnEventArgs() {
        // Example: after 2 timer fires the warning shows 5 − 2 = 3 retries left.
        return new Object[] { getFailedObjectClassName(), (PRE_ALARM_RETRY_COUNT - timerFireCount) };
    }

    public EventCode getWarnEventCode() {
        return AsmLogger.OP_CDAO50014;
    }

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
        return true;
    }

}
