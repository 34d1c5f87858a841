package com.jaltatia.collaboration.eventing.internal;

/**
 * Definitions for the Call_EAC family, for use when subscribing for events
 * indicating that a call has been originated.
 */
public final class EventFamilyCallEac
{
	  /**
     * 'Call_EAC' family name
     */
    public static final String FAMILY_NAME                  = "Call_EAC";

    /**
     * The event name to be used when the user specifies the event name as a method argument, like
     * {@link EventFamilyCallEac#EVENT_CALL_ORIGINATED}
     */
    public static final String EVENT_CALL_ORIGINATED   = "CALL_ORIGINATED";
    /**
     * The fully qualified event name, where the family is prepended to the event name, like 'Call_EAC:CALL_ORIGINATED'
     */
    public static final String EVENT_CALL_ORIGINATED_QUALIFIED = FAMILY_NAME
                                                                               + ":"
                                                                               + EVENT_CALL_ORIGINATED;

    /**
     * Filter for call originated event WFD name.
     *
     * @see #EVENT_CALL_ORIGINATED
     */
    public static final String FILTER_WFD_NAME              = "wfd-name";
    /**
     * Filter for call originated event WFD version.
     *
     * @see #EVENT_CALL_ORIGINATED
     */
    public static final String FILTER_WFD_VERSION              = "wfd-version";

    /**
     * Private constructor
     */
    private EventFamilyCallEac()
    {
        // Essentially abstract
    }
}
