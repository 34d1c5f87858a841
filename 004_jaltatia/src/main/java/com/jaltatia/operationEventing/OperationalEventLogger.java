package com.jaltatia.operationEventing;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.common.logging.helper.EventCode;

/**
 * This class provides a utility method for logging operational events.
 *
 *
 */
public class OperationalEventLogger {

    /**
     * Logger for Operational Events
     */
    private static final Logger log = AsmLogger.getLogger(OperationalEventLogger.class);

    /**
     * Create an event.
     *
     * @param eventCode
     *      The event code
     * @param eventArgs
     *      The event arguments
     */
    public static void logOpEvent(EventCode eventCode, Object[] eventArgs) {

        // The array is passed to the logger unchanged, null included; only the logger category
        // differs from EventLogger.
        log.logEvent(eventCode, eventArgs);
    }

}
