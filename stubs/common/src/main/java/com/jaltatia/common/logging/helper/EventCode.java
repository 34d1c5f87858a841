/*
 * Stand-in for the maker's common logging library (no registry serves it): an event code with its
 * name space and the level it is logged at.
 */
package com.jaltatia.common.logging.helper;

import com.jaltatia.common.logging.client.LogLevel;

public class EventCode
{
    private final String code;
    private final String nameSpace;
    private final LogLevel level;

    public EventCode(String code, String nameSpace, LogLevel level)
    {
        this.code = code;
        this.nameSpace = nameSpace;
        this.level = level;
    }

    public String getCode()
    {
        return code;
    }

    public String getNameSpace()
    {
        return nameSpace;
    }

    public LogLevel getLevel()
    {
        return level;
    }
}
