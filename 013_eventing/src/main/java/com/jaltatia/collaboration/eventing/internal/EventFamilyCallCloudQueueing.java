package com.jaltatia.collaboration.eventing.internal;

/**
 * Defines events for the 'CallCloudQueueing' family. This family of events
 * allows a service to track a call through multiple agents before it is
 * served by a specific agent.
 * 
 * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
 */

public final class EventFamilyCallCloudQueueing {

    /**
     * 'CallCloudQueueing' family name
     */
    public static final String FAMILY_NAME = "CallCloudQueueing";
    
    /**
     * The event name to be used when the user specifies the event name as a method argument, like
     * {@link EventFamilyCallCloudQueueing#EVENT_CALL_OFFERED_TO_SERVICE}
     */
    public static final String EVENT_CALL_OFFERED_TO_SERVICE = "CALL_OFFERED_TO_SERVICE";
    
    /**
     * The fully qualified event name, where the family is prepended to the event name, like 'CallCloudQueueing:CALL_OFFERED_TO_SERVICE'
     */
    public static final String EVENT_CALL_OFFERED_TO_SERVICE_QUALIFIED = FAMILY_NAME + ":" + EVENT_CALL_OFFERED_TO_SERVICE;

    /**
     * Event signaling a participant has dropped out of a call.
     *
     * @see #EVENT_CALL_OFFERED_TO_SERVICE
     */
    public static final String EVENT_PARTICIPANT_DROPPED = "PARTICIPANT_DROPPED";
    /**
     * @see #EVENT_CALL_OFFERED_TO_SERVICE_QUALIFIED
     */
    public static final String EVENT_PARTICIPANT_DROPPED_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANT_DROPPED;
    
    /**
     * Filter for local call ID
     *
     * @see #EVENT_CALL_OFFERED_TO_SERVICE
     */
    public static final String FILTER_CALL_ID = "callId";

    /**
     * Filter for UCID
     *
     * @see #EVENT_CALL_OFFERED_TO_SERVICE
     */
    public static final String FILTER_UCID = "ucid";

    /**
     * Never instantiated. PARTICIPANT_DROPPED, callId and ucid are the same strings used by the
     * Call families. Only the 'CallCloudQueueing:' prefix tells these qualified names apart, so
     * subscribers must use the qualified form to pick this family.
     */
    private EventFamilyCallCloudQueueing()
    {
        // Essentially abstract
    }
}
