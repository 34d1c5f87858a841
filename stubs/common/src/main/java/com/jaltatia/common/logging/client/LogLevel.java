/*
 * Stand-in for the maker's common logging library (no registry serves it): the log levels,
 * each handed on to a log4j2 level.
 */
package com.jaltatia.common.logging.client;

import org.apache.logging.log4j.Level;

public enum LogLevel
{
    FATAL(Level.FATAL), ERROR(Level.ERROR), WARN(Level.WARN), INFO(Level.INFO), FINE(Level.DEBUG), FINER(Level.TRACE),
    FINEST(Level.ALL);

    private final Level level;

    LogLevel(Level level)
    {
        this.level = level;
    }

    public int intLevel()
    {
        return level.intLevel();
    }

    public Level getLo4jLevel()
    {
        return level;
    }
}
