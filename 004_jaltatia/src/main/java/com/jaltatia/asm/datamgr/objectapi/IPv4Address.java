package com.jaltatia.asm.datamgr.objectapi;

import java.text.ParseException;

/**
 * Sublcass for ipv4 addresses.
 * Note: getGroups() returns 4 bytes each stored as a char.
 */
public class IPv4Address extends IPAddress
{

	private static final long serialVersionUID = -7980934461694883540L;

	/**
	 * Parses a dotted-decimal address, optionally followed by a zone id. The
	 * static factory methods in {@link IPAddress} can be used instead.
	 */
	public IPv4Address(String string) throws ParseException
	{
		// The zone id is stripped first, so a '%' part never reaches the octet checks.
		string = procZoneId(string);
		groups = new char[4];
		String octetStrings[] = string.split("\\.", -1);
		if (octetStrings.length != 4)
			throw new ParseException("Incorrect number of octets in \"" + string + "\"", 0);
		for (int i = 0; i < 4; ++i)
		{
			int octet;
			try
			{
				octet = Integer.valueOf(octetStrings[i]);
			}
			catch (NumberFormatException e)
			{
				throw new ParseException("Invalid octet in \"" + string + "\"", 0);
			}
			// Integer.valueOf accepts a sign, so this range check is what rejects "-1".
			if (octet < 0 || octet > 255)
				throw new ParseException("Invalid octet in \"" + string + "\"", 0);
			groups[i] = (char) octet;
		}
	}

	/**
	 * The array is kept as given, not copied. toString prints only the low 8 bits of each char.
	 */
	public IPv4Address(char[] groups) throws ParseException
	{
		if (groups.length != 4)
			throw new ParseException("Invalid group length: " + groups.length, 0);
		this.groups = groups;
	}

	@Override
	public IPAddressFamily getAddressFamily()
	{
		return IPAddressFamily.IPV4;
	}

	/**
	 * Returns a new IPAddress of the same type as <i>this</i>, with a bit
	 * representation corresponding to <i>maskLength</i>. The mask in binary is
	 * <i>maskLength</i> of 1's followed by zeros for the remaining bits.
	 */
	@Override
	public IPAddress createMask(int maskLength) throws Exception
	{
		if (maskLength < 0 || maskLength > 32)
			throw new Exception("Bad maskLength");
		char maskGroups[] = new char[4];
		for (int i = 0; i < maskLength; ++i)
		{
			int bit = 31 - i;
			int idx = 3 - (bit / 8);
			maskGroups[idx] |= 1 << (bit % 8);
		}
		return new IPv4Address(maskGroups);
	}

	/**
	 * expandedForm has no effect for IPv4.
	 */
	@Override
	public String toString(boolean expandedForm,
	    boolean includeZoneId)
	{
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 3; ++i)
		{
			builder.append(groups[i] & 0xff);
			builder.append(".");
		}
		builder.append(groups[3] & 0xff);
		if (includeZoneId && zoneId != null)
		{
			builder.append('%');
			builder.append(zoneId);
		}
		return builder.toString();
	}
}
