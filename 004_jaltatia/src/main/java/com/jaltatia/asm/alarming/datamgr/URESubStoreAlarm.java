/*
 * Configures a leaky-bucket alarm for failures carried by a URESubStoreException. It feeds the
 * LeakyBucketAlarm base a warning threshold of 3, an alarm threshold of 6, a bucket limit of 5, a
 * decrement of 2 and a one-minute timer. Warn and clear events draw user, domain and date text
 * from the inherited exception field, while the alarm code and its arguments are null. Every
 * instance shares the static settings.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.LeakyBucketAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.URESubStoreException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * LeakyBucketAlarm-extended class
 */
public class URESubStoreAlarm extends LeakyBucketAlarm {

    /**
     * 1 * 60 * 1000 yields 60000 ms, one minute, returned by getTimerInterval.
     */
    private static final long ALARM_RETRY_INTERVAL = 1 * 60 * 1000;

    /** After this number of failures, generate a warning */
    private static int WARNING_THRESHOLD = 3;

    /** After this number of failures, generate an alarm */
    private static int ALARM_THRESHOLD = 6;

    /**
     * Returned unchanged by getMaxFailuresAllowed.
     */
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

        // Requires the stored exception to be a URESubStoreException, or the cast throws
        // ClassCastException; a null date makes toString throw NullPointerException.
        URESubStoreException regExc = (URESubStoreException) exception;
        return new Object[] { regExc.getUser(), regExc.getDomain(),
                regExc.getDate().toString() };

    }

    @Override
    public EventCode getClearEventCode() {

        return AsmLogger.OP_CURE56020;
    }

    @Override
    public Object[] getWarnEventArgs() {

        // Produces the same user, domain and date array as the clear event, so both events carry
        // the same arguments.
        URESubStoreException regExc = (URESubStoreException) exception;
        return new Object[] { regExc.getUser(), regExc.getDomain(),
                regExc.getDate().toString() };

    }

    @Override
    public EventCode getWarnEventCode() {

        return AsmLogger.OP_CURE56021;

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
