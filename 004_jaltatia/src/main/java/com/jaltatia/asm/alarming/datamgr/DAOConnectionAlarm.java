/*
 * Polling alarm for lost database connectivity. It retries every 2 seconds over an 8-second
 * window, and each warning reports the retries left. It then alarms and rechecks every minute, and
 * the clear event has no arguments.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

public class DAOConnectionAlarm extends PollingAlarm {

    /**
     * This is the total time allowed before alarming, and the retry count is derived from it.
     */
    private static final long MAX_CONNECTION_ERROR_TIME = 2000 * 4;

    // Try every two seconds to connect to the database.
    private static final long PRE_ALARM_RETRY_INTERVAL = 2000;

    // 60000 ms -> 1 minute for the post alarm retry interval
    private static final long POST_ALARM_RETRY_INTERVAL = 1000 * 60 * 1;

    /**
     * 8,000 / 2,000 = 4 retries, so changing either constant changes the count.
     */
    private static final int PRE_ALARM_RETRY_COUNT = (int) (MAX_CONNECTION_ERROR_TIME / PRE_ALARM_RETRY_INTERVAL);

    public Object[] getAlarmEventArgs() {
        // The alarm event gets an empty array rather than null.
        return new Object[] {};
    }

    public EventCode getAlarmEventCode() {
        return AsmLogger.OP_CDAO50001;
    }

    public Object[] getClearEventArgs() {
        return null;
    }

    public EventCode getClearEventCode() {
        return AsmLogger.OP_CDAO50005;
    }

    public Object[] getWarnEventArgs() {
        // Retries left are based on the inherited timerFireCount: after one fire, 4 − 1 = 3.
        return new Object[] {PRE_ALARM_RETRY_COUNT - timerFireCount};
    }

    public EventCode getWarnEventCode() {
        return AsmLogger.OP_CDAO50004;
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
