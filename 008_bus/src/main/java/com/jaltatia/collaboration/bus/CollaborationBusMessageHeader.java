package com.jaltatia.collaboration.bus;

/**
 * Read-only view of a message header; it declares only getters. A response is matched to its
 * request when its response-to sequence id equals the request's sequence id. The transaction id
 * stays the same across the messages one message triggers. The respond-to channel names where
 * replies should go, and the in-response-to channel names where a reply to this received message
 * goes.
 */
public interface CollaborationBusMessageHeader {
    /**
     * Get the message type associated with the header.
     * 
     * @return Message type.
     */
    public String getMessageType();

    /**
     * Get the message sequence id associated with the header.
     * 
     * @return Message sequence id.
     */
    public String getMessageSequenceId();

    /**
     * Get the response to sequence id from the header used to filter responses to certain message.
     * 
     * @return Sequence id of the message this one responds to.
     */
    public String getResponseToSequenceId();

    /**
     * Get the transaction id flowing with the message, which enables us to correlate messages triggered due to a
     * message.
     * 
     * @return The transaction id.
     */
    public String getTransactionID();

    /**
     * Get the source user of this message.
     * 
     * @return The source user
     */
    public String getUser();

    /**
     * Get the sender service of this message.
     * 
     * @return The sender service
     */
    public String getSenderService();

    /**
     * Get the sender service version of this message.
     * 
     * @return The sender service version (e.g. 1.0)
     */
    public String getSenderServiceVersion();

    /**
     * Get the channel that response to the corresponding request is sent.
     * 
     * @return Used for responding to other side of the received message.
     */
    public String getInResponseToChannel();

    /**
     * Get the channel where the message is going through to the destination.
     * 
     * @return Used by the collaboration bus to deliver the message to other side.
     */
    public String getDestinationChannel();

    /**
     * Get the name of destination service that the message is going to.
     * 
     * @return Used by the collaboration bus to deliver the message to other side.
     */
    public String getDestinationServiceName();

    /**
     * Get the version of the destination service that the message is going to.
     * 
     * @return Used by the collaboration bus to deliver the message to other side.
     */
    public String getDestinationServiceVersion();

    /**
     * Get the channel that responses to this message should be sent to.
     * 
     * @return Used by the collaboration bus to deliver the message to other side.
     */
    public String getRespondToChannel();
}
