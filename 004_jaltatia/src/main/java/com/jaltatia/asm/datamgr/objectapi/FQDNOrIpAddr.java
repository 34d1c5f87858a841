package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.text.ParseException;

/**
 * This class represents an FQDN or an IP address. It can be extended by other classes to provide
 * a more convenient representation.
 */
public class FQDNOrIpAddr implements Serializable {
	private static final long serialVersionUID = 7459096091056431328L;
	/**
	 * Holds an IPAddress, a String for text that did not parse as an IP address, or null.
	 */
	protected Serializable fqdnoripaddr = null;

	/**
	 * Creates a new instance of FQDNOrIpAddr
	 *@param fqdnoripaddr The fully qualified domain name or IP address
	 */
	public FQDNOrIpAddr(String fqdnoripaddr) {
		setFQDNOrIpAddr(fqdnoripaddr);
	}

	/**
	 * Creates a new instance of FQDNOrIpAddr
	 * @param address IP address
	 */
	public FQDNOrIpAddr(IPAddress address) {
		this.fqdnoripaddr = address;
	}

	/**
	 * The new instance shares the other's stored object.
	 */
	public FQDNOrIpAddr(FQDNOrIpAddr other) {
		this.fqdnoripaddr = other.fqdnoripaddr;
	}

	/**
	 * Sets the FQDN or IP address
	 * and internally creates a <code>String</code> or <code>IPAddress</code> depending on the value passed in
	 *
	 *@param fqdnoripaddr Fully qualified domain name or IP address
	 */
	protected void setFQDNOrIpAddr(String fqdnoripaddr) {
		// Both null and empty input leave the value null, so isNull is true for either.
		if (fqdnoripaddr == null || "".equals(fqdnoripaddr)) {
			this.fqdnoripaddr = null;
		} else {
			try {
				// Parsing as an IP address comes first, so text that parses is stored as an
				// IPAddress and isFQDN is false. A ParseException means the raw text is kept as an
				// FQDN.
				this.fqdnoripaddr = IPAddress.parseIPAddr(fqdnoripaddr);
			} catch (ParseException e) {
				this.fqdnoripaddr = fqdnoripaddr;
			}
		}
	}

	/**
	 * Gets the FQDN
	 *@return the FQDN
	 */
	public String getFqdnoripaddr() {
		// For an IP address this gives the canonical string with zone id; for null it gives null.
		return fqdnoripaddr instanceof String ?
			(String) this.fqdnoripaddr : toString();
	}

	public IPAddress getIPAddress() {
		if (fqdnoripaddr instanceof IPAddress)
			return (IPAddress) fqdnoripaddr;
		else
			return null;
	}

	public boolean isIPAddress() {
		return (fqdnoripaddr instanceof IPAddress);
	}

	public boolean isFQDN() {
		return (fqdnoripaddr instanceof String);
	}

	public boolean isNull() {
		return (fqdnoripaddr == null);
	}

	public String toExpandedForm() {
		return toExpandedForm(true);
	}

	public String toExpandedForm(boolean includeZoneId) {
		return toString(true, includeZoneId);
	}

	public String toCannonicalForm() {
		return toCannonicalForm(true);
	}

	public String toCannonicalForm(boolean includeZoneId) {
		return toString(false, includeZoneId);
	}

	public boolean isEqualTo(String fqdnOrIpAddr) {
		return isEqualTo(new FQDNOrIpAddr(fqdnOrIpAddr));
	}
	
	public boolean isEqualTo(IPAddress address) {
		return isEqualTo(new FQDNOrIpAddr(address));
	}
	
	public boolean isEqualTo(FQDNOrIpAddr fqdnOrIpAddr) {
		return this.equals(fqdnOrIpAddr);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fqdnoripaddr == null) ? 0
			: fqdnoripaddr instanceof String ? caseInsensitiveHash((String) fqdnoripaddr) : fqdnoripaddr.hashCode());
		return result;
	}

	private static int caseInsensitiveHash(String s) {
		int h = 0;
		for (int i = 0; i < s.length(); ) {
			int cp = s.codePointAt(i);
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(cp));
			i += Character.charCount(cp);
		}
		return h;
	}

	@Override
	public boolean equals(Object obj) {

		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Classes must match exactly, so a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;

		FQDNOrIpAddr other = (FQDNOrIpAddr) obj;
		if (fqdnoripaddr == null) {
			if (other.fqdnoripaddr != null)
				return false;
		} else if (fqdnoripaddr instanceof String) {
			// FQDNs match ignoring case. An FQDN never equals an IP address, even when the text
			// looks the same.
			if (!(other.fqdnoripaddr instanceof String) || !((String) fqdnoripaddr).equalsIgnoreCase((String) other.fqdnoripaddr))
				return false;
		} else if (!fqdnoripaddr.equals(other.fqdnoripaddr))
			return false;
		return true;
	}

	public String toString() {
		return toString(false, true);
	}

	public String toString(boolean includeZoneId) {
		return toString(false, includeZoneId);
	}

	/**
	 * An FQDN always comes back lower-cased. expandedForm and includeZoneId apply only to IP
	 * addresses.
	 */
	public String toString(boolean expandedForm, boolean includeZoneId) {
		if (fqdnoripaddr instanceof IPAddress)
			return ((IPAddress) fqdnoripaddr).toString(expandedForm, includeZoneId);
		else if (fqdnoripaddr instanceof String)
			return ((String) fqdnoripaddr).toLowerCase();
		else if (fqdnoripaddr == null)
			return null;
		else
			return fqdnoripaddr.toString();
	}
}
