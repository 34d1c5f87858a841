package com.jaltatia.collaboration.eventing.families;

/**
 * Defines events in the 'Call' family.
 *
 * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
 */
public final class EventFamilyCall
{

    /**
     * 'Call' family name
     */
    public static final String FAMILY_NAME = "Call";

    /**
     * The event name to be used when the user specifies the event name as a method argument, like
     * {@link EventFamilyCall#EVENT_CALL_ALERTING}
     */
    public static final String EVENT_CALL_OFFERED_FROM_CALLING_PARTY = "CALL_OFFERED_FROM_CALLING_PARTY";
    /**
     * The fully qualified event name, where the family is prepended to the event name, like 'Call:CALL_ALERTING'
     */
    public static final String EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_OFFERED_FROM_CALLING_PARTY;

    /**
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_OFFERING_CALL_TO_CALLED_PARTY = "OFFERING_CALL_TO_CALLED_PARTY";
    /**
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_OFFERING_CALL_TO_CALLED_PARTY_QUALIFIED = FAMILY_NAME + ":" + EVENT_OFFERING_CALL_TO_CALLED_PARTY;

    /**
     * Event signaling call is alerting
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_CALL_ALERTING = "CALL_ALERTING";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_ALERTING_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_ALERTING;

    /**
     * Event signaling call is answered
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_CALL_ANSWERED = "CALL_ANSWERED";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_ANSWERED_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_ANSWERED;

    /**
     * Event signaling call has ended
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_CALL_ENDED = "CALL_ENDED";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_ENDED_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_ENDED;

    /**
     * Event signaling that adding a participant failed
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_ADD_PARTICIPANT_FAILED = "ADD_PARTICIPANT_FAILED";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_ADD_PARTICIPANT_FAILED_QUALIFIED = FAMILY_NAME + ":" + EVENT_ADD_PARTICIPANT_FAILED;

    /**
     * Event signaling a participant has dropped out of a call.
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_PARTICIPANT_DROPPED = "PARTICIPANT_DROPPED";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_DROPPED_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_DROPPED;

    /**
     * Filter for UCID
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String FILTER_UCID = "ucid";
    /**
     * Filter for local call ID
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String FILTER_LOCAL_CID = "callId";

    /**
     * Private constructor
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    private EventFamilyCall()
    {
    }
}
