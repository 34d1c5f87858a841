/*
 * Configures a leaky-bucket alarm for failures carried by a URESubAuthException. It supplies the
 * LeakyBucketAlarm base with warn at 5, alarm at 11, a bucket limit of 10, a decrement of 1 and a
 * one-minute timer. Only the warn and clear events have codes. Both build their arguments from the
 * inherited exception field as user, domain and date text, while the alarm code and arguments stay
 * null. The static values are common to every instance.
 */
package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.LeakyBucketAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.URESubAuthException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * LeakyBucketAlarm-extended class
 */
public class URESubAuthAlarm extends LeakyBucketAlarm {

    /**
     * 1 * 60 * 1000 equals 60000 ms, one minute, passed back by getTimerInterval.
     */
    private static final long ALARM_RETRY_INTERVAL = 1 * 60 * 1000;

    /** After this number of failures, generate a warning */
    private static int WARNING_THRESHOLD = 5;

    /** After this number of failures, generate an alarm */
    private static int ALARM_THRESHOLD = 11;

    /**
     * Returned unchanged by getMaxFailuresAllowed.
     */
    private static int BUCKET_LIMIT_COUNT = 10;

    /** Clear the alarm when the failure count goes down to this number */
    private static int CLEAR_THRESHOLD = 0;
    private static int DECREMENT_AMOUNT = 1;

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

        // Casts the inherited exception; anything other than a URESubAuthException throws
        // ClassCastException, and a null date fails at toString with NullPointerException.
        URESubAuthException regAuthExc = (URESubAuthException) exception;
        return new Object[] { regAuthExc.getUser(), regAuthExc.getDomain(),
                regAuthExc.getDate().toString() };

    }

    @Override
    public EventCode getClearEventCode() {

        return AsmLogger.OP_CURE56017;
    }

    @Override
    public Object[] getWarnEventArgs() {

        // Mirrors getClearEventArgs, giving the warn event the same user, domain and date
        // arguments.
        URESubAuthException regAuthExc = (URESubAuthException) exception;
        return new Object[] { regAuthExc.getUser(), regAuthExc.getDomain(),
                regAuthExc.getDate().toString() };

    }

    @Override
    public EventCode getWarnEventCode() {

        return AsmLogger.OP_CURE56018;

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
