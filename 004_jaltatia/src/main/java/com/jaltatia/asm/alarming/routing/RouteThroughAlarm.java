/*
 * Describes a route-through alarm to the PollingAlarm base class by returning its event codes,
 * message arguments and retry timing. The details come from the RouteThroughException held in the
 * inherited exception field. Pre-alarm retry count and interval are both 0, and isSingularFailure
 * returns true.
 */
package com.jaltatia.asm.alarming.routing;

import com.jaltatia.asm.alarming.PollingAlarm;
import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.core.GUIPages;
import com.jaltatia.asm.core.exceptions.RouteThroughException;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * Route through alarm
 * 
 */
public class RouteThroughAlarm extends PollingAlarm {

    private static final long TIMER_FIRE_INTERVAL =  120000;

    @Override
    public Object[] getAlarmEventArgs() {
        // The cast throws ClassCastException if the stored exception is of any other type;
        // getClearEventArgs makes the same cast.
        RouteThroughException e =  (RouteThroughException) this.exception;
        // The int port becomes its decimal text, so 5060 becomes "5060". It is placed after the
        // ASM name and before the getTrans value and the entity links page name.
        String port = new Integer(e.getPort()).toString();
        return new Object[] {e.getAsmName(), port, e.getTrans(), GUIPages.ENTITY_LINKS.toString()};
    }

    @Override
    public EventCode getAlarmEventCode() {
        return null;
    }

    @Override
    public Object[] getClearEventArgs() {
        RouteThroughException e =  (RouteThroughException) this.exception;
        return new Object[] {e.getAsmName()};
    }

    @Override
    public EventCode getClearEventCode() {
        return AsmLogger.OP_CDAO50023;
    }

    @Override
    public Object[] getWarnEventArgs() {
        return null;
    }

    @Override
    public EventCode getWarnEventCode() {
        return AsmLogger.OP_CDAO50022;
    }

    @Override
    public long getPostAlarm_RetryInterval() {
        // Fixed at 120000, the only non-zero timing value this alarm returns.
        return TIMER_FIRE_INTERVAL;
    }

    @Override
    public int getPreAlarm_MaxRetryCount() {
        return 0;
    }

    @Override
    public long getPreAlarm_RetryInterval() {
        return 0;
    }

    /**
     * Indicates if this alarm is for singular failure on local VM alone.
     * This will ensure the alarming process is not clustered among multiple VMs
     */
    @Override
    public boolean isSingularFailure() {
        return true;
    }
}
