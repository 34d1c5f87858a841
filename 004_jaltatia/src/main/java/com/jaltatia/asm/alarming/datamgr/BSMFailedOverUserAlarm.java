/*
 * Supplies the fixed settings a PollingAlarm needs for a failed-over BSM condition. The alarm and
 * clear event codes carry no arguments, and there is no warning event. No retries are taken before
 * alarming, so the first report raises it, and once raised it is rechecked every 60,000 ms.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Failed over BSM
 * 
 */
public class BSMFailedOverUserAlarm extends PollingAlarm {

    public Object[] getAlarmEventArgs() {
        return null;
    }

    public EventCode getAlarmEventCode() {
        return AsmLogger.OP_CURE56029;
    }

    public Object[] getClearEventArgs() {
        return null;
    }

    public EventCode getClearEventCode() {
        return AsmLogger.OP_CURE56030;
    }

    public long getPostAlarm_RetryInterval() {
        return 1000 * 60; // 1 minute
    }

    public int getPreAlarm_MaxRetryCount() {
        return 0;
    }

    public long getPreAlarm_RetryInterval() {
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
