/*
 * Stand-in for the maker's common logging library (no registry serves it): one log record with
 * where it comes from and its severity.
 */
package com.jaltatia.common.logging.helper;

import java.util.TimeZone;

public class LogRecordJDO
{
    private final String host;
    private final String jdo;
    private final String pid;
    private final String product;
    private final TimeZone timeZone;
    private final Object message;
    private int severity;

    public LogRecordJDO(String host, String jdo, String pid, String product, TimeZone timeZone, Object message)
    {
        this.host = host;
        this.jdo = jdo;
        this.pid = pid;
        this.product = product;
        this.timeZone = timeZone;
        this.message = message;
    }

    public void setSeverity(int severity)
    {
        this.severity = severity;
    }

    @Override
    public String toString()
    {
        return host + " " + pid + " " + product + " " + jdo + " " + timeZone.getID() + " [" + severity + "] " + message;
    }
}
