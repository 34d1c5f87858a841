package com.jaltatia.asm.core;

import java.io.Serializable;
import java.util.Objects;

/**
 * One address a host name resolved to: IP address, port and transport.
 */
public class ResolvedLocation implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String ipaddress;
    private final int port;
    private final String transport;

    public ResolvedLocation(String ipaddress, int port, String transport) {
        this.ipaddress = ipaddress;
        this.port = port;
        this.transport = transport;
    }

    public String getIpaddress() {
        return ipaddress;
    }

    public int getPort() {
        return port;
    }

    public String getTransport() {
        return transport;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResolvedLocation)) {
            return false;
        }
        ResolvedLocation other = (ResolvedLocation) obj;
        return port == other.port && Objects.equals(ipaddress, other.ipaddress)
            && Objects.equals(transport, other.transport);
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return ipaddress + ":" + port + ";" + transport;
    }
}
