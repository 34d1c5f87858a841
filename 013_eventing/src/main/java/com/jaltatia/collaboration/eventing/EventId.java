package com.jaltatia.collaboration.eventing;

/**
 * This interface captures the tuple of data required to uniquely refer to an event type.
 *
 */
public interface EventId {

    /**
     * Gets the family for the event type. For example if the event type is 'UserCreatedEvent', its family might be 'user'.
     *
     * @return The family for this event type.
     */
    public String getFamily();

    /**
     * Get the name of the event type. For example 'UserCreatedEvent'.
     *
     * @return The name of the event type.
     */
    public String getType();
}
