/*
 * Tests the shared collaboration bus that CollaborationBusFactory hands out. In the first test a
 * request from one service reaches a listener that answers it, and the answer comes back with the
 * request's ids and user. The second test checks that a handler fetched after closeBus can no
 * longer send. The bus is static shared state, so each test closes it afterwards.
 */
package com.jaltatia.collaboration.bus.factory;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jaltatia.collaboration.bus.CollaborationBusException;
import com.jaltatia.collaboration.bus.CollaborationBusMessage;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHandler;
import com.jaltatia.collaboration.bus.CollaborationBusMessageHeader;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** One service sends a request on the bus, the other's receiver answers. */
class CollaborationBusFactoryTest {

    @AfterEach
    void close() {
        CollaborationBusFactory.closeBus();
    }

    @Test
    void requestIsAnsweredThroughTheSharedBus() throws Exception {
        CollaborationBusMessageHandler client = CollaborationBusFactory.getCollaborationBusMessageHandlerInstance("lottery", "1.0");
        CollaborationBusMessageHandler connector = CollaborationBusFactory.getCollaborationBusMessageHandlerInstance("email", "2.0");
        // Both service names and versions yield the very same handler object, so client and
        // connector are one bus instance.
        assertSame(client, connector);
        connector.registerResponseListener("emailConnector", message -> {
            try {
                // The answer goes to the channel named in the request header and reuses that
                // header. The assertions below expect its transaction id and user to carry over.
                connector.sendResponse(message.getHeader().getInResponseToChannel(), message.getHeader(), "202".getBytes());
            } catch (CollaborationBusException e) {
                // The listener cannot throw the checked CollaborationBusException, so it is
                // wrapped in an unchecked exception.
                throw new IllegalStateException(e);
            }
        });
        List<CollaborationBusMessage> responses = new ArrayList<>();
        client.registerResponseListener("lottery", responses::add);

        CollaborationBusMessageHeader request = client.sendMessage("sendEmail", "emailConnector", "hi".getBytes(), "alice");

        // Checked right after sendMessage returns, so the whole round trip must finish before that
        // call returns.
        assertEquals(1, responses.size());
        CollaborationBusMessageHeader response = responses.get(0).getHeader();
        // The response points back to the request through its responseToSequenceId.
        assertEquals(request.getMessageSequenceId(), response.getResponseToSequenceId());
        assertEquals(request.getTransactionID(), response.getTransactionID());
        assertEquals("alice", response.getUser());
        assertArrayEquals("202".getBytes(), responses.get(0).getBody());
    }

    @Test
    void closedBusNoLongerDelivers() throws Exception {
        CollaborationBusMessageHandler bus = CollaborationBusFactory.getCollaborationBusMessageHandlerInstance("lottery", "1.0");
        bus.registerResponseListener("lottery", message -> { });
        bus.sendEventingMessage("Notifications", "lottery", "bob", new byte[0]);
        CollaborationBusFactory.closeBus();
        CollaborationBusMessageHandler reopened = CollaborationBusFactory.getCollaborationBusMessageHandlerInstance("lottery", "1.0");
        // The handler fetched after closeBus must throw on sending rather than deliver.
        assertThrows(CollaborationBusException.class,
                () -> reopened.sendEventingMessage("Notifications", "lottery", "bob", new byte[0]));
    }
}
