package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.common.logging.client.Logger;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Arrays;

/**
 * Base class for IP Addresses. Derived subclasses are
 * {@link IPv4Address} and {@link IPv6Address}.
 * 
 * The {@link #parseIPAddr} static factory method is used to create an instance
 * of the appropriate concrete class such as {@link IPv4Address} or
 * {@link IPv6Address}. Equality and comparison does not depend on the
 * string representation of the IPAddress.
 */
public abstract class IPAddress implements Serializable
{

	private static final long serialVersionUID = -8672173137046392230L;

	public static enum IPAddressFamily
	{
		IPV4,
		IPV6
	};

	private static Logger log = AsmLogger.getLogger(IPAddress.class);

	/**
	 * Holds one char per group: 4 octets (0..255) for IPv4 and 8 hextets for IPv6. The char[]
	 * constructors keep the passed array without copying, and getGroups returns this same array,
	 * so writing to it changes the address.
	 */
	protected char[] groups;
	/**
	 * Set by procZoneId from the text after '%', and null when the parsed string had no '%'. It is
	 * part of equals and hashCode but not of compareTo.
	 */
	protected String zoneId;

	/**
	 * Static factory method that returns an IPAddress containing an
	 * {@link IPv4Address} or {@link IPv6Address}, depending on whether the
	 * specified string is an IPv4 or IPv6 address.
	 * 
	 * @param address
	 *            - ip address in string format
	 * @return IPAddress
	 * @throws ParseException
	 *             - If the address is not a valid v4 or v6 address.
	 */
	public static IPAddress parseIPAddr(String address) throws ParseException
	{
		// Any colon selects IPv6, so a malformed string containing a colon fails as IPv6, never as
		// IPv4. A null address throws NullPointerException here, which is why fromString and
		// isIPAddress check for null first.
		if (getAddressFamily(address) == IPAddressFamily.IPV6)
		{
			return new IPv6Address(address);
		}
		return new IPv4Address(address);
	}

	/**
	 * Static factory method that returns an IPAddress containing an
	 * {@link IPv4Address} or {@link IPv6Address}, depending on whether the
	 * specified string is an IPv4 or IPv6 address. Returns null if it is not a
	 * valid address.
	 * 
	 * @param address
	 *            - ip address in string format
	 * @return IPAddress or null
	 */
	public static IPAddress fromString(String address)
	{
		if (address == null)
			return null;
		try
		{
			return parseIPAddr(address);
		}
		catch (ParseException e)
		{
		}
		return null;
	}

	/**
	 * @param address
	 *            - ip address in string format
	 * @return IPAddressFamily
	 */
	public static IPAddressFamily getAddressFamily(String address)
	{
		return address.indexOf(':') >= 0 ? IPAddressFamily.IPV6
		    : IPAddressFamily.IPV4;
	}

	/**
	 * Static method for finding address family other than the one passed in.
	 * 
	 * @param ipAddrFamily
	 * @return IPAddressFamily
	 */
	public static IPAddressFamily getOppositeAddressFamily(
	    IPAddressFamily ipAddrFamily)
	{
		return ipAddrFamily == IPAddressFamily.IPV4 ? IPAddressFamily.IPV6
		    : IPAddressFamily.IPV4;
	}

