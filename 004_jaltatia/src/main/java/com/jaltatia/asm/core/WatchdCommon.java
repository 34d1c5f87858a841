package com.jaltatia.asm.core;

import com.jaltatia.common.logging.client.Logger;
import com.jaltatia.watchd.jft.WdException;
import com.jaltatia.watchd.jft.WdHeartBeat;

/**
 * Common functions used with watchd.
 */
public class WatchdCommon {
    private final static Logger log = AsmLogger.getLogger(WatchdCommon.class);

    /**
     * This convenience function lets watchd know that an application has completed its
     * initialization by sending a heartbeat with "0".
     * 
     * @param wdAppName
     *            is the watchd name of the application
     */
    public static void initializationComplete(String wdAppName) {
        final String fcn_name = "initializationComplete";

        // Opens a heartbeat connection for this application name; it is closed below whatever the
        // send does.
        WdHeartBeat wdHB = new WdHeartBeat(wdAppName);

        try {
            // A heartbeat of 0 signals that initialization is complete.
            wdHB.Send(0);
        } catch (WdException e) {
            log.error(fcn_name + ": received WdException sending heartbeat to watchd", e);
        }

        try {
            // Attempted even when Send failed.
            wdHB.Close();
        } catch (WdException e) {
            log.error(fcn_name + ": received exception closing heartbeat connection", e);
        }

        // Logged on every path, even when Send or Close failed.
        log.info(fcn_name + ": notified watchd that application \"" + wdAppName + "\" is initialized");
    }
}
