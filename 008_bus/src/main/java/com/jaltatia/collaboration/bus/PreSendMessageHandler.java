package com.jaltatia.collaboration.bus;

/**
 * Given to sendMessage and called before routing, so header changes made here affect that send.
 */
public interface PreSendMessageHandler {
    /**
     * Handle a {@link CollaborationBusMessageHeader} before the send of a message occurs. This method is called before
     * routing occurs so that users of the Collaboration Bus can change any header fields out of the ones available in
     * {@link CollaborationBusMessageHeader}.
     * 
     * @param header The header that will be used for sending this message
     */
    public void handle(CollaborationBusMessageHeader header);
}
