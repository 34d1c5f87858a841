package com.jaltatia.asm.alarming.datamgr;

import com.jaltatia.asm.alarming.GenericAlarmFailurePair;
import com.jaltatia.asm.alarming.GenericAlarmHandler;
import com.jaltatia.asm.alarming.LeakyBucketAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.exceptions.NoSuchDomainException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Alarm class used to raise alerts against Unknown Domain error that CM returns.
 * This error occurs when user is either assigned to a domain that is no longer available on CM,
 * or the user's domain that hasn't been sync'd over due to some sync issue.
 *
 */
public class NoSuchDomainAlarm extends LeakyBucketAlarm {

    /** After this number of failures, generate a warning */
    private static final int WARNING_THRESHOLD = 0;

    /** After this number of failures, generate an alarm */
    private static final int ALARM_THRESHOLD   = 5;

    /** Amount the failure count goes down on each successful check */
    private static final int DECREMENT_AMOUNT  = 5;

    /** Interval for the timer in Seconds */
    private static final int TIMER_INTERVAL_SECONDS = 1 * 60;

    /**
     * Number of times before issuing warning event
     *
     * @return
     */
    @Override
    public int getWarningThreshold() {
        return WARNING_THRESHOLD;
    }


    /**
     * Number of times before issuing alarm
     *
     * @return
     */
    @Override
    public int getAlarmThreshold() {
        return ALARM_THRESHOLD;
    }

    /**
     * Number of times before clearing alarm
     *
     * @return
     */
    @Override
    public int getClearThreshold() {
        // Both thresholds are 0. With an alarm threshold of 5 and a decrement of 5, one successful
        // check takes a count of 5 back down to 0.
        return WARNING_THRESHOLD; // default these two to the same value
    }

    /**
     * Amount to decrement the failure count on each successful check.
     *
     * @return
     */
    @Override
    public int getDecrementAmount() {
        return DECREMENT_AMOUNT;
    }

    @Override
    public int getMaxFailuresAllowed() {
        // Returns -1, where the other leaky-bucket alarms in this package return a positive bucket
        // limit.
        return GenericAlarmFailurePair.INFINITE_MAX_LIMIT;
    }


    @Override
    public EventCode getWarnEventCode() {
        return null;
    }


    @Override
    public Object[] getWarnEventArgs() {
        return null;
    }

    /**
     * @return the alarmEventCode
     */
    @Override
    public EventCode getAlarmEventCode() {
        return AsmLogger.OP_CURE56031;
    }

    @Override
    public Object[] getAlarmEventArgs() {
        // Reads the exception through getException(), not the field. It must be a
        // NoSuchDomainException, else ClassCastException. The args are the domain name plus the
        // handler's current failure count.
        NoSuchDomainException nsce = (NoSuchDomainException) getException();
        return new Object[] { nsce.getDomainName(),
                GenericAlarmHandler.getFailureCount(this) };
    }

    @Override
    public EventCode getClearEventCode() {
        return AsmLogger.OP_CURE56032;
    }

    @Override
    public Object[] getClearEventArgs() {
        // Clear args hold only the domain name; the failure count is left out.
        NoSuchDomainException nsce = (NoSuchDomainException) getException();
        return new Object[] { nsce.getDomainName() };
    }

    @Override
    public long getTimerInterval() {
        // 60 * 1000 = 60,000 ms, a one-minute timer.
        return TIMER_INTERVAL_SECONDS * 1000;
    }

    @Override
    public boolean isSingularFailure() {
        return false;
    }

}
