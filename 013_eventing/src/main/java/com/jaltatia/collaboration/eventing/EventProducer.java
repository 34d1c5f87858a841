package com.jaltatia.collaboration.eventing;

/**
 * This interface defines a method for publishing parametrized event messages.
 *
 */
public interface EventProducer
{
    /**
     * Publishes an event of the type corresponding to this producer, according to
     * the rules of the underlying Eventing Service.
     */
    public void publish();
}
