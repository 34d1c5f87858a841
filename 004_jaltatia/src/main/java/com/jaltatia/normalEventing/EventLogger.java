package com.jaltatia.normalEventing;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;

import java.util.List;

/**
 * Utility class for logging of events. Developers can use these methods in their code to create an event.
 * 
 *
 */
public class EventLogger {

    /**
     * Logger for this class
     */
    private static Logger log = AsmLogger.getLogger(EventLogger.class);

    /**
     * Create an event.
     * 
     * @param eventCode
     *            The event code
     * @param eventArgs
     *            The event arguments
     */
    public static void logEvent(EventCode eventCode, Object[] eventArgs) {
        // The array is passed through unchanged, null included.
        log.logEvent(eventCode, eventArgs);
    }

    /**
     * Create an event
     * 
     * @param eventCode
     *            The event code
     * @param eventArgs
     *            The event arguments
     */
    public static void logEvent(EventCode eventCode, List<String> eventArgs) {
        // Each element of the list becomes one argument, so each placeholder gets its own value.
        log.logEvent(eventCode, eventArgs == null ? new Object[] { null } : eventArgs.toArray());
    }

    /**
     * Create an event
     * 
     * @param eventCode
     *            The event code
     * @param eventArg
     *            The event argument
     */
    public static void logEvent(EventCode eventCode, String eventArg) {
        log.logEvent(eventCode, new Object[] { eventArg });
    }

    /**
     * Create an event
     * 
     * @param eventCode
     *            The event code
     */
    public static void logEvent(EventCode eventCode) {
        // An empty array is passed rather than null.
        log.logEvent(eventCode, new Object[] {});
    }

    /**
     * Create an event
     * 
     * @param eventCode
     *            The event code
     * @param eventArg
     *            The event argument
     */
    public static void logEvent(EventCode eventCode, Integer eventArg) {
        log.logEvent(eventCode, new Object[] { eventArg });

    }

    /**
     * Replaces the logger for every caller in the process, which is why log is not final.
     */
    public static void setJUnitLogger(Logger logger) {
        log = logger;
    }
}
