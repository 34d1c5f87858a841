/*
 * Stand-in for the service platform's collaboration bus (the host's transport is not available):
 * an in-process bus. A receiver registered for a destination gets every request, response and
 * eventing message sent to that destination by any handler in this JVM, in the sender's thread.
 */
package com.jaltatia.collaboration.bus;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CollaborationBusMessageHandlerImpl implements CollaborationBusMessageHandler {

    private static final Map<String, MessageReceiver> RECEIVERS = new ConcurrentHashMap<>();

    private final String serviceName;
    private final String serviceVersion;
    private final Set<String> ownDestinations = ConcurrentHashMap.newKeySet();

    public CollaborationBusMessageHandlerImpl(String serviceName, String serviceVersion) {
        this.serviceName = serviceName;
        this.serviceVersion = serviceVersion;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceVersion() {
        return serviceVersion;
    }

    /** Removes the receivers this handler registered. */
    public void close() {
        ownDestinations.forEach(RECEIVERS::remove);
        ownDestinations.clear();
    }

    @Override
    public CollaborationBusMessageHeader sendMessage(String messageType, String destinationService, byte[] data,
            String userAccount) throws CollaborationBusException {
        return sendMessage(messageType, destinationService, data, userAccount, null);
    }

    @Override
    public CollaborationBusMessageHeader sendMessage(String messageType, String destinationService, byte[] data,
            String userAccount, PreSendMessageHandler handler) throws CollaborationBusException {
        Header header = new Header(messageType, null, UUID.randomUUID().toString(), userAccount, destinationService,
                null, serviceName);
        if (handler != null) {
            handler.handle(header);
        }
        return deliver(header, data);
    }

    @Override
    public CollaborationBusMessageHeader sendResponse(String destination,
            CollaborationBusMessageHeader receivedMessageHeader, byte[] body) throws CollaborationBusException {
        Header header = new Header(receivedMessageHeader.getMessageType(), receivedMessageHeader.getMessageSequenceId(),
                receivedMessageHeader.getTransactionID(), receivedMessageHeader.getUser(),
                receivedMessageHeader.getSenderService(), receivedMessageHeader.getSenderServiceVersion(), destination);
        return deliver(header, body);
    }

    @Override
    public CollaborationBusMessageHeader sendEventingMessage(String messageType, String destinationService,
            String destinationUser, byte[] data) throws CollaborationBusException {
        return deliver(new Header(messageType, null, UUID.randomUUID().toString(), destinationUser, destinationService,
                null, serviceName), data);
    }

    @Override
    public void registerResponseListener(String destination, MessageReceiver messageReceiver)
            throws CollaborationBusException {
        if (destination == null || messageReceiver == null) {
            throw new CollaborationBusException("destination and receiver are required");
        }
        RECEIVERS.put(destination, messageReceiver);
        ownDestinations.add(destination);
    }

    /** Requests and events go to the destination service's channel, responses to the given channel. */
    private CollaborationBusMessageHeader deliver(Header header, byte[] body) throws CollaborationBusException {
        String channel = header.responseTo == null ? header.destinationService : header.channel;
        header.destinationChannel = channel;
        MessageReceiver receiver = channel == null ? null : RECEIVERS.get(channel);
        if (receiver == null) {
            throw new CollaborationBusException("no receiver registered for destination " + channel);
        }
        receiver.messageReceived(new CollaborationBusMessage() {
            public CollaborationBusMessageHeader getHeader() {
                return header;
            }

            public byte[] getBody() {
                return body;
            }
        });
        return header;
    }

    private final class Header implements CollaborationBusMessageHeader {
        private final String messageType;
        private final String sequenceId = UUID.randomUUID().toString();
        private final String responseTo;
        private final String transactionId;
        private final String user;
        private final String destinationService;
        private final String destinationVersion;
        /** respond-to channel of a request, destination channel of a response */
        private final String channel;
        private String destinationChannel;

        Header(String messageType, String responseTo, String transactionId, String user, String destinationService,
                String destinationVersion, String channel) {
            this.messageType = messageType;
            this.responseTo = responseTo;
            this.transactionId = transactionId;
            this.user = user;
            this.destinationService = destinationService;
            this.destinationVersion = destinationVersion;
            this.channel = channel;
        }

        public String getMessageType() {
            return messageType;
        }

        public String getMessageSequenceId() {
            return sequenceId;
        }

        public String getResponseToSequenceId() {
            return responseTo;
        }

        public String getTransactionID() {
            return transactionId;
        }

        public String getUser() {
            return user;
        }

        public String getSenderService() {
            return serviceName;
        }

        public String getSenderServiceVersion() {
            return serviceVersion;
        }

        /** Where a reply to this message goes: the sender's respond-to channel. */
        public String getInResponseToChannel() {
            return responseTo == null ? channel : null;
        }

        public String getDestinationChannel() {
            return destinationChannel;
        }

        public String getDestinationServiceName() {
            return destinationService;
        }

        public String getDestinationServiceVersion() {
            return destinationVersion;
        }

        public String getRespondToChannel() {
            return responseTo == null ? channel : null;
        }
    }
}
