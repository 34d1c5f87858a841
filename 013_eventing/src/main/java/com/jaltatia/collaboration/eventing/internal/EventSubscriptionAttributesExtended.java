package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.eventing.EventSubscriptionAttributes;
import com.jaltatia.collaboration.eventing.SubscriptionSelectionFilter;

/**
 * Extension for {@link com.jaltatia.collaboration.eventing.EventSubscriptionAttributes} to
 * configure use of the {@link com.jaltatia.collaboration.eventing.SubscriptionSelectionFilter}
 */
public interface EventSubscriptionAttributesExtended extends EventSubscriptionAttributes
{
    /**
     * Sets the {@link com.jaltatia.collaboration.eventing.SubscriptionSelectionFilter}.
     *
     * @param subscriptionSelectionFilter Instance of {@link SubscriptionSelectionFilter}.
     *
     * @return {@link EventSubscriptionAttributesExtended}
     */
    EventSubscriptionAttributesExtended setSubscriptionSelectionFilter(SubscriptionSelectionFilter subscriptionSelectionFilter);

    /**
     * Gets the {@link SubscriptionSelectionFilter} as configured by the consumer.
     *
     * @return {@link SubscriptionSelectionFilter}
     */
    SubscriptionSelectionFilter getSubscriptionSelectionFilter();

    /**
     * Set the unified version flag.
     *
     * @return {@link EventSubscriptionAttributesExtended}
     */
    EventSubscriptionAttributesExtended setUnifiedVersion();

    /**
     * Clear the unified version flag.
     *
     * @return {@link EventSubscriptionAttributesExtended}
     */
    EventSubscriptionAttributesExtended clearUnifiedVersion();

    /**
     * Returns the state of the unified version flag.
     * @return {@code true} if the unified version flag is set
     */
    boolean isUnifiedVersion();
}
