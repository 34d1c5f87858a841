package com.jaltatia.collaboration.eventing;

/**
 * This interface is used to retrieve from the Eventing Service the subscriptions corresponding
 * to the selection criteria set on the object.
 *
 */
public interface SubscriptionSelectionFilter
{
    /**
     * Each setter returns a SubscriptionSelectionFilter so criteria can be chained; obtain one
     * from EventingFactory.createSubscriptionSelectionFilter().
     */
    public SubscriptionSelectionFilter setSubscriptionId(String subscriptionId);

    public SubscriptionSelectionFilter setFamily(String family);

    public SubscriptionSelectionFilter setEventType(String eventType);

    public SubscriptionSelectionFilter setConsumerName(String consumerName);

    public SubscriptionSelectionFilter setConsumerVersion(String consumerVersion);

    public String getSubscriptionId();

    public String getFamily();

    public String getEventType();

    public String getConsumerName();

    public String getConsumerVersion();
}
