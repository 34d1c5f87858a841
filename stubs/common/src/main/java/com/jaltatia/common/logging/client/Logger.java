/*
 * Stand-in for the maker's common logging library (no registry serves it): a logger that hands
 * each record on to log4j2. Only the members the project calls.
 */
package com.jaltatia.common.logging.client;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;

import com.jaltatia.common.logging.helper.EventCode;

public class Logger
{
    private static final String FQCN = Logger.class.getName();

    protected org.apache.logging.log4j.Logger log4jLogger;
    private String jdo;
    private String productType;
    private String processName;

    public Logger()
    {
        this(LogManager.ROOT_LOGGER_NAME);
    }

    public Logger(String loggerType)
    {
        log4jLogger = LogManager.getLogger(loggerType);
    }

    public static Logger getLogger(Class<?> clazz)
    {
        return CommonLogManager.getLogger(clazz.getName());
    }

    protected void setJDO(String jdo)
    {
        this.jdo = jdo;
    }

    public void setLogProductType(String productType)
    {
        this.productType = productType;
    }

    public void setProcessName(String processName)
    {
        this.processName = processName;
    }

    protected void log(String fqcn, LogLevel level, Object message, Throwable t)
    {
        log4jLogger.log(level.getLo4jLevel(), message, t);
    }

    public boolean isEnabledFor(LogLevel level)
    {
        return log4jLogger.isEnabled(level.getLo4jLevel());
    }

    public void fatal(Object message)
    {
        log(FQCN, LogLevel.FATAL, message, null);
    }

    public void fatal(Object message, Throwable t)
    {
        log(FQCN, LogLevel.FATAL, message, t);
    }

    public void error(Object message)
    {
        log(FQCN, LogLevel.ERROR, message, null);
    }

    public void error(Object message, Throwable t)
    {
        log(FQCN, LogLevel.ERROR, message, t);
    }

    public void warn(Object message)
    {
        log(FQCN, LogLevel.WARN, message, null);
    }

    public void warn(Object message, Throwable t)
    {
        log(FQCN, LogLevel.WARN, message, t);
    }

    public void info(Object message)
    {
        log(FQCN, LogLevel.INFO, message, null);
    }

    public void info(Object message, Throwable t)
    {
        log(FQCN, LogLevel.INFO, message, t);
    }

    public void fine(Object message)
    {
        log(FQCN, LogLevel.FINE, message, null);
    }

    public void fine(Object message, Throwable t)
    {
        log(FQCN, LogLevel.FINE, message, t);
    }

    public void finer(Object message)
    {
        log(FQCN, LogLevel.FINER, message, null);
    }

    public void finer(Object message, Throwable t)
    {
        log(FQCN, LogLevel.FINER, message, t);
    }

    public void finest(Object message)
    {
        log(FQCN, LogLevel.FINEST, message, null);
    }

    public void finest(Object message, Throwable t)
    {
        log(FQCN, LogLevel.FINEST, message, t);
    }

    public boolean isInfoEnabled()
    {
        return isEnabledFor(LogLevel.INFO);
    }

    public boolean isFineEnabled()
    {
        return isEnabledFor(LogLevel.FINE);
    }

    public boolean isFinerEnabled()
    {
        return isEnabledFor(LogLevel.FINER);
    }

    public boolean isFinestEnabled()
    {
        return isEnabledFor(LogLevel.FINEST);
    }

    public void logEvent(EventCode eventCode, Object... args)
    {
        logEvent(eventCode, null, args);
    }

    public void logEvent(EventCode eventCode, Throwable t, Object... args)
    {
        log(FQCN, eventCode.getLevel(), eventCode.getNameSpace() + " " + eventCode.getCode() + " "
                + Arrays.toString(args) + (productType == null ? "" : " product=" + productType)
                + (processName == null ? "" : " process=" + processName) + (jdo == null ? "" : " jdo=" + jdo), t);
    }
}
