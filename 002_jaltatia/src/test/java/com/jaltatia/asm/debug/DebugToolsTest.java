/*
 * Drives two tools. JavaDebug evaluates expressions given as strings, keeps $-named variables and
 * returns errors as text rather than throwing them. CaptureHandler holds one capture at a time,
 * which takes a SIP message matching conditions on its method, top header or a body part. The SIP
 * messages are dynamic proxies of SipServletRequest that answer only the calls the capture needs
 * and throw on any other. CaptureHandler is a shared instance, so each capture must be matched or
 * expired before the next one is asked for.
 */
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

/** The Java expression debugger and SIP message capture. */
class DebugToolsTest {

    @Test
    void expressionsReadStoreAndReportErrors() {
        // Class names in expressions are resolved through the function passed in, here
        // Class::forName.
        JavaDebug jd = new JavaDebug(Class::forName);
        // Precedence holds: 3 * 4 is taken first, so the result is 2 + 12 = 14.
        assertEquals(14, jd.readData("2 + 3 * 4"));
        // storeData returns the stored value, and later expressions read it as $max.
        assertEquals(Integer.MAX_VALUE, jd.storeData("max", "java.lang.Integer.MAX_VALUE"));
        assertEquals(Integer.MAX_VALUE / 2, jd.readData("$max / 2"));
        // An unknown variable is reported in the returned value, not thrown.
        assertTrue(String.valueOf(jd.readData("$nosuch")).contains("No such variable"));
    }

    @Test
    void captureTakesTheFirstMatchingMessage() throws Exception {
        CaptureHandler ch = CaptureHandler.getInstance();
        List<CaptureResult> got = new ArrayList<>();
        // A non-blocking capture that takes only an INVITE whose top From header contains alice,
        // and passes each match to the list.
        ch.captureMessage(got::add, false, false, "method=invite", "top(From)=.*alice.*");
        // While that capture is pending, a second request is refused.
        assertThrows(IllegalStateException.class, () -> ch.captureMessage(null, true, false));

        // REGISTER fails the method condition, so it is passed over.
        ch.considerMessage(request("REGISTER", "<sip:alice@example.com>"), this);
        SipServletMessage invite = request("INVITE", "<sip:alice@example.com>;tag=1");
        ch.considerMessage(invite, this);
        // The INVITE matches although the condition spells invite in lower case, and after that
        // single match the capture is gone.
        assertEquals(1, got.size());
        assertSame(invite, got.get(0).getMessage());
        assertNull(ch.getCapture());

        // a blocking capture that sees nothing times out with an empty result
        assertNull(ch.captureMessage(null, true, false, "timeout=50", "method=BYE").getMessage());
        // A null consumer in a non-blocking capture with the last flag set is rejected.
        assertThrows(IllegalArgumentException.class, () -> ch.captureMessage(null, false, true));
    }

    @Test
    void expressionsWithParenthesesCastsAndSkippedOperands() {
        JavaDebug jd = new JavaDebug(Class::forName);
        // The cast turns the int 5 into the Double 5.0.
        assertEquals(5.0, jd.readData("(double)5"));
        assertEquals(Integer.MAX_VALUE / 2, jd.readData("(java.lang.Integer.MAX_VALUE) / 2"));
        // The false branch is never evaluated, so the undefined $m raises no error.
        assertEquals(1, jd.readData("false ? $m{\"a\"} : 1"));
        // The 20-digit literal is beyond the range of long, and the parse failure comes back as
        // text.
        assertTrue(String.valueOf(jd.writeData("$x", "99999999999999999999")).contains("For input string"));
    }

    @Test
    void varargsCallsTakeMixedTypesAndANullLastArgument() {
        JavaDebug jd = new JavaDebug(Class::forName);
        // The String and the Integer after the format string are collected into the varargs array.
        assertEquals("a 5", jd.readData("java.lang.String.format(\"%s %s\", \"a\", 5)"));
        // A trailing null becomes one element of that array, which gives "a null".
        assertEquals("a null", jd.readData("java.lang.String.format(\"%s %s\", \"a\", null)"));
    }

    @Test
    void captureConditionsOnMethodPatternAndLastBodyPart() throws Exception {
        CaptureHandler ch = CaptureHandler.getInstance();
        List<CaptureResult> got = new ArrayList<>();
        // Method conditions are regular expressions, so \w+ matches INVITE.
        ch.captureMessage(got::add, false, false, "method=\\w+");
        ch.considerMessage(request("INVITE", "<sip:alice@example.com>"), this);
        assertEquals(1, got.size());

        // Two parts separated by boundary b; the application/sdp part, last before the closing
        // --b--, holds v=0 followed by CRLF.
        String body = "--b\r\nContent-Type: text/plain\r\n\r\nhi\r\n--b\r\nContent-Type: application/sdp\r\n\r\nv=0\r\n--b--\r\n";
        // \s* takes up the CRLF after v=0, so the pattern covers the whole sdp part.
        ch.captureMessage(got::add, false, false, "bodypart(application/sdp)=v=0\\s*");
        ch.considerMessage(multipart(body), this);
        assertEquals(2, got.size());
    }

    @Test
    void expiredCaptureTakesNoMessagesAndMakesRoomForANewOne() throws Exception {
        CaptureHandler ch = CaptureHandler.getInstance();
        List<CaptureResult> got = new ArrayList<>();
        // Sleeping 100 ms outlasts the 50 ms timeout, so the capture expires without taking the
        // INVITE.
        ch.captureMessage(got::add, false, true, "timeout=50");
        Thread.sleep(100);
        ch.considerMessage(request("INVITE", "<sip:alice@example.com>"), this);
        assertEquals(0, got.size());
        // This capture expires too, and the blocking one after it is accepted and times out empty.
        ch.captureMessage(got::add, false, false, "timeout=50", "method=BYE");
        Thread.sleep(100);
        assertNull(ch.captureMessage(null, true, false, "timeout=50", "method=BYE").getMessage());
    }

    /** A multipart INVITE with the given body. */
    private static SipServletMessage multipart(String body) {
        // The proxy answers only the length, content type, content and toString; any other call
        // throws, so the test fails if the handler reads more.
        return (SipServletMessage) Proxy.newProxyInstance(getClass0(), new Class<?>[] {SipServletRequest.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getContentLength" -> body.length();
                    case "getContentType" -> "multipart/mixed;boundary=b";
                    case "getContent" -> body;
                    case "toString" -> "INVITE";
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    /** A request as a SIP container hands it over: method and From header only. */
    private static SipServletMessage request(String method, String from) {
        Map<String, String> headers = Map.of("From", from);
        return (SipServletMessage) Proxy.newProxyInstance(getClass0(), new Class<?>[] {SipServletRequest.class},
                (p, m, a) -> switch (m.getName()) {
                    case "getMethod" -> method;
                    // a[0] is the header name; the call returns a ListIterator over that header's
                    // one value, or an empty one for any other name.
                    case "getHeaders" -> new ArrayList<>(headers.containsKey(a[0]) ? List.of(headers.get(a[0])) : List.<String>of()).listIterator();
                    case "toString" -> method;
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    /**
     * The proxies use the test's own class loader, which can see SipServletRequest.
     */
    private static ClassLoader getClass0() {
        return DebugToolsTest.class.getClassLoader();
    }
}