	/**
	 * Check if the string is a valid IP Address
	 * 
	 * @param address
	 *            - ip address in string format
	 * @return boolean
	 */
	public static boolean isIPAddress(String address)
	{
		if (address == null)
			return false;
		try
		{
			parseIPAddr(address);
		}
		catch (ParseException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Check if the string is a valid IPv4 Address
	 * 
	 * @param address
	 *            - ip address in string format
	 * @return boolean
	 */
	public static boolean isIPv4Address(String address)
	{
		// There is no null check here, so a null address throws NullPointerException in procZoneId
		// instead of returning false.
		try
		{
			new IPv4Address(address);
		}
		catch (ParseException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Check if the string is a valid IPv6 Address
	 * 
	 * @param address
	 *            - ip address in string format
	 * @return boolean
	 */
	public static boolean isIPv6Address(String address)
	{
		try
		{
			new IPv6Address(address);
		}
		catch (ParseException e)
		{
			return false;
		}
		return true;
	}

	/**
	 * Compares two addresses. This comparison does not depend on the string
	 * representation of the address.
	 * 
	 * @param address1
	 *            First address to be compared.
	 * @param address2
	 *            Second address to be compared.
	 * @return Returns either -1,0,1 if address1 is less than, exactly equal, or
	 *         greater than address2.
	 */
	public static int compare(String address1, String address2)
	    throws ParseException
	{
		// Null sorts before any address, and two nulls compare equal.
		if (address1 == null)
			return (address2 == null) ? 0 : -1;
		if (address2 == null)
			return 1;
		// Strings that are equal ignoring case give 0 without parsing, even when neither is a
		// valid address. Otherwise an unparsable string throws ParseException.
		if (address1.equalsIgnoreCase(address2))
			return 0;
		IPAddress addr1 = parseIPAddr(address1);
		IPAddress addr2 = parseIPAddr(address2);
		return addr1.compareTo(addr2);
	}

	/**
	 * Compares two addresses. This comparison does not depend on the string
	 * representation of the address. Unparsable addresses are not equal.
	 * 
	 * @param address1
	 *            First address to be compared.
	 * @param address2
	 *            Second address to be compared.
	 * @return Returns either true/false if address1 is exactly equal to
	 *         address2.
	 */
	public static boolean areEqual(String address1, String address2)
	{
		try
		{
			return compare(address1, address2) == 0;
		}
		catch (ParseException e)
		{
			return false;
		}
	}

	/**
	 * Checks whether the given address is equal to the current address. This
	 * comparison does not depend on the string representation of the address.
	 * 
	 * @param address
	 *            Ip address in string format
	 * @return Returns either true/false if address is equal to the current
	 *         address.
	 */
	public boolean isEqualTo(String address)
	{
		if (address != null)
		{
			// An unparsable string makes fromString return null, so the result is false.
			return this.equals(IPAddress.fromString(address));
		}
		return false;
	}

	/**
	 * Returns the {@link IPAddressFamily}.
	 */
	public abstract IPAddressFamily getAddressFamily();

	public int compareTo(IPAddress address)
	{
		if (address == null)
			return 1;
		if (address == this)
			return 0;
		// IPv4 always sorts before IPv6. Past this check both arrays have the same length, so
		// otherGroups[i] is in range.
		if (address.getAddressFamily() != getAddressFamily())
			return getAddressFamily() == IPAddressFamily.IPV6 ? 1 : -1;
		char[] otherGroups = address.getGroups();
		for (int i = 0; i < this.groups.length; ++i)
		{
			int thisGroup = this.groups[i] & 0xffff, otherGroup = otherGroups[i] & 0xffff;
			if (thisGroup > otherGroup)
				return 1;
			if (thisGroup < otherGroup)
				return -1;
		}
		return 0;
	}

	/**
	 * Returns a new IPAddress of the same type as <i>this</i>, with a bit
	 * representation corresponding to <i>maskLength</i>. The mask in binary is
	 * <i>maskLength</i> of 1's followed by zeros for the remaining bits. The
	 * result has the same address family as <i>this</i>.
	 */
	public abstract IPAddress createMask(int maskLength) throws Exception;

	/**
	 * Returns an array where each group of the address is stored in one char.
	 * The address family determines the length of the array.
	 */
	public char[] getGroups()
	{
		return this.groups;
	}

	public static String stripZoneId(String address)
	{
		// For example, "fe80::1%eth0" gives "fe80::1". A string without '%' comes back unchanged.
		int idx = address.indexOf('%');
		if (idx < 0) return address;
		return address.substring(0, idx);
	}

	/**
	 * Side effect: sets zoneId to everything after the first '%', or to an empty string if '%' is
	 * last. Constructors must call this before parsing the rest.
	 */
	protected String procZoneId(String address)
	{
		int idx = address.indexOf('%');
		if (idx < 0)
		{
			zoneId = null;
			return address;
		}
		zoneId = address.substring(idx + 1);
		return address.substring(0, idx);
	}

	/**
	 * Returns my zone id, or null if none.
	 */
	public String getZoneId()
	{
		return zoneId;
	}

	/**
	 * Get loopback IP address for appropriate family
	 * 
	 * @param ipAddrFamily
	 *            - IPAddressFamily
	 * @return IP address(v4/v6) as string
	 */
	public static String getLoopbackIP(IPAddressFamily ipAddrFamily)
	{
		return ipAddrFamily == IPAddressFamily.IPV6 ? "::1" : "127.0.0.1";
	}

	/**
	 * Creates a new IPAddress instance corresponding to the loopback address for
	 * appropriate family
	 * 
	 * @param ipAddrFamily
	 *            - IPAddressFamily
	 * @return IPAddress instance representing supplied family loopback address
	 */
	public static IPAddress getLoopbackIPAddr(IPAddressFamily ipAddrFamily)
	{
		// Parses a fixed valid literal, so this never returns null.
		return IPAddress.fromString(getLoopbackIP(ipAddrFamily));
	}

	/**
	 * Get IP address to be used for sip container for appropriate family
	 * 
	 * @param ipAddrFamily
	 *            - IPAddressFamily
	 * @return IP address(v4/v6) as string
	 */
	public static String getSipContainerIP(IPAddressFamily ipAddrFamily)
	{
		return ipAddrFamily == IPAddressFamily.IPV6 ? "::2" : "127.0.0.2";
	}

	/**
	 * Creates a new IPAddress instance corresponding to the sip container address
	 * for appropriate family
	 * 
	 * @param ipAddrFamily
	 *            - IPAddressFamily
	 * @return IPAddress instance representing supplied family sip container
	 *         address
	 */
	public static IPAddress getSipContainerIPAddr(IPAddressFamily ipAddrFamily)
	{
		return IPAddress.fromString(getSipContainerIP(ipAddrFamily));
	}

	@Override
	public int hashCode()
    {
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + Arrays.hashCode(groups);
	    result = prime * result + ((zoneId == null) ? 0 : zoneId.hashCode());
	    return result;
    }

	@Override
	public boolean equals(Object obj)
    {
	    if (this == obj)
	    {
		    return true;
	    }
	    if (obj == null)
	    {
		    return false;
	    }
	    if (getClass() != obj.getClass())
	    {
		    return false;
	    }
	    IPAddress other = (IPAddress) obj;
	    if (!Arrays.equals(groups, other.groups))
	    {
		    return false;
	    }
	    if (zoneId == null)
	    {
		    if (other.zoneId != null)
		    {
			    return false;
		    }
	    }
	    else if (!zoneId.equals(other.zoneId))
	    {
		    return false;
	    }
	    return true;
    }

	/**
	 * Converts ipaddress to cannonical form (not expanded, using :: notation).
	 */
	public static String toCannonicalForm(String address)
	{
		// Unlike the instance method, this one-argument static form drops the zone id.
		return toCannonicalForm(address, false);
	}

	/**
	 * Converts ipaddress to cannonical form (not expanded, using :: notation).
	 */
	public static String toCannonicalForm(String address, boolean includeZoneId)
	{
		IPAddress ipAddress;
		try
		{
			ipAddress = parseIPAddr(address);
		}
		catch (ParseException e)
		{
			// An unparsable address is returned unchanged rather than rejected.
			return address;
		}
		return ipAddress.toCannonicalForm(includeZoneId);
	}

	/**
	 * Converts ipaddress to expanded form.
	 */
	public static String toExpandedForm(String address)
	{
		return toExpandedForm(address, false);
	}

	/**
	 * Converts ipaddress to expanded form.
	 */
	public static String toExpandedForm(String address, boolean includeZoneId)
	{
		IPAddress ipAddress;
		try
		{
			ipAddress = parseIPAddr(address);
		}
		catch (ParseException e)
		{
			return address;
		}
		return ipAddress.toExpandedForm(includeZoneId);
	}

	/**
	 * Returns string representation in cannonical form. Includes zone id.
	 */
	public String toCannonicalForm()
	{
		return toCannonicalForm(true);
	}

	/**
	 * Returns string representation in cannonical form, optionally including the
	 * zone id.
	 */
	public String toCannonicalForm(boolean includeZoneId)
	{
		return toString(false, includeZoneId);
	}

	/**
	 * Returns string representation in expanded form. Includes zone id.
	 */
	public String toExpandedForm()
	{
		return toExpandedForm(true);
	}

	/**
	 * Returns string representation in expanded form, optionally including the
	 * zone id.
	 */
	public String toExpandedForm(boolean includeZoneId)
	{
		return toString(true, includeZoneId);
	}

	/**
	 * Returns string representation. Includes zone id.
	 */
	@Override
	public String toString()
	{
		return toString(false, true);
	}

	/**
	 * Returns string representation, optionally including the zone id. Uses
	 * cannonical form.
	 */
	public String toString(boolean includeZoneId)
	{
		return toString(false, includeZoneId);
	}

	/**
	 * Returns string representation, optionally including the zone id, in
	 * cannonical or expanded form.
	 */
	protected abstract String toString(boolean expandedForm,
	    boolean includeZoneId);
}
