package com.jaltatia.collaboration.bus;

/**
 * A single message sent through the collaboration bus. A {@link CollaborationBusMessage} consists of a header (see
 * {@link CollaborationBusMessageHeader}) containing information about the message like its type, and an array of
 * bytes in the body.
 */
public interface CollaborationBusMessage {
    /**
     * Get the header of this message.
     * 
     * @return The {@link CollaborationBusMessageHeader} of this message
     */
    public CollaborationBusMessageHeader getHeader();

    /**
     * Get the body of this message.
     * 
     * @return An array of bytes representing this message's body
     */
    public byte[] getBody();
}
