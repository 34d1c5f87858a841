package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.collaboration.eventing.Event;
import com.jaltatia.collaboration.eventing.EventingFactory;
import com.jaltatia.collaboration.eventing.EventingService;
import com.jaltatia.collaboration.eventing.families.EventFamilyCall;
import com.jaltatia.collaboration.eventing.internal.EventingFactoryInternalImpl;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** A service subscribes with a filter and receives the matching published events. */
class EventingTest {

    @Test
    void filteredSubscriptionReceivesMatchingEvents() throws Exception {
        LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<Event>();
        EventingFactoryInternalImpl.deploy("watcher", received::add);
        EventingService service = EventingFactory.createEventingService();
        String id = service.subscribe(EventingFactory.createEventSubscriptionAttributes(EventFamilyCall.FAMILY_NAME, EventFamilyCall.EVENT_CALL_ANSWERED)
                .setConsumerName("watcher").setConsumerVersion("1.0").setConsumerPrivateData("tag-7")
                .setFilter(EventingFactory.createEventFilter().setUser("alice@example.com")));
        EventingFactory.createEventProducer(EventFamilyCall.FAMILY_NAME, EventFamilyCall.EVENT_CALL_ANSWERED,
                EventingFactory.createEventMetaData().setUser("bob@example.com"), "{}", "1.0").publish();
        EventingFactory.createEventProducer(EventFamilyCall.FAMILY_NAME, EventFamilyCall.EVENT_CALL_ANSWERED,
                EventingFactory.createEventMetaData().setUser("alice@example.com"), "{\"ucid\":1}", "1.0").publish();
        Event event = received.poll(5, TimeUnit.SECONDS);
        assertEquals("{\"ucid\":1}", event.getPayload());
        assertEquals(id, event.getSubscriptionId());
        assertEquals("tag-7", event.getConsumerPrivateData());
        service.unsubscribe(id);
        assertTrue(service.querySubscriptions(EventingFactory.createSubscriptionSelectionFilter().setConsumerName("watcher")).isEmpty());
        assertTrue(received.isEmpty());
    }
}
