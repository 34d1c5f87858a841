/*
 * Unit tests for helper classes that need no database. They cover SIP URI parsing, normalising and
 * comparing, and XML round trips of the device configuration. They also cover a nested retry of
 * the connection-pool initializer, encoding of an empty string array, eviction reporting of a
 * bounded cache, and waking blocked consumers when a queue is stopped.
 */
package com.jaltatia.asm.datamgr.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jaltatia.asm.core.exceptions.ConnectionPoolInitializerException;
import com.jaltatia.asm.datamgr.datadistributionlayer.BlockingWaitNotifyQueue;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

/** URI formatters with UriUtils, and the JAXB device configuration. */
class HelpersTest {

    @Test
    void sipUrisAreParsedNormalizedAndCompared() {
        // The URI splits into scheme, user, domain, port and parameters, each returned without its
        // separator (colon, at-sign or semicolon).
        SipUriFormatter uri = new SipUriFormatter("sips:alice@example.com:5061;transport=tls");
        assertEquals("sips", uri.getScheme());
        assertEquals("alice", uri.getUser());
        assertEquals("example.com", uri.getDomain());
        assertEquals("5061", uri.getPort());
        assertEquals("transport=tls", uri.getParameters());

        SipUriFormatter bare = new SipUriFormatter("bob");
        UriUtils.normalizeSipURIWithScheme(bare, "example.com");
        assertEquals("sip:bob@example.com", bare.getUri());
        // A URI with no scheme equals the normalised sip URI, so a missing scheme compares as sip;
        // a different user makes the URIs unequal.
        assertTrue(UriUtils.equalSipURI(new SipUriFormatter("bob@example.com"), bare));
        assertFalse(UriUtils.equalSipURI(new SipUriFormatter("sip:carol@example.com"), bare));
    }

    @Test
    void deviceConfigRoundTripsThroughXml() throws Exception {
        AsmSipDeviceConfigDataTO cfg = new AsmSipDeviceConfigDataTO("1.0",
                List.of(new Parameter("SIP_CONTROLLER_LIST", "127.0.0.1:5061;transport=tls")));
        String xml = cfg.toXMLString(false);
        // The XML is passed as the message so that a failure shows the generated output.
        assertTrue(xml.contains("http://xml.jaltatia.com/endpointAPI"), xml);
        // Equality after parsing shows that the version and the parameter survive the round trip.
        assertEquals(cfg, AsmSipDeviceConfigDataTO.fromXMLString(xml));

        // elements without the namespace are read into it
        AsmSipDeviceConfigDataTO plain = AsmSipDeviceConfigDataTO.fromXMLString(
                "<ConfigData><version>2</version><parameter><name>A</name><value>1</value></parameter></ConfigData>");
        // The parameter is found by its name even though the input had no namespace.
        assertEquals("1", plain.getParameter("A").getValue());
        // Truncated XML yields null here rather than an exception.
        assertNull(AsmSipDeviceConfigDataTO.fromXMLString("<ConfigData><version>"));
    }

    @Test
    void deviceConfigIsFormattedAsAskedOnEachCall() throws Exception {
        AsmSipDeviceConfigDataTO cfg = new AsmSipDeviceConfigDataTO("1.0", List.of(new Parameter("A", "1")));
        // true gives indented output with line breaks and false gives a single line. Both calls
        // use the same object, so the choice must not carry over from one call to the next.
        assertTrue(cfg.toXMLString(true).contains("\n"));
        assertFalse(cfg.toXMLString(false).contains("\n"));
    }

    @Test
    void aRetryAfterAFailedInitMayCheckAgainFromItsOwnInit() {
        ConnectionPoolInitializer cpi = new ConnectionPoolInitializer();
        int[] runs = { 0 };
        // The client fails its first init. On its second init it calls checkInit on the same
        // initializer again, from inside init.
        ConnectionPoolInitializerClient client = new ConnectionPoolInitializerClient() {
            @Override
            public void init() throws ConnectionPoolInitializerException {
                if (++runs[0] == 1) {
                    throw new ConnectionPoolInitializerException("down");
                }
                if (runs[0] == 2) {
                    cpi.checkInit(this); // init() calls a method that checks again
                }
            }
        };
        // The first check lets the failure of init propagate to the caller.
        assertThrows(ConnectionPoolInitializerException.class, () -> cpi.checkInit(client));
        // The retry must finish within five seconds. A nested checkInit that waited for the outer
        // call to finish would hang and be cut off by the timeout.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> cpi.checkInit(client));
    }

    @Test
    void anEmptyStringArrayIsEncodedAndDecoded() {
        // encode with no arguments yields bytes that decode back to a zero-length array.
        assertEquals(0, StringArrayBytes.decode(StringArrayBytes.encode()).length);
    }

    @Test
    void aBoundedCacheKeepsNoEvictionsFromOrdinaryPuts() {
        // With capacity 2, a hundred puts plus a putAll of two more force many evictions, yet at
        // most two may be reported.
        FlexCache<Integer, Integer> cache = new FlexCache<>(2);
        for (int i = 0; i < 100; i++) {
            cache.put(i, i);
        }
        cache.putAll(Map.of(100, 100, 101, 101));
        // The message shows the actual count if it exceeds two.
        assertTrue(cache.reportEvictions().size() <= 2, "evictions kept: " + cache.reportEvictions().size());
    }

    @Test
    void stopWakesEveryWaitingConsumer() throws Exception {
        BlockingWaitNotifyQueue<String> queue = new BlockingWaitNotifyQueue<>();
        // Two consumers block in poll on the empty queue.
        List<Thread> consumers = List.of(new Thread(() -> poll(queue)), new Thread(() -> poll(queue)));
        for (Thread t : consumers) {
            // Daemon threads cannot keep the JVM running if a consumer never wakes.
            t.setDaemon(true);
            t.start();
        }
        // Waits until both threads are parked in WAITING, so stop() runs while they are actually
        // waiting and not still starting.
        while (consumers.stream().anyMatch(t -> t.getState() != Thread.State.WAITING)) {
            Thread.sleep(10);
        }
        // stop must release every waiting consumer; each join then waits at most 5 seconds before
        // checking that the thread has ended.
        queue.stop();
        for (Thread t : consumers) {
            t.join(5000);
            assertFalse(t.isAlive(), t.getName() + " still waits after stop");
        }
    }

    private static void poll(BlockingWaitNotifyQueue<String> queue) {
        try {
            // Returning from poll or being interrupted ends the thread; an interrupt is re-flagged
            // on the thread.
            queue.poll();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
