package com.jaltatia.collaboration.eventing;

import java.util.List;

/**
 * The contract for the implementation that EventingFactory loads by name. Each static method of
 * EventingFactory forwards to the matching method here with the same arguments, so a signature
 * change must be made in both places. The implementing class must also offer a public static
 * getInstance() taking no arguments, because the factory finds it that way and casts the result to
 * this type. createEventProducer may assume metaData is non-null, since the factory rejects null
 * before calling it; no other argument is checked first.
 */
public interface EventingFactoryDelegate
{

    /**
     * Creates an event producer object associated with a family and type of Eventing Service event, the
     * EventMetaData to be set with the event, and the event body.
     *
     * @param family (mandatory) Family of the event to be produced (e.g. user, device, feature)
     * @param type (mandatory) Type of the event to be produced (e.g. UserCreated)
     * @param metaData Meta-data to be published with the event produced.
     * @param eventBody Structure defining the event data to be delivered with the event.
     * @param version The version of the event being delivered - indicated by version of schema the event body will
     * follow.
     * @return an <code>EventProducer</code> object.
     */
    public EventProducer createEventProducer(String family, String type, EventMetaData metaData,
            String eventBody, String version);

    /**
     * Return a EventSubscriptionAttributes object to the consumer so that it can create and set
     * the subscription attributes specific to the consumer. The same object must be passed in to the Eventing
     * Services subscribe() method.
     *
     * @param family The family of events to subscribe to.
     * @param type The particular type of event to subscribe to.
     *
     * @return an <code>EventSubscriptionAttributes</code> object.
     */
    public EventSubscriptionAttributes createEventSubscriptionAttributes(String family, String type);

    /**
     * Return a EventSubscriptionAttributes object to the consumer so that it can create and set
     * the subscription attributes specific to the consumer. The same object must be passed in to the Eventing
     * Services subscribe() method. <br>
     *
     * @param family The family of events to subscribe to.
     * @param types The list of event types to subscribe to.
     * @return an EventSubscriptionAttributes.
     */

    public EventSubscriptionAttributes createEventSubscriptionAttributes(String family, List<String> types);

    /**
     * Return a EventSubscriptionAttributes object to the consumer so that it can create and set
     * the subscription attributes specific to the consumer. The same object must be passed in to the Eventing
     * Services subscribe() method. <br>
     *
     * @param family The family of events to subscribe to.
     *
     * @return an EventSubscriptionAttributes.
     */

    public EventSubscriptionAttributes createEventSubscriptionAttributes(String family);

    /**
     * A filter is used to refine a subscription, or group of events - for instance only for a particular user.
     *
     * @return an <code>EventFilter</code> object.
     */
    public EventFilter createEventFilter();

    /**
     * Creates a <code>SubscriptionSelectionFilter</code> object which can be used with EventingService.querySubscriptions()
     * to select which subscriptions should be returned by that method.
     *
     * @return the newly-created <code>SubscriptionSelectionFilter</code> object.
     */
    public SubscriptionSelectionFilter createSubscriptionSelectionFilter();

    /**
     * Creates a <code>EventMetaData</code> object for producer-consumer communication.
     *
     * @return the newly-created <code>EventMetaData</code> object.
     */
    public EventMetaData createEventMetaData();

    /**
     * The main entry point to the eventing service used by event listeners.
     */
    public EventingService createEventingService();

    /**
     * Returns a value indicating whether the Eventing Services are ready to run.
     */
    public boolean isEventingReady();

    /**
     * JUnit variable. Only for use in tests.
     */
    public String junit();

}
