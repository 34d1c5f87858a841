/*
 * Parses IPv6 text into eight 16-bit groups, builds prefix masks of that shape, and prints groups
 * back in compressed or uncompressed form. Parsing strips any zone id, turns the text into a list
 * of hextet strings where one empty entry marks "::", swaps a trailing dotted IPv4 part for two
 * hextets, then fills the groups so that exactly eight result. Printing gives a dotted IPv4 tail
 * when the first five groups are zero and the sixth is ffff, and otherwise replaces the longest
 * run of zero groups with "::".
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Sublcass for IPv6 addresses.
 */
public class IPv6Address extends IPAddress
{

	private static final long serialVersionUID = -5630752194272369180L;

	/**
	 * Parses an IPv6 address, optionally followed by a zone id. The static
	 * factory methods in {@link IPAddress} can be used instead.
	 */
	public IPv6Address(String string) throws ParseException
	{
		string = procZoneId(string);
		groups = new char[8];
		if (string.isEmpty())
		{
			throw new ParseException("Empty string", 0);
		}
		// String.split drops trailing empty strings, so a trailing "::" leaves no marker and one
		// is added below, while a leading "::" yields two empty entries, one of which is removed
		// below. For "1::2" the list is ["1", "", "2"].
		List<String> hextetStrings = new ArrayList<String>(Arrays.asList(string.split(":")));
		if (string.endsWith(":::"))
		{
			throw new ParseException("Too many colons at end: \"" + string + "\"", 0);
		}
		if (string.endsWith(":"))
		{
			if (string.endsWith("::"))
			{
				hextetStrings.add("");
			}
			else
			{
				throw new ParseException("Address cannot end with single colon: \"" + string
				    + "\"", 0);
			}
		}
		if (string.startsWith(":"))
		{
			if (string.startsWith("::"))
			{
				hextetStrings.remove(0);
			}
			else
			{
				throw new ParseException("Address cannot start with single colon: \"" + string
				    + "\"", 0);
			}
		}
		// Only "::" itself reaches here with an empty list; it stands for the all-zero address,
		// which the new groups array already holds.
		if (hextetStrings.size() == 0)
		{
			if ("::".equals(string))
			{
				return;
			}
			throw new ParseException("Invalid empty hextets: \"" + string + "\"", 0);
		}
		// if the last part is a dotted IPv4 address, replace it with two hextets
		try
		{
			int size;
			if ((size = hextetStrings.size()) > 0)
			{
				IPv4Address ipv4Address = new IPv4Address(hextetStrings.get(size - 1));
				hextetStrings.remove(size - 1);
				char octets[] = ipv4Address.getGroups();
				hextetStrings.add(String.format("%x", (octets[0] << 8) | octets[1]));
				hextetStrings.add(String.format("%x", (octets[2] << 8) | octets[3]));
			}
		}
		catch (ParseException e)
		{
			// not an ipv4 address
		}
		if (hextetStrings.size() > 8)
		{
			throw new ParseException("Too many hextets in \"" + string + "\"", 0);
		}
		boolean expanded = false;
		int index = 0;
		for (int i = 0; i < hextetStrings.size(); ++i)
		{
			if ("".equals(hextetStrings.get(i)))
			{
				if (expanded)
					throw new ParseException("Multiple :: in \"" + string + "\"", 0);
				// The empty entry uses one list slot, so it stands for 9 - size zero groups; for
				// "1::2" (size 3) index jumps from 1 to 7 and "2" lands in the last group.
				index += 9 - hextetStrings.size();
				expanded = true;
			}
			else
			{

				String hextetString = hextetStrings.get(i);
				if (hextetString.length() > 4)
				{
					throw new ParseException("Hextet too long in \"" + string + "\"", 0);
				}
				int hextet;
				try
				{
					hextet = Integer.valueOf(hextetString, 16);
				}
				catch (NumberFormatException e)
				{
					throw new ParseException("Invalid hextet in \"" + string + "\"", 0);
				}
				if (hextet < 0 || hextet > 65535)
				{
					throw new ParseException("Invalid hextet in \"" + string + "\"", 0);
				}
				groups[index++] = (char) hextet;
			}
		}
		// Catches too few hextets without a "::", such as "1:2:3".
		if (index != 8)
		{
			throw new ParseException("Not enough hextets in \"" + string + "\"", 0);
		}
	}

