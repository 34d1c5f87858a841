package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

/**
 * @ingroup common_network
 *
 *          Common IP address base class.
 */
public abstract class IPAddress implements Serializable {

    /**
     * Fixed serialized form version; changing it makes previously serialized addresses unreadable.
     */
    private static final long serialVersionUID = -8672173137046392230L;

    public enum IPAddressFamily {
        IPV4, IPV6
    };

    protected char[] groups;
    protected String zoneId = null;  // optional zone id following '%' in the address

    /**
     * Picks the family only by the presence of a ':' (see getAddressFamily), so a malformed string
     * with a colon is parsed as IPv6 and fails there, never as IPv4.
     */
    public static IPAddress parseIPAddr(String address) throws ParseException {
        if (getAddressFamily(address) == IPAddressFamily.IPV6) {
            return new IPv6Address(address);
        }
        return new IPv4Address(address);
    }

    /**
     * Null-tolerant variant of parseIPAddr: null input or a parse failure both yield null instead
     * of an exception.
     */
    public static IPAddress fromString(String address) {
        if (address == null) {
            return null;
        }
        try {
            return parseIPAddr(address);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * Any ':' means IPV6, otherwise IPV4; a null address throws NullPointerException here.
     */
    public static IPAddressFamily getAddressFamily(String address) {
        return address.indexOf(':') >= 0 ? IPAddressFamily.IPV6 : IPAddressFamily.IPV4;
    }

    public static IPAddressFamily getOppositeAddressFamily(IPAddressFamily ipAddrFamily) {
        return ipAddrFamily == IPAddressFamily.IPV4 ? IPAddressFamily.IPV6 : IPAddressFamily.IPV4;
    }

    public static boolean isIPAddress(String address) {
        if (address == null) {
            return false;
        }

        try {
            parseIPAddr(address);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isIPv4Address(String address) {
        try {
            new IPv4Address(address);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    public static boolean isIPv6Address(String address) {
        try {
            new IPv6Address(address);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /**
     * Nulls sort first, and two nulls compare equal. Strings equal ignoring case return 0 without
     * being parsed, so two identical unparseable strings compare equal, while differing
     * unparseable ones throw ParseException.
     */
    public static int compare(String address1, String address2) throws ParseException {
        if (address1 == null) {
            return address2 == null ? 0 : -1;
        }
        if (address2 == null) {
            return 1;
        }
        if (address1.equalsIgnoreCase(address2)) {
            return 0;
        }
        IPAddress addr1 = parseIPAddr(address1);
        IPAddress addr2 = parseIPAddr(address2);
        return addr1.compareTo(addr2);
    }

    /**
     * A parse failure of either string counts as not equal.
     */
    public static boolean areEqual(String address1, String address2) {
        try {
            return compare(address1, address2) == 0;
        } catch (ParseException e) {
            return false;
        }
    }

    public boolean isEqualTo(String address) {
        // An unparseable string becomes null through fromString, so it never equals this address.
        return (address != null) ? equals(fromString(address)) : false;
    }

    public abstract IPAddressFamily getAddressFamily();

    /**
     * Ordering: IPv4 sorts before IPv6. Zone ids are ignored, so compareTo can return 0 for
     * addresses that equals treats as different.
     */
    public int compareTo(IPAddress address) {
        if (address == null) {
            return 1;
        }
        if (address == this) {
            return 0;
        }
        if (address.getAddressFamily() != getAddressFamily()) {
            return getAddressFamily() == IPAddressFamily.IPV6 ? 1 : -1;
        }
        // Don't compare zone IDs
        char[] otherGroups = address.getGroups();
        // Groups compare as unsigned 16-bit values from the first group on; the first differing
        // group decides the order.
        for (int i = 0; i < groups.length; ++i) {
            int thisGroup = groups[i] & 0xFFFF;
            int otherGroup = otherGroups[i] & 0xFFFF;
            if (thisGroup > otherGroup) {
                return 1;
            } else if (thisGroup < otherGroup) {
                return -1;
            }
        }
        return 0;
    }

    public abstract IPAddress createMask(int prefixLength) throws Exception;

    public char[] getGroups() {
        return groups;
    }

    /**
     * Check if a zone-id (%suffix)is present and strip it if it is.
     * 
     * @param address candidate address
     * @return zone-id-stripped address
     */
    public static String stripZoneId(String address) {
        // Only the first '%' splits; everything after it is dropped. An address without '%' is
        // returned unchanged.
        int idx = address.indexOf('%');
        if (idx < 0) {
            return address;
        }
        return address.substring(0, idx);
    }

    /**
     * Check if a zone-id (%suffix)is present; if it is, strip it and store it,
     * return the address portion without zone-id.
     * 
     * @param address
     * @return zone-id-stripped address
     */
    protected String procZoneId(String address) {
        int idx = address.indexOf('%');
        if (idx < 0) {
            zoneId = null;
            return address;
        }
        zoneId = address.substring(idx + 1);
        return address.substring(0, idx);
    }

    /**
     * Get this address's zone id      
     * @return zone id, if present
     */
    public String getZoneId() {
        return zoneId;
    }

    public static String getLoopbackIP(IPAddressFamily ipAddrFamily) {
        return ipAddrFamily == IPAddressFamily.IPV6 ? "::1" : "127.0.0.1";
    }

    /**
     * These helpers go through fromString, so a parse failure yields null rather than an
     * exception.
     */
    public static IPAddress getLoopbackIPAddr(IPAddressFamily ipAddrFamily) {
        return fromString(getLoopbackIP(ipAddrFamily));
    }

    public static String getSipContainerIP(IPAddressFamily ipAddrFamily) {
        return ipAddrFamily == IPAddressFamily.IPV6 ? "::2" : "127.0.0.2";
    }

    public static IPAddress getSipContainerIPAddr(IPAddressFamily ipAddrFamily) {
        return fromString(getSipContainerIP(ipAddrFamily));
    }

    public static IPAddress getZeroAddressIPAddr(IPAddressFamily ipAddrFamily) {
        return fromString(getZeroAddressIP(ipAddrFamily));
    }

    public static String getZeroAddressIP(IPAddressFamily ipAddrFamily) {
        return ipAddrFamily == IPAddressFamily.IPV6 ? "::0" : "0.0.0.0";
    }

    /**
     * Uses the same fields as equals (groups and zoneId), keeping equal addresses in the same hash
     * bucket.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + Arrays.hashCode(groups);
        result = prime * result + ((zoneId == null) ? 0 : zoneId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so an IPv4 and an IPv6 instance are never equal even if their groups
        // match.
        if (getClass() != obj.getClass()) {
            return false;
        }
        IPAddress other = (IPAddress) obj;
        if (!Arrays.equals(groups, other.groups)) {
            return false;
        }
        if (zoneId == null) {
            if (other.zoneId != null) {
                return false;
            }
        } else if (!zoneId.equals(other.zoneId)) {
            return false;
        }
        return true;
    }

    /**
     * Convert an address string to cannonical form.
     * @param address
     * @return cannonical form of the address
     */
    public static String toCannonicalForm(String address) {
        return toCannonicalForm(address, false);
    }

    /**
     * Convert an address string to cannonical form with zone id.
     * 
     * @param address
     * @param includeZoneId
     * @return cannonical form of the address, including zone id if present
     */
    public static String toCannonicalForm(String address, boolean includeZoneId) {
        IPAddress ipAddress;
        try {
            ipAddress = IPAddress.parseIPAddr(address);
        } catch (ParseException e) {
            return address;
        }
        return ipAddress.toCannonicalForm(includeZoneId);
    }

    /**
     * Convert an address string to expanded canonical form.
     * @param address
     * @return expanded canonical form of the address
     */
    public static String toExpandedForm(String address) {
        return toExpandedForm(address, false);
    }

    /**
     * Convert an address string to expanded canonical form with zone id.
     * 
     * @param address
     * @param includeZoneId
     * @return expanded canonical form of the address, including zone id if present
     */
    public static String toExpandedForm(String address, boolean includeZoneId) {
        IPAddress ipAddress;
        try {
            ipAddress = IPAddress.parseIPAddr(address);
        } catch (ParseException e) {
            return address;
        }
        return ipAddress.toExpandedForm(includeZoneId);
    }

    /**
     * Convert this address to cannonical form.
     * 
     * @return cannonical form of the address
     */
    public String toCannonicalForm() {
        return toCannonicalForm(true);
    }

    /**
     * Convert this address to cannonical form.
     * 
     * @param includeZoneId
     * @return cannonical form of the address
     */
    public String toCannonicalForm(boolean includeZoneId) {
        return toString(false, includeZoneId);
    }

    /**
     * Convert this address to expanded cannonical form.
     * 
     * @return expanded canonical form of the address
     */
    public String toExpandedForm() {
        return toExpandedForm(true);
    }

    /**
     * Convert this address to expanded cannonical form.
     * 
     * @param includeZoneId
     * @return expanded canonical form of the address
     */
    public String toExpandedForm(boolean includeZoneId) {
        return toString(true, includeZoneId);
    }

    /**
     * Includes the zone id, like toCannonicalForm().
     */
    @Override
    public String toString() {
        return toString(false, true);
    }

    public String toString(boolean includeZoneId) {
        return toString(false, includeZoneId);
    }

    protected abstract String toString(boolean expandedForm, boolean includeZoneId);
}
