package com.jaltatia.asm.core;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * Settings and helpers shared by the asm library.
 */
public class AsmCommon {

    /** Set by unit tests to skip parts that need the server environment. */
    public static boolean jUnitEnvironment = false;

    /**
     * Resolves a host name (or literal address) to all of its IP addresses, through the resolver.
     */
    public static List<String> realDNSResolve(String fqdn) throws UnknownHostException {
        List<String> addresses = new ArrayList<String>();
        for (InetAddress addr : InetAddress.getAllByName(fqdn)) {
            addresses.add(addr.getHostAddress());
        }
        return addresses;
    }

    /**
     * Renders a version held as a double (e.g. 8.1 or 10.11) as text; null gives "unknown".
     */
    public static String versionToString(Double version) {
        if (version == null) {
            return "unknown";
        }
        return java.math.BigDecimal.valueOf(version).stripTrailingZeros().toPlainString();
    }
}
