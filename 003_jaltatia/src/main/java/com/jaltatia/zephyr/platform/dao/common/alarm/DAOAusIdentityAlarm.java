/*
 * Supplies the settings for a PollingAlarm whose failure is an AUSIdentityException: retry
 * intervals, the retry limit, and the event codes and arguments used to raise and clear the alarm.
 * Each getter that reads the failure casts the inherited exception field to AUSIdentityException,
 * so it assumes that field holds one.
 */
package com.jaltatia.zephyr.platform.dao.common.alarm;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.GUIPages;
import com.jaltatia.common.logging.helper.EventCode;
import com.jaltatia.zephyr.platform.dao.common.exception.AUSIdentityException;

public class DAOAusIdentityAlarm extends PollingAlarm {
    private static final int scaleVal = 3;
    private static final long PRE_ALARM_RETRY_INTERVAL = 1 * 60 * 1000L; // 1 minute
    private static final long POST_ALARM_RETRY_INTERVAL = 60 * 60 * 1000L; // 60 minutes
    /**
     * Static, so every instance shares one value: it starts at 10, and any instance's
     * getClearEventCode sets it to 0 for all of them.
     */
    private static int retryCount = 10;

    /**
     * The interval depends on whether the identity ever resolved: if it did, 60,000 ms (1 minute);
     * if not, scaleVal 3 × 60,000 = 180,000 ms (3 minutes).
     */
    protected long getPreAlarmRetryInterval() {
        AUSIdentityException ausIdEx = (AUSIdentityException) exception;
        if (ausIdEx.getInstanceEverResolved()) {
            return PRE_ALARM_RETRY_INTERVAL;
        } else {
            return scaleVal * PRE_ALARM_RETRY_INTERVAL;
        }
    }

    @Override
    public Object[] getAlarmEventArgs() {
        AUSIdentityException ausIdEx = (AUSIdentityException) exception;
        // Arguments are the GUIPages entry for the failed object and the identity name, which may
        // be null.
        return new Object[] { GUIPages.get(getFailedObj()), ausIdEx.getAUSName() };

    }

    @Override
    public EventCode getAlarmEventCode() {
        AUSIdentityException ausIdEx = (AUSIdentityException) exception;
        // The event code depends on whether the exception carries a name.
        if (ausIdEx.getAUSName() != null) {
            return AsmLogger.OP_CDAO50029;
        } else {
            return AsmLogger.OP_CDAO50028;
        }

    }

    @Override
    public Object[] getClearEventArgs() {
        return null;
    }

    @Override
    public EventCode getClearEventCode() {
        // Clearing has a side effect: it sets the shared pre-alarm retry limit to 0.
        clearRetryCount();
        return AsmLogger.OP_CDAO50030;
    }
    
    private static void clearRetryCount() {
        retryCount = 0;
    }

    @Override
    public long getPostAlarm_RetryInterval() {
        return POST_ALARM_RETRY_INTERVAL;
    }

    @Override
    public int getPreAlarm_MaxRetryCount() {
        return retryCount;
    }

    @Override
    public long getPreAlarm_RetryInterval() {
        return getPreAlarmRetryInterval();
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
    public boolean isSingularFailure() {
        return true;
    }
}
