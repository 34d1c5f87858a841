package com.jaltatia.collaboration.eventing.internal;

import com.jaltatia.collaboration.eventing.EventSubscriptionAttributes;
import com.jaltatia.collaboration.eventing.EventingService;

/**
 * An Interface to {@link EventingService} for internal use only.
 *
 */
public interface EventingServiceInternal extends EventingService
{
    /**
     * Queries if subscriptions exists inside Eventing
     * @param family family the subscriptions refer to.
     * @return true if subscriptions exist
     */
    public boolean subscriptionsExistForFamily(String family);

    /**
     * Subscribe for subscription operations concerning an event family. Subscription operations
     * are: (i) subscription requests, (ii) unsubscription requests and (iii) expiration of
     * a subscription requests. Subscriptions operations are feedbacks sent back to the
     * provider of the event family.
     *
     * @param eventSubscriptionAttributes   The attributes for the subscription
     * @return A {@link String} identifying the subscription (could be {@code null}).
     */
    public String subscribeForSubscriptionOperations(EventSubscriptionAttributes eventSubscriptionAttributes);

    /**
     * Reverts the operation performed by
     * {@link EventingServiceInternal#subscribeForSubscriptionOperations(EventSubscriptionAttributes)
     * EventingServiceInternal#subscribeForSubscriptionOperations()}
     * in order to stop receiving subscription operations regarding the event family.
     *
     * @param eventSubscriptionId   The ID of the subscription
     */
    public void unsubscribeFromSubscriptionOperations(String eventSubscriptionId);
}
