/*
 * Polling alarm raised when the SM identity cannot be resolved. The SMIdentityException in the
 * inherited exception field decides the event codes, by whether an SM name is known. It also sets
 * the pre-alarm interval, by whether the instance was ever resolved. Up to RETRY_COUNT pre-alarm
 * retries run before alarming, and after that the condition is rechecked hourly.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.SMIdentityException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm to trigger when the SM identity cannot be resolved.
 */
public class DAOAsmIdentityAlarm extends PollingAlarm {

    // Scale applied to the pre alarm retry interval while the instance has never been resolved.
    private static final int scaleVal =  3;
    // Try every minute to connect to SM
    private static final long PRE_ALARM_RETRY_INTERVAL = 1000 * 60;
    // Try every hour to connect to SM
    private static final long POST_ALARM_RETRY_INTERVAL = 1000 * 60 * 60;
    /**
     * This field is static and not final. getClearEventCode sets it to 0, and that value then
     * holds for every instance of this class in the process.
     */
    private static int RETRY_COUNT = 10;
    
    protected long getPreAlarmRetryInterval() {
        SMIdentityException smIdEx = (SMIdentityException) exception;
        if (smIdEx.getInstanceEverResolved()) {
            return PRE_ALARM_RETRY_INTERVAL;
        }
        
        // Example: an instance never resolved gives 60,000 × 3 = 180,000 ms, so 10 retries span 30
        // minutes instead of 10.
        return PRE_ALARM_RETRY_INTERVAL*scaleVal;
    }


    public Object[] getAlarmEventArgs() {
        SMIdentityException smIdEx = (SMIdentityException) exception;
        return new Object[] {guiPage, smIdEx.getSMName()};
    }

    public EventCode getAlarmEventCode() {
        SMIdentityException smIdEx = (SMIdentityException) exception;
        // A null SM name selects one alarm code and a named SM the other, and the clear code
        // follows the same split.
        if (smIdEx.getSMName() == null)
            return AsmLogger.OP_CDAO50011;
        else
            return AsmLogger.OP_CDAO50012;
    }

    public Object[] getClearEventArgs() {
        return null;
    }

    public EventCode getClearEventCode() {
        // Fetching the clear code has a side effect: from then on, alarms of this class report a
        // pre-alarm retry count of 0.
        RETRY_COUNT = 0;
        SMIdentityException smIdEx = (SMIdentityException) exception;
        if (smIdEx.getSMName() == null)
            return AsmLogger.OP_CDAO50016;
        else 
            return AsmLogger.OP_CDAO50015;
    }

    public long getPostAlarm_RetryInterval() {
        return POST_ALARM_RETRY_INTERVAL;
    }

    public long getPreAlarm_RetryInterval() {
        return getPreAlarmRetryInterval();
    }
    
    public int getPreAlarm_MaxRetryCount() {
        return RETRY_COUNT;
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
