package com.jaltatia.collaboration.eventing;

/**
 * Any class which wishes to receive asynchronous notification about new events which result from its
 * subscriptions must implement this interface and annotate it with @TheEventListener.
 *
 */
public interface EventListener {
    /**
     * The SPI for reporting event notifications.
     *
     * @param event The subscribed-for event.
     */
    public void eventReceived(Event event);

}
