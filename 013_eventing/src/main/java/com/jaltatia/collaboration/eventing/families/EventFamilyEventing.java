package com.jaltatia.collaboration.eventing.families;

/**
 * Definitions for events in the 'Eventing' family
 */
public final class EventFamilyEventing
{
    /**
     * Never instantiated; the class only holds constants. FAMILY_NAME is also used by
     * EventFamilyEventingInternal to build 'Eventing:SUBSCRIPTION_OPERATION', so renaming it
     * changes those qualified names too. All values are compile-time constants that get inlined
     * into callers, so callers must be recompiled after a change.
     */
    private EventFamilyEventing()
    {
    }

    /**
     * Eventing family name
     */
    public static final String FAMILY_NAME = "Eventing";
    /**
     * @see EventFamilyEventing#EVENT_SUBSCRIPTION_EXPIRING
     */
    public static final String EVENT_SUBSCRIPTION_EXPIRING = "SUBSCRIPTION_EXPIRING";
    /**
     * @see EventFamilyEventing#EVENT_SUBSCRIPTION_EXPIRING_QUALIFIED
     */
    public static final String EVENT_SUBSCRIPTION_EXPIRING_QUALIFIED = FAMILY_NAME + ":" + EVENT_SUBSCRIPTION_EXPIRING;
    /**
     * @see EventFamilyEventing#EVENT_SUBSCRIPTION_STATUS
     */
    public static final String EVENT_SUBSCRIPTION_STATUS = "SUBSCRIPTION_STATUS";
    /**
     * @see EventFamilyEventing#EVENT_SUBSCRIPTION_STATUS_QUALIFIED
     */
    public static final String EVENT_SUBSCRIPTION_STATUS_QUALIFIED = FAMILY_NAME + ":" + EVENT_SUBSCRIPTION_STATUS;
    /**
     * An event has been received.
     */
    public static final String EVENT_RECEIVED = "EVENT_RECEIVED";
    /**
     * @see EventFamilyEventing#EVENT_RECEIVED
     */
    public static final String EVENT_RECEIVED_QUALIFIED = FAMILY_NAME + ":" + EVENT_RECEIVED;

    /**
     * Filter to specify an ack ID
     */
    public static final String FILTER_ACK_ID = "ackId";
    /**
     * Filter to specify the original producer name
     */
    public static final String FILTER_ORIG_PRODUCER_NAME = "originalProducerName";
    /**
     * Filter to specify the original producer version
     */
    public static final String FILTER_ORIG_PRODUCER_VERSION = "originalProducerVersion";

}
