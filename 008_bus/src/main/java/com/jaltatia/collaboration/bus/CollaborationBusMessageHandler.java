package com.jaltatia.collaboration.bus;

/**
 * Allows a client service to interact with the collaboration bus, sending requests, sending responses, sending
 * events and receiving responses.
 */
public interface CollaborationBusMessageHandler {
    /**
     * Send a collaboration bus message with the user specified in it.
     * 
     * @param messageType Message type - different services may choose to support different API's. This is represented
     * by the messageType attribute in the header of the request message
     * @param destinationService The destination service that the message should be routed to
     * @param data The array of bytes to send as the body of this message
     * @param userAccount Source user
     * 
     * @throws CollaborationBusException If there is an error sending the message
     * @return The {@link CollaborationBusMessageHeader} of the message that was sent
     * 
     */
    public CollaborationBusMessageHeader sendMessage(String messageType, String destinationService, byte[] data,
            String userAccount) throws CollaborationBusException;

    /**
     * Send a collaboration bus message with the user specified in it
     * 
     * @param messageType The message type you want to send (e.g. startSession, query)
     * @param destinationService The destination service that this message should be forwarded to
     * @param data The array of bytes to send as the body of this message
     * @param userAccount The user that this message is for
     * @param handler The {@link PreSendMessageHandler} that will be called before the send of this message
     * @throws CollaborationBusException If there is an error sending the message
     * @return The {@link CollaborationBusMessageHeader} of the message that was sent
     */
    public CollaborationBusMessageHeader sendMessage(String messageType, String destinationService, byte[] data,
            String userAccount, PreSendMessageHandler handler) throws CollaborationBusException;

    /**
     * Send a response to a received message.
     * 
     * @param destination The channel the request came from and the channel the response goes to
     * @param receivedMessageHeader The collaboration bus message header of the message to respond to
     * @param body The body of the response message
     * @throws CollaborationBusException If there is an error sending the response
     * @return CollaborationBusMessageHeader instance that is used to send the message
     */
    public CollaborationBusMessageHeader sendResponse(String destination,
            CollaborationBusMessageHeader receivedMessageHeader, byte[] body) throws CollaborationBusException;

    /**
     * Send an eventing message to a destination user
     *
     * @param messageType The type of eventing message to send e.g. "Notifications"
     * @param destinationService The destination service that this message should be forwarded to
     * @param destinationUser The destination user that should receive this eventing message
     * @param data The array of bytes to send as the body of this eventing message
     * @return The {@link CollaborationBusMessageHeader} of the eventing message that was sent
     * @throws CollaborationBusException If there is an error sending the message
     */
    public CollaborationBusMessageHeader sendEventingMessage(String messageType, String destinationService,
            String destinationUser, byte[] data) throws CollaborationBusException;

    /**
     * This message is used to register a message receiver to process the messages that matches the given destination.
     * 
     * @param destination The channel for which the receiver could associate with messages for processing it further.
     * @param messageReceiver The service object which need to associate for processing the message
     * @throws CollaborationBusException If the receiver cannot be registered
     */
    public void registerResponseListener(String destination, MessageReceiver messageReceiver)
            throws CollaborationBusException;
}
