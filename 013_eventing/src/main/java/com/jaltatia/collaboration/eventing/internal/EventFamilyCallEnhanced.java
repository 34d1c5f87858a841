package com.jaltatia.collaboration.eventing.internal;

/**
 * Defines events in the 'CallEnhanced' family.  This provides additional functionality when compared to the
 * default EventFamilyCall implementation.
 * 
 * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
 */
public final class EventFamilyCallEnhanced
{

    /**
     * 'CallEnhanced' family name
     */
    public static final String FAMILY_NAME = "CallEnhanced";

    /**
     * The event name to be used when the user specifies the event name as a method argument, like
     * {@link EventFamilyCallEnhanced#EVENT_PARTICIPANT_ALERTING}
     */
    public static final String EVENT_CALL_OFFERED_FROM_CALLING_PARTY = "CALL_OFFERED_FROM_CALLING_PARTY";
    /**
     * The fully qualified event name, where the family is prepended to the event name, like 'CallEnhanced:PARTICIPANT_ALERTING'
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
     * Event signaling call offered to a service.
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_CALL_OFFERED_TO_SERVICE = "CALL_OFFERED_TO_SERVICE";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_OFFERED_TO_SERVICE_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_OFFERED_TO_SERVICE;

    /**
     * Event signaling a participant is alerting
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_PARTICIPANT_ALERTING = "PARTICIPANT_ALERTING";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_ALERTING_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_ALERTING;

    /**
     * Event signaling a participant has answered
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String EVENT_PARTICIPANT_ANSWERED = "PARTICIPANT_ANSWERED";
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_ANSWERED_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_ANSWERED;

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
     * Event signalling a call between an originator and target has been intiated
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_CALL_INITIATED = "CALL_INITIATED";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_INITIATED_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_INITIATED;
    
    /**
     * Event signalling a call has been originated
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_CALL_ORIGNATED = "CALL_ORIGINATED";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_ORIGNATED_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_ORIGNATED;
    
    /**
     * Event signalling a participant has been placed on hold
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_PARTICIPANT_HELD = "PARTICIPANT_HELD";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_HELD_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_HELD;
    
    /**
     * Event signalling that placing a participant on hold failed
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_PARTICIPANT_HOLD_FAILED = "PARTICIPANT_HOLD_FAILED";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_HOLD_FAILED_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_HOLD_FAILED;

    /**
     * Event signalling that a participant has been taken off hold
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_PARTICIPANT_UNHELD = "PARTICIPANT_UNHELD";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_UNHELD_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_UNHELD;
    
    /**
     * Event signalling that taking a participant off hold failed
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_PARTICIPANT_UNHOLD_FAILED = "PARTICIPANT_UNHOLD_FAILED";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_UNHOLD_FAILED_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_UNHOLD_FAILED;
    
    /**
     * Event signalling that call has been transferred
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_CALL_TRANSFERRED = "CALL_TRANSFERRED";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_TRANSFERRED_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_TRANSFERRED;
    
    /**
     * Event signalling that the call transfer has failed
     * 
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     *
     */
    
    public static final String EVENT_CALL_TRANSFER_FAILED = "CALL_TRANSFER_FAILED";
	
    /**
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY_QUALIFIED
     */
    public static final String EVENT_CALL_TRANSFER_FAILED_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_TRANSFER_FAILED;

    /**
     * Filter for local call ID
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String FILTER_CALL_ID = "callId";
    
    /**
     * Filter for UCID
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    public static final String FILTER_UCID = "ucid";
    
    /**
     * Private constructor
     *
     * @see #EVENT_CALL_OFFERED_FROM_CALLING_PARTY
     */
    private EventFamilyCallEnhanced()
    {
    }
}