	public IPv6Address(char[] groups) throws ParseException
	{
		if (groups.length != 8)
		{
			throw new ParseException("Invalid group length: " + groups.length, 0);
		}
		this.groups = groups;
	}

	@Override
	public IPAddressFamily getAddressFamily()
	{
		return IPAddressFamily.IPV6;
	}

	/**
	 * Returns a new IPAddress of the same type as <i>this</i>, with a bit
	 * representation corresponding to <i>maskLength</i>. The mask in binary is
	 * <i>maskLength</i> of 1's followed by zeros for the remaining bits.
	 */
	@Override
	public IPAddress createMask(int maskLength) throws Exception
	{
		if (maskLength < 0 || maskLength > 128)
		{
			throw new Exception("Bad maskLength");
		}
		char maskGroups[] = new char[8];
		for (int i = 0; i < maskLength; ++i)
		{
			int bit = 127 - i;
			int idx = 7 - (bit / 16);
			// For a length of 20, the first 16 bits fill group 0 with 0xffff and the next four set
			// group 1 to 0xf000, giving ffff:f000::.
			maskGroups[idx] |= 1 << (bit % 16);
		}
		return new IPv6Address(maskGroups);
	}

	@Override
	public String toString(boolean expandedForm,
	    boolean includeZoneId)
	{
		StringBuilder builder = new StringBuilder();
		if (groups[5] == 0xffff && groups[0] == 0 && groups[1] == 0 && groups[2] == 0
		    && groups[3] == 0 && groups[4] == 0)
		{
			builder.append(expandedForm ? "0:0:0:0:0:ffff:" : "::ffff:");
			int oct1, oct2, oct3, oct4;
			oct1 = ((groups[6] >> 8) & 0xff);
			oct2 = (groups[6] & 0xff);
			oct3 = ((groups[7] >> 8) & 0xff);
			oct4 = (groups[7] & 0xff);
			builder.append(oct1);
			builder.append('.');
			builder.append(oct2);
			builder.append('.');
			builder.append(oct3);
			builder.append('.');
			builder.append(oct4);
		}
		else
		{
			// find longest sequence of zeroes
			int longestZeroIndex = -1;
			int longestZeroLength = 0;
			if (!expandedForm)
			{
				int zeroIndex = -1;
				int zeroLength = 0;
				// Runs to 9 so that a zero run reaching the last group is still closed and
				// measured. The strict comparison keeps the first of equally long runs, and runs
				// shorter than two are dropped below.
				for (int i = 0; i < 9; ++i)
				{
					if (i < 8 && groups[i] == 0)
					{
						if (zeroIndex == -1)
						{
							zeroIndex = i;
							zeroLength = 1;
						}
						else
						{
							++zeroLength;
						}
					}
					else if (zeroIndex != -1)
					{
						if (zeroLength > longestZeroLength)
						{
							longestZeroIndex = zeroIndex;
							longestZeroLength = zeroLength;
						}
						zeroIndex = -1;
					}
				}
				if (longestZeroLength < 2)
				{
					longestZeroIndex = -1;
					longestZeroLength = 0;
				}
			}
			for (int i = 0; i < 8; ++i)
			{
				if (i == longestZeroIndex)
				{
					// The run's first group writes one colon after the preceding group's colon, or
					// "::" at the start; groups inside the run are skipped. For 1:0:0:0:0:0:0:1
					// this yields "1::1".
					builder.append(i != 0 ? ":" : "::");
				}
				else if (i < longestZeroIndex || i >= longestZeroIndex + longestZeroLength)
				{
					// Hex without leading zeros in both forms, so the expanded form of ::1 is
					// "0:0:0:0:0:0:0:1".
					builder.append(String.format("%x", (int) groups[i]));
					if (i < 7)
					{
						builder.append(':');
					}
				}
			}

		}
		if (includeZoneId && zoneId != null)
		{
			builder.append('%');
			builder.append(zoneId);
		}
		return builder.toString();
	}
}
