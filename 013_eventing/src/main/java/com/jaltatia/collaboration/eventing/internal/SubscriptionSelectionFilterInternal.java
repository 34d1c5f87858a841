package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.eventing.SubscriptionSelectionFilter;

/**
 * Extension for {@link com.jaltatia.collaboration.eventing.SubscriptionSelectionFilter} provides additional
 * information on where target applications are allowed to deliver events over (either their local scope or the complete system).
 */
public interface SubscriptionSelectionFilterInternal extends SubscriptionSelectionFilter
{
    /**
     * Will return the global subscription Id if set.
     *
     * @return The global Id of the subscription or {@code null}
     */
    public String getGlobalSubscriptionId();

    /**
     * Sets the global subscription Id.
     *
     * @param globalSubscriptionId The ID of the subscription
     *
     * @return {@link SubscriptionSelectionFilterInternal}
     */
    public SubscriptionSelectionFilterInternal setGlobalSubscriptionId(String globalSubscriptionId);

    /**
     * Will return {@code true} if the subscription is visible out of the local scope.
     *
     * @return {@code true} if the subscription wants to get events delivered from other replicas,
     *         {@code false} otherwise.
     */
    public boolean isSubscriptionGloballyVisible();
}
