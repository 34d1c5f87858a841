package com.jaltatia.asm.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.sip.SipServletMessage;
import javax.servlet.sip.SipServletRequest;
import org.junit.jupiter.api.Test;

/** J16: the Java expression debugger and SIP message capture. */
class DebugToolsTest {

    @Test
    void expressionsReadStoreAndReportErrors() {
        JavaDebug jd = new JavaDebug(Class::forName);
        assertEquals(14, jd.readData("2 + 3 * 4"));
        assertEquals(Integer.MAX_VALUE, jd.storeData("max", "java.lang.Integer.MAX_VALUE"));
        assertEquals(Integer.MAX_VALUE / 2, jd.readData("$max / 2"));
        assertTrue(String.valueOf(jd.readData("$nosuch")).contains("No such variable"));
    }

    @Test
    void captureTakesTheFirstMatchingMessage() throws Exception {
        CaptureHandler ch = CaptureHandler.getInstance();
        List<CaptureResult> got = new ArrayList<>();
        ch.captureMessage(got::add, false, false, "method=invite", "top(From)=.*alice.*");
        assertThrows(IllegalStateException.class, () -> ch.captureMessage(null, true, false));

        ch.considerMessage(request("REGISTER", "<sip:alice@example.com>"), this);
        SipServletMessage invite = request("INVITE", "<sip:alice@example.com>;tag=1");
        ch.considerMessage(invite, this);
        assertEquals(1, got.size());
        assertSame(invite, got.get(0).getMessage());
        assertNull(ch.getCapture());

        // a blocking capture that sees nothing times out with an empty result
        assertNull(ch.captureMessage(null, true, false, "timeout=50", "method=BYE").getMessage());
        assertThrows(IllegalArgumentException.class, () -> ch.captureMessage(null, false, true));
    }

    /** A request as a SIP container hands it over: method and From header only. */
    private static SipServletMessage request(String method, String from) {
        Map<String, String> headers = Map.of("From", from);
        return (SipServletMessage) Proxy.newProxyInstance(getClass0(), new Class<?>[] {SipServletRequest.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getMethod" -> method;
                    case "getHeaders" -> new ArrayList<>(headers.containsKey(a[0]) ? List.of(headers.get(a[0])) : List.<String>of()).listIterator();
                    case "toString" -> method;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    private static ClassLoader getClass0() {
        return DebugToolsTest.class.getClassLoader();
    }
}
