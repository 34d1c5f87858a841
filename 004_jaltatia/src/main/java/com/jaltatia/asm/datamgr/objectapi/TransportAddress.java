/*
 * A host name or IP literal paired with a port, parsed from and printed as host:port text with
 * IPv6 literals in brackets. equals and hashCode compare the address through IPAddress helpers
 * rather than as raw strings. toString asks IPAddress whether the text is an IPv6 address so it
 * can restore the brackets. The fields are protected, so subclasses may change them after
 * construction.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.text.ParseException;

public class TransportAddress {
    protected String fqdnOrIpAddress;
    /**
     * A port of -1 means the parsed text had none; toString omits any port that is not above 0.
     */
    protected int port;

    public TransportAddress(String fqdnOrIpAddress, int port) {
        this.fqdnOrIpAddress = fqdnOrIpAddress;
        this.port = port;
    }

    public String getFqdnOrIpAddress() {
        return this.fqdnOrIpAddress;
    }

    public int getPort() {
        return this.port;
    }

    /**
     * Examples: "[::1]:5060" gives "::1" and 5060, "[::1]" gives "::1" and -1, "[::1]x" throws,
     * "host:5060" gives "host" and 5060, "host" gives "host" and -1, and "host:" throws because ""
     * is not a number. An empty string gives "" and -1. A null argument throws
     * NullPointerException at length().
     */
    public static TransportAddress fromString(String string) throws ParseException {
        String fqdnOrIpAddrStr;
        String portStr = null;

        int len = string.length();
        if (len > 0 && string.charAt(0) == '[') { // IPv6 reference
            int idx = string.indexOf(']');  // search for right bracket
            if (idx < 0) {
				throw new ParseException("no terminating ] char found in string", 0);
			}
            // Only a colon directly after the bracket introduces a port, and the port is
            // everything after that colon. Any other trailing text is rejected.
            if (len > idx+1 && string.charAt(idx+1) == ':') {
                portStr = string.substring(idx+2);
            } else if (len != idx+1) {
                throw new ParseException("bad characters following ] char in string", 0);
            }
            fqdnOrIpAddrStr = string.substring(1,idx);
        }
        else { // FQDN or IPv4 reference
            // Unbracketed text is split at its first colon, so an IPv6 literal must be written in
            // brackets to parse as an address.
            int idx = string.indexOf(':');  // search for colon
            if (idx < 0) {  // is address only
                fqdnOrIpAddrStr = string;
            } else {
                fqdnOrIpAddrStr = string.substring(0,idx);
                portStr = string.substring(idx+1);
            }
        }

        int portVal = -1;
        if (portStr != null) {
            try {
                portVal = Integer.parseInt(portStr);
            } catch (NumberFormatException ne) {
                throw new ParseException("invalid port value in \"" + portStr + "\"", 0);
            }
        }

        return new TransportAddress(fqdnOrIpAddrStr, portVal);
    }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes the string that IPAddress.toExpandedForm returns rather than the raw text,
		// because equals compares addresses through IPAddress.areEqual; the two must agree for
		// hash-based collections to work.
		result = prime * result + ( ( fqdnOrIpAddress == null ) ? 0 : IPAddress.toExpandedForm(fqdnOrIpAddress).hashCode() );
		result = prime * result + port;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		TransportAddress other = (TransportAddress) obj;
		if (fqdnOrIpAddress == null) {
			if (other.fqdnOrIpAddress != null)
				return false;
		} else if (! IPAddress.areEqual(fqdnOrIpAddress, other.fqdnOrIpAddress) )
			return false;
		if (port != other.port)
			return false;
		return true;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder();
		// A null result means the text is not an IP address, such as a host name, and it is
		// printed unchanged.
		IPAddress ipAddress = IPAddress.fromString(fqdnOrIpAddress);
		
		if ( ipAddress != null && ipAddress.getAddressFamily().equals( IPAddress.IPAddressFamily.IPV6 ) ) {
			buf.append("[");
			buf.append(ipAddress);  // format it in standard format
			buf.append("]");
		} else {
			buf.append(fqdnOrIpAddress);
		}
		
		if (port > 0) {
			buf.append(":");
			buf.append(port);
		}
		return buf.toString();
	}
}
