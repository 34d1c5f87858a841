package com.jaltatia.collaboration.util.logger;

import com.jaltatia.common.logging.client.LogLevel;
import com.jaltatia.commons.lang.ArgAssert;

/**
 * Event code to be specifically logged by Logger.  This definition mirrors the
 * logging.helper.EventCode.  The maximum length of an eventString is 32.
 */
public class EventCode
{

    private final com.jaltatia.common.logging.helper.EventCode commonEventCode;


    /** 
     * Constructor for event code.
     * @param eventString The event string part of eventCode.
     * @param nameSpace The name space part of eventCode ties the event to an application
     */
    public EventCode(String eventString, String nameSpace)
    {
        // Nulls are rejected first, before length() is called on the string.
        ArgAssert.assertNotNull(eventString, "eventString");
        ArgAssert.assertNotNull(nameSpace, "nameSpace");

        int maxEventStringLength = 32;
        // The limit is inclusive: 32 characters are accepted and 33 are rejected. The name space
        // has no length check.
        if (eventString.length() > maxEventStringLength)
        {
            throw new IllegalArgumentException("The maximum size of eventString is 32 characters only.");
        }

        // Always built with INFO, because only the code and name space are kept here.
        commonEventCode = new com.jaltatia.common.logging.helper.EventCode(eventString, nameSpace, LogLevel.INFO); // The log level is not used, but is needed by logging.helper
    }


    /**
     * @return the eventCode
     */
    public final String getCode()
    {
        return commonEventCode.getCode();
    }


    /**
     * @return the nameSpace
     */
    public final String getNameSpace()
    {
        return commonEventCode.getNameSpace();
    }

    /**
     * The hashcode for this class is the sum of the hashCode
     * of each member variable.
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public final int hashCode()
    {
        // Equal code and name space give equal hashes, matching equals. Because a sum ignores
        // order, code "a" with name space "b" collides with code "b" with name space "a".
        return getCode().hashCode() + getNameSpace().hashCode();
    }

    /**
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public final boolean equals(Object eventCode)
    {
        if (this == eventCode)
        {
            return true;
        }

        // Exact class match: an instance of a subclass never equals a plain EventCode. The methods
        // are final, so a subclass cannot change this.
        if ((eventCode == null) || eventCode.getClass() != this.getClass())
        {
            return false;
        }

        EventCode that = (EventCode) eventCode;
        return that.getCode().equals(this.getCode()) && that.getNameSpace().equals(this.getNameSpace());
    }

    /**
     * @see java.lang.Object#toString()
     */
    @Override
    public final String toString()
    {
        // Only the code is returned, so two events that differ only in name space print the same.
        return commonEventCode.getCode();
    }


    final com.jaltatia.common.logging.helper.EventCode getCommonEventCode()
    {
        return commonEventCode;
    }

}
