package com.jaltatia.collaboration.eventing.families;

/**
 * Contains the definitions of events for the 'Work Assignment' family.
 */
public final class EventFamilyWorkAssignment
{
    /**
     * The 'WorkAssignment' event family name.
     */
    public static final String FAMILY_NAME                      = "WorkAssignment";
    /**
     * Raised when Work is offered to a Service.
     *
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String,
     *      EventSubscriptionAttributes)
     */
    public static final String EVENT_WORK_OFFER           = "WORK_OFFER";

    /**
     * Evaluates to 'WorkAssignment:WORK_OFFER'. It is a compile-time constant, so its value is
     * copied into every caller when they are compiled.
     */
    public static final String EVENT_WORK_OFFER_QUALIFIED = FAMILY_NAME + ":" + EVENT_WORK_OFFER;
    /**
     * Raised Work that has been accepted, but then put into a queue to wait for the next required service to be available
     *
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String,
     *      EventSubscriptionAttributes)
     */
    public static final String EVENT_WORK_QUEUED = "WORK_QUEUED";

    /**
     * Evaluates to 'WorkAssignment:WORK_QUEUED'.
     */
    public static final String EVENT_WORK_QUEUED_QUALIFIED = FAMILY_NAME + ":" + EVENT_WORK_QUEUED;
	
	/**
     * Raised when an error occurs for Work
     *
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String,
     *      EventSubscriptionAttributes)
     */
    public static final String EVENT_WORK_ERROR = "WORK_ERROR";
    
    /**
     * Evaluates to 'WorkAssignment:WORK_ERROR'. Each qualified name must match its short name plus
     * the family prefix.
     */
    public static final String EVENT_WORK_ERROR_QUALIFIED = FAMILY_NAME + ":" + EVENT_WORK_ERROR;

    /*
     * Private constructor to ensure we are never instantiated
     */
    private EventFamilyWorkAssignment()
    {
        // Private since only static members needed.
    }
}
