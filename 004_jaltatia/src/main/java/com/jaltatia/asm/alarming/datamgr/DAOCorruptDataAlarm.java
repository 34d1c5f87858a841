package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Polling alarm for repeated query failures. Every event carries the guiPage from the base class.
 */
public class DAOCorruptDataAlarm extends PollingAlarm {

    // number of exceptions returned by querying an object before triggering an alarm 
    // to indicate that queries are continually failing
    private static final int NUM_ERRORS_BEFORE_ALARMING = 5;
    
    // retry time is 2 minutes between queries before alarming
    private static final long PRE_ALARM_RETRY_TIME = 120000;

    // retry time is 1 hour between queries after alarming
    private static final long POST_ALARM_RETRY_TIME = 1000 * 60 * 60; 
    

    public Object[] getAlarmEventArgs() {
        return new Object[] {guiPage};
    }

    public EventCode getAlarmEventCode() {
        return AsmLogger.OP_CDAO50003;
    }

    public Object[] getClearEventArgs() {
        return new Object[] {guiPage};
    }

    public EventCode getClearEventCode() {
        return AsmLogger.OP_CDAO50007;
    }

    public Object[] getWarnEventArgs() {
        return new Object[] {guiPage}; 
    }

    public EventCode getWarnEventCode() {
        return AsmLogger.OP_CDAO50006;
    }

    public long getPostAlarm_RetryInterval() {
        return POST_ALARM_RETRY_TIME;
    }

    public long getPreAlarm_RetryInterval() {
        return PRE_ALARM_RETRY_TIME;
    }
    
    /**
     * 5 retries at 2-minute intervals give about 10 minutes of failures before alarming, then
     * hourly retries.
     */
    public int getPreAlarm_MaxRetryCount() {
        return NUM_ERRORS_BEFORE_ALARMING;
    }

    public boolean isSingularFailure() {
        // Not a singular failure, unlike the connection and identity alarms.
        return false;
    }

}
