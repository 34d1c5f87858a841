/*
 * Keeps named loggers in the same concurrent map that CommonLogManager holds privately, reached by
 * reflection once when the class loads. getPrivateLogger returns the cached logger for a key, or
 * builds and tags a new one and publishes it. Logging a message builds a record with host, tag,
 * process id and default time zone, then passes the message to log4j. Host name and process id are
 * worked out once and kept in static fields.
 */
package com.jaltatia.common.logging.client;

import com.jaltatia.common.logging.helper.LogRecordJDO;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentMap;

import org.apache.logging.log4j.Level;

public class ExtendedCommonLogger extends com.jaltatia.common.logging.client.Logger
{
    @SuppressWarnings("unchecked")
    protected static ConcurrentMap<String, Logger> extendedLoggerMap = null;
    /**
     * Declared before the static block so that block can already log a failure.
     */
    private static Logger logger = CommonLogManager.getLogger(ExtendedCommonLogger.class.getName());

    static
    {
        try
        {
            // Share the logger cache held privately by CommonLogManager
            Field f = CommonLogManager.class.getDeclaredField("staticLoggerList");
            f.setAccessible(true);
            // If this fails the map stays null, so synchronizing in getPrivateLogger throws, is
            // caught there, and the method returns null.
            ExtendedCommonLogger.extendedLoggerMap = (ConcurrentMap<String, Logger>) f.get(null);
        }
        catch (Exception e)
        {
            logger.error("Exception setting up ExtendedCommonLogger, loggers will not be cached", e);
        }
    }

    private String logJDO = null;
    private static String pid = null;
    private static String hostname = null;

    public ExtendedCommonLogger()
    {
        super();
    }

    public ExtendedCommonLogger(String loggerType)
    {
        super(loggerType);
    }

    public static Logger getPrivateLogger(String loggerKey, String serviceName)
    {
        // Example: key "a" with no service gives name "a"; service "svc" gives name "svc", still
        // cached under "a".
        String loggerName = (serviceName == null ? loggerKey : serviceName);
        try
        {
            Logger logger = null;
            synchronized (extendedLoggerMap)
            {
                // If not found, create a new one.
                logger = extendedLoggerMap.get(loggerKey);
                if (logger == null)
                {
                    logger = new com.jaltatia.collaboration.util.logger.Logger(loggerName);
                    logger.setJDO(loggerName);
                }
                // Add it into the cache.
                Logger existingLogger = extendedLoggerMap.putIfAbsent(loggerKey, logger);
                logger = (existingLogger != null ? existingLogger : logger);
            }
            return logger;
        }
        catch (Exception e)
        {
            logger.error("Error creating logger for " + loggerKey, e);
            return null;
        }
    }

    @Override
    protected final void setJDO(String logJDO)
    {
        super.setJDO(logJDO);
        // A private copy of the tag, read by log when it builds the record.
        this.logJDO = logJDO;
    }

    protected final void log(String fqcn, LogLevel level, Object message, Throwable t)
    {
        LogRecordJDO localLogRecordJDO = new LogRecordJDO(getHostName(), logJDO, getProcessID(), "CESNAPIN", TimeZone
                .getDefault(), message);
        // Severity is the numeric form of the level passed in.
        localLogRecordJDO.setSeverity(level.intLevel());

        Level log4j2level = level.getLo4jLevel();
        log4jLogger.log(log4j2level, message, t);
    }

    protected static String getHostName()
    {
        if (hostname == null)
        {
            // Set before the lookup so a failure is not retried and leaves the empty name.
            hostname = "";
            try
            {
                InetAddress iadd = InetAddress.getLocalHost();
                hostname = iadd.getCanonicalHostName();
            }
            catch (UnknownHostException e)
            {
                logger.error("Error getting hostname", e);
            }
        }
        return hostname;
    }

    protected static String getProcessID()
    {
        if (pid == null)
        {
            pid = "0000";
            try
            {
                // On Linux /proc/self resolves to /proc/<pid>; elsewhere the error leaves "0000".
                pid = new File("/proc/self").getCanonicalFile().getName();
            }
            catch (Exception e)
            {
                logger.error("Error getting process ID", e);
            }
        }
        return pid;
    }

}
