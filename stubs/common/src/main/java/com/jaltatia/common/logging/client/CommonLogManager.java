/*
 * Stand-in for the maker's common logging library (no registry serves it): hands out one cached
 * Logger per name. The private map is read by reflection in ExtendedCommonLogger.
 */
package com.jaltatia.common.logging.client;

import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public final class CommonLogManager
{
    private static final ConcurrentMap<String, Logger> staticLoggerList = new ConcurrentHashMap<>();

    private CommonLogManager()
    {
    }

    public static Logger getLogger(String name)
    {
        return staticLoggerList.computeIfAbsent(name, Logger::new);
    }

    public static void initializeJDO(String loggerName, String hostName, String processId, String processName,
            TimeZone timeZone, String productType)
    {
        Logger logger = getLogger(loggerName);
        logger.setJDO(loggerName + "@" + hostName + ":" + processId);
        logger.setProcessName(processName);
        logger.setLogProductType(productType);
    }
}
