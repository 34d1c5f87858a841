/*
 * Stand-in for the SIP servlet container's messages as the SDK hooks see them: a request or a
 * response held in memory (start line, headers, body). Address headers are parsed from the
 * name-addr form "Display <sip:user@host:port;param=value>".
 */
package com.jaltatia.collaboration.call.sip;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

public class SipMessageImpl implements SipRequest, SipResponse {

    private final String method;
    private final SipURI requestURI;
    private final int status;
    private final String reason;
    /**
     * Header names match regardless of case, but a compact name such as "f" is kept as a separate
     * header from "From". A SIP servlet container treats the long and compact names of a header as
     * the same header.
     */
    private final Map<String, List<String>> headers = new TreeMap<String, List<String>>(String.CASE_INSENSITIVE_ORDER);
    private String contentType;
    private byte[] content;

    /** A request: method and request URI ("sip:user@host"). */
    public SipMessageImpl(String method, String requestURI) {
        this(method, parseUri(requestURI), 0, null);
    }

    /** A response to the given method. */
    public SipMessageImpl(String method, int status, String reason) {
        this(method, null, status, reason);
    }

    private SipMessageImpl(String method, SipURI requestURI, int status, String reason) {
        this.method = method;
        this.requestURI = requestURI;
        this.status = status;
        this.reason = reason;
    }

    public void setContent(String contentType, byte[] content) {
        this.contentType = contentType;
        this.content = content;
    }

    public SipURI getRequestURI() {
        return requestURI;
    }

    public int getStatus() {
        return status;
    }

    public String getReasonPhrase() {
        return reason;
    }

    public String getMethod() {
        return method;
    }

    public String getHeader(String headerName) {
        List<String> values = headers.get(headerName);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    public ListIterator<String> getHeaders(String headerName) {
        List<String> values = headers.get(headerName);
        return new ArrayList<String>(values == null ? new ArrayList<String>() : values).listIterator();
    }

    public SipAddress getAddressHeader(String headerName) {
        String value = getHeader(headerName);
        return value == null ? null : parseAddress(value);
    }

    public ListIterator<SipAddress> getAddressHeaders(String headerName) {
        List<SipAddress> addresses = new ArrayList<SipAddress>();
        for (ListIterator<String> it = getHeaders(headerName); it.hasNext();) {
            addresses.add(parseAddress(it.next()));
        }
        return addresses.listIterator();
    }

    public SipAddress getFrom() {
        return getAddressHeader("From");
    }

    public SipAddress getTo() {
        return getAddressHeader("To");
    }

    public Iterator<String> getHeaderNames() {
        return new ArrayList<String>(headers.keySet()).iterator();
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getRawContent() {
        return content;
    }

    public void setHeader(String name, String value) {
        List<String> values = new ArrayList<String>();
        values.add(value);
        headers.put(name, values);
    }

    public void addHeader(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
    }

    public void removeHeader(String name) {
        headers.remove(name);
    }

    static SipAddress parseAddress(String value) {
        int lt = value.indexOf('<');
        int gt = value.indexOf('>');
        final String displayName = lt > 0 ? value.substring(0, lt).trim().replace("\"", "") : null;
        final SipURI uri = parseUri(lt >= 0 && gt > lt ? value.substring(lt + 1, gt) : value.split(";")[0].trim());
        return new SipAddress() {
            public String getDisplayName() {
                return displayName == null || displayName.isEmpty() ? null : displayName;
            }

            public SipURI getURI() {
                return uri;
            }

            @Override
            public String toString() {
                return (getDisplayName() == null ? "" : "\"" + displayName + "\" ") + "<" + uri + ">";
            }
        };
    }

    /** Parses "sip:user@host:port;param=value?header=value". */
    static SipURI parseUri(String text) {
        return new UriImpl(text);
    }

    private static final class UriImpl implements SipURI {
        private final String scheme;
        private String user;
        private final String host;
        private final int port;
        private final Map<String, String> params = new LinkedHashMap<String, String>();
        private final Map<String, String> uriHeaders = new LinkedHashMap<String, String>();

        UriImpl(String text) {
            int colon = text.indexOf(':');
            scheme = text.substring(0, colon);
            String rest = text.substring(colon + 1);
            int q = rest.indexOf('?');
            if (q >= 0) {
                for (String h : rest.substring(q + 1).split("&")) {
                    String[] kv = h.split("=", 2);
                    uriHeaders.put(kv[0], kv.length > 1 ? kv[1] : "");
                }
                rest = rest.substring(0, q);
            }
            String[] parts = rest.split(";");
            for (int i = 1; i < parts.length; i++) {
                String[] kv = parts[i].split("=", 2);
                params.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String hostPort = parts[0];
            int at = hostPort.lastIndexOf('@');
            user = at >= 0 ? hostPort.substring(0, at) : null;
            hostPort = hostPort.substring(at + 1);
            int pc = hostPort.lastIndexOf(':');
            host = pc >= 0 ? hostPort.substring(0, pc) : hostPort;
            port = pc >= 0 ? Integer.parseInt(hostPort.substring(pc + 1)) : -1;
        }

        public String getParameter(String name) {
            return params.get(name);
        }

        public Iterator<String> getParameterNames() {
            return new ArrayList<String>(params.keySet()).iterator();
        }

        public void removeParameter(String name) {
            params.remove(name);
        }

        public void setParameter(String name, String value) {
            params.put(name, value);
        }

        public String getHeader(String name) {
            return uriHeaders.get(name);
        }

        public Iterator getHeaderNames() {
            return new ArrayList<String>(uriHeaders.keySet()).iterator();
        }

        public String getHost() {
            return host;
        }

        public boolean getLrParam() {
            return params.containsKey("lr");
        }

        public String getMAddrParam() {
            return params.get("maddr");
        }

        public int getPort() {
            return port;
        }

        public String getUser() {
            return user;
        }

        public void removeHeader(String name) {
            uriHeaders.remove(name);
        }

        public void setHeader(String name, String value) {
            uriHeaders.put(name, value);
        }

        public void setUser(String user) {
            this.user = user;
        }

        /**
         * This string carries the scheme, user, host, port and parameters but drops any
         * "?name=value" URI headers, even though getHeader still returns them. A SIP servlet
         * container's SipURI string includes those headers.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(scheme).append(':');
            if (user != null) {
                sb.append(user).append('@');
            }
            sb.append(host);
            if (port >= 0) {
                sb.append(':').append(port);
            }
            params.forEach((k, v) -> sb.append(';').append(k).append(v.isEmpty() ? "" : "=" + v));
            return sb.toString();
        }
    }
}
