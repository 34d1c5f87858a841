package com.jaltatia.collaboration.bus;

/**
 * Bound to one destination through registerResponseListener and called for each matching message.
 */
public interface MessageReceiver {
    /**
     * This method will be called by the collaboration bus when it receives a message that matches the corresponding
     * destination.
     * 
     * @param message The CollaborationBusMessage that the bus has received and routed to this service
     */
    void messageReceived(CollaborationBusMessage message);
}
