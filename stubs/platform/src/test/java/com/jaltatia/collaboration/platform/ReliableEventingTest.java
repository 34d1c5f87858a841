package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.collaboration.reliableeventing.DestinationNameBuilder;
import com.jaltatia.collaboration.reliableeventing.DestinationType;
import com.jaltatia.collaboration.reliableeventing.ReliableEventingFactory;
import com.jaltatia.collaboration.reliableeventing.Selectors;
import org.junit.jupiter.api.Test;

/** J56: a service finds the destination names and selector to use on its broker group. */
class ReliableEventingTest {

    @Test
    void destinationNamesForVirtualTopic() {
        DestinationNameBuilder names = ReliableEventingFactory.getDestinationNameBuilder();
        assertEquals("VirtualTopic.calls", names.getDestinationNameForProducer("sampleservice", "1.0", "grp1", "calls", DestinationType.VIRTUALTOPIC));
        assertEquals("Consumer.sampleservice_1_0.VirtualTopic.calls",
                names.getDestinationNameForConsumer("sampleservice", "1.0", "grp1", "calls", DestinationType.VIRTUALTOPIC));
        assertEquals("ucId", ReliableEventingFactory.getHelper().getSelectorAttributeName(Selectors.UCID));
    }
}
