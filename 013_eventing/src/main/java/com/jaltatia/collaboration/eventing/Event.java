package com.jaltatia.collaboration.eventing;

/**
 * Interface representing an event. Events combine meta data and data
 * for a particular event family and event type.
 *
 */
public interface Event
{
    /**
     * Gets the family of the event. For example 'user'.
     */
    public String getFamily();

    /**
     * Gets the type of this event. For example 'UserCreatedEvent'.
     */
    public String getType();

    /**
     * Gets the qualified type of this event.
     */
    public String getTypeQualified();

    /**
     * Gets the event body as a string.
     */
    public String getPayload();

    /**
     * Gets the version of the event body based on its schema.
     */
    public String getVersion();

    /**
     * Gets the ID of the event.
     */
    public String getEventId();

    /**
     * Gets the subscriptionId as returned to the consumer when subscribed to a set of events.
     */
    public String getSubscriptionId();

    /**
     * Gets the name of the producer of the event.
     */
    public String getProducerName();

    /**
     * Gets the version of the producer. This can be null.
     */
    public String getProducerVersion();

    /**
     * Gets the name of the consumer of the event.
     */
    public String getConsumerName();

    /**
     * Gets the version of the consumer. This can be null.
     */
    public String getConsumerVersion();

    /**
     * Gets any meta data that the producer sent along with the event.
     */
    public EventMetaData getEventMetaData();

    /**
     * Gets the private data that the consumer used, if any, when establishing
     * its subscription.
     */
    public Object getConsumerPrivateData();

    /**
     * Returns the wall-clock time - in milliseconds since the start of the UNIX epoch (1970-01-01T00:00:00Z) -
     * at which the event was created/published.
     */
    public long getPublicationTimestamp();

}
