package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.eventing.families.EventFamilyEventing;

/**
 * Contains the definitions of events for the 'Eventing' family
 * that are for internal use only. Complements {@link EventFamilyEventing}.
 */
public final class EventFamilyEventingInternal
{
    /**
     * Adds no family of its own. The qualified name reuses EventFamilyEventing.FAMILY_NAME and
     * gives 'Eventing:SUBSCRIPTION_OPERATION', with a singular short name.
     */
    private EventFamilyEventingInternal()
    {
    }

    /**
     * @see EventFamilyEventingInternal#EVENT_SUBSCRIPTION_OPERATION
     */
    public static final String EVENT_SUBSCRIPTION_OPERATION = "SUBSCRIPTION_OPERATION";
    /**
     * @see EventFamilyEventingInternal#EVENT_SUBSCRIPTION_OPERATIONS_QUALIFIED
     */
    public static final String EVENT_SUBSCRIPTION_OPERATIONS_QUALIFIED = EventFamilyEventing.FAMILY_NAME + ":"
            + EVENT_SUBSCRIPTION_OPERATION;

}
