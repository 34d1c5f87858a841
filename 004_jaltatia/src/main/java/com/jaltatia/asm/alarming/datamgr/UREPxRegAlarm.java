/*
 * Configures a leaky-bucket alarm for failures carried by a UREPxRegException, handing its
 * thresholds, bucket limit, decrement step and timer interval to the LeakyBucketAlarm base through
 * the overridden getters. Warn and clear events both take their arguments from the inherited
 * exception field: user, domain and date text. The alarm event code and its arguments are both
 * null. The tuning values are static fields, so every instance of this class shares them.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.LeakyBucketAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.UREPxRegException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * LeakyBucketAlarm-extended class
 */
public class UREPxRegAlarm extends LeakyBucketAlarm {

    /**
     * 5 * 1 * 60 * 1000 comes to 300000 ms, five minutes, which getTimerInterval returns.
     */
    private static final long ALARM_RETRY_INTERVAL = 5 * 1 * 60 * 1000;

    /** After this number of failures, generate a warning */
    private static int WARNING_THRESHOLD = 4;

    /** After this number of failures, generate an alarm */
    private static int ALARM_THRESHOLD = 6;

    private static int BUCKET_LIMIT_COUNT = 5;

    /** Clear the alarm when the failure count goes down to this number */
    private static int CLEAR_THRESHOLD = 0;
    private static int DECREMENT_AMOUNT = 2;

    @Override
    public Object[] getAlarmEventArgs() {
        return null;
    }

    @Override
    public EventCode getAlarmEventCode() {
        return null;
    }

    @Override
    public Object[] getClearEventArgs() {

        // The cast needs the stored exception to be a UREPxRegException, or it throws
        // ClassCastException; a null date makes the toString call throw NullPointerException.
        UREPxRegException regExc = (UREPxRegException) exception;
        return new Object[] { regExc.getUser(), regExc.getDomain(),
                regExc.getDate().toString() };

    }

    @Override
    public EventCode getClearEventCode() {

        return AsmLogger.OP_CURE56009;
    }

    @Override
    public Object[] getWarnEventArgs() {

        // Builds the same user, domain and date array as getClearEventArgs, so the warn and clear
        // events get matching arguments.
        UREPxRegException regExc = (UREPxRegException) exception;
        return new Object[] { regExc.getUser(), regExc.getDomain(),
                regExc.getDate().toString() };

    }

    @Override
    public EventCode getWarnEventCode() {

        return AsmLogger.OP_CURE56010;

    }

    @Override
    public int getAlarmThreshold() {
        return ALARM_THRESHOLD;
    }

    @Override
    public int getClearThreshold() {
        return CLEAR_THRESHOLD;
    }

    @Override
    public int getDecrementAmount() {
        return DECREMENT_AMOUNT;
    }

    @Override
    public int getWarningThreshold() {
        return WARNING_THRESHOLD;
    }

    @Override
    public long getTimerInterval() {
        return ALARM_RETRY_INTERVAL;
    }

    @Override
    public int getMaxFailuresAllowed() {

        return BUCKET_LIMIT_COUNT;
    }

    @Override
    public boolean isSingularFailure() {

        return false;
    }

}
