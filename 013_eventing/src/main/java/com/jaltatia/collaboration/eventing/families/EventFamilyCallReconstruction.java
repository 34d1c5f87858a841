package com.jaltatia.collaboration.eventing.families;

/**
 * Defines events in the 'CallReconstruction_EAC' family.
 *
 * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
 */
public final class EventFamilyCallReconstruction
{
    /**
     * 'CallReconstruction_EAC' family name
     */
    public static final String     FAMILY_NAME                                 = "CallReconstruction_EAC";

    /**
     * The event name to be used when the user specifies the event name as a method argument, like
     * {@link EventFamilyCallReconstruction#EVENT_CALL_RECONSTRUCTION_STARTED}
     */
    public static final String     EVENT_CALL_RECONSTRUCTION_STARTED          = "CALL_RECONSTRUCTION_STARTED";
    /**
     * The fully qualified event name, where the family is prepended to the event name, like
     * 'CallReconstruction_EAC:CALL_RECONSTRUCTION_STARTED'
     */
    public static final String     EVENT_CALL_RECONSTRUCTION_STARTED_QUALIFIED = FAMILY_NAME + ":"
                                                                                        + EVENT_CALL_RECONSTRUCTION_STARTED;


    /**
     *
     * @see #EVENT_CALL_RECONSTRUCTION_STARTED
     */
    public static final String     EVENT_CALL_RECONSTRUCTED                    = "CALL_RECONSTRUCTED";
    /**
     *
     * @see #EVENT_CALL_RECONSTRUCTION_STARTED_QUALIFIED
     */
    public static final String     EVENT_CALL_RECONSTRUCTED_QUALIFIED          = FAMILY_NAME + ":"
                                                                                        + EVENT_CALL_RECONSTRUCTED;

    /**
     *
     * @see #EVENT_CALL_RECONSTRUCTION_STARTED
     */
    public static final String     EVENT_CALL_NOT_RECONSTRUCTED                = "CALL_NOT_RECONSTRUCTED";
    /**
     *
     * @see #EVENT_CALL_RECONSTRUCTION_STARTED_QUALIFIED
     */
    public static final String     EVENT_CALL_NOT_RECONSTRUCTED_QUALIFIED      = FAMILY_NAME + ":"
                                                                                        + EVENT_CALL_NOT_RECONSTRUCTED;

    /**
     * Protected constructor
     *
     * @see #EVENT_CALL_RECONSTRUCTION_STARTED_QUALIFIED
     */
    protected EventFamilyCallReconstruction()
	{
	}
}
