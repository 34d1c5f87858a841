package com.jaltatia.collaboration.eventing.families;

/**
 * Defines events in the 'CallIntercepted' family.
 *
 * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
 */
public final class EventFamilyCallIntercepted
{

    /**
     * 'CallIntercepted' family name
     */
    public static final String FAMILY_NAME = "CallIntercepted";

    /**
     * The event name to be used when the user specifies the event name as a method argument, like
     * {@link EventFamilyCallIntercepted#EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY}
     */
    public static final String EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY = "CALL_INTERCEPT_FROM_CALLING_PARTY";
    /**
     * The fully qualified event name, where the family is prepended to the event name, like
     * 'CallIntercepted:CALL_INTERCEPT_FROM_CALLING_PARTY'
     */
    public static final String EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY;

    /**
     *
     * @see #EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY
     */
    public static final String EVENT_CALL_INTERCEPT_TO_CALLED_PARTY = "CALL_INTERCEPT_TO_CALLED_PARTY";
    /**
     *
     * @see #EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_INTERCEPT_TO_CALLED_PARTY_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_INTERCEPT_TO_CALLED_PARTY;

    /**
     * Filter for UCID
     *
     * @see #EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY
     */
    public static final String FILTER_UCID = "ucid";
    /**
     * Filter for local call ID
     *
     * @see #EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY
     */
    public static final String FILTER_LOCAL_CID = "callId";

    /**
     * Private constructor
     *
     * @see #EVENT_CALL_INTERCEPT_FROM_CALLING_PARTY
     */
    private EventFamilyCallIntercepted()
    {
    }
}
