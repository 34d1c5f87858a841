package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

/**
 * More specific/complex URI related utilities built upon UriFormatter class.
 * Includes SIP-oriented URI utilities and methods.
 */
public class UriUtils {

	private static final Logger log = AsmLogger.getLogger(UriUtils.class);

	/**
	 * Check for URI equality with specific treatment for SIP.
	 * A URI whose scheme is not "sip" is re-parsed and given the "sip" scheme
	 * before comparison.
	 */
	public static boolean equalSipURI(SipUriFormatter lhs, SipUriFormatter rhs) {
		// Builds a new object from the URI string, so the caller's arguments are never modified.
		if(!"sip".equals(lhs.getScheme())) {
			lhs = new SipUriFormatter(lhs.getUri());
			lhs.setScheme("sip");
		}
		if(!"sip".equals(rhs.getScheme())) {
			rhs = new SipUriFormatter(rhs.getUri());
			rhs.setScheme("sip");
		}
		
		// Both schemes are "sip" here, so only the user and domain checks in equalURI can fail.
		return equalURI(lhs, rhs, "sip");
	}

	/**
	 * Check for equality of two normalized URIs
	 */
	public static boolean equalURI(UriFormatter lhs, UriFormatter rhs, String defaultScheme) {
		final String fcn_name = "equalURI";
		final boolean isFiner = log.isFinerEnabled();
    	if(isFiner) log.finer(fcn_name + ": enter"
    					+ ", lhs=" + lhs
    					+ ", rhs=" + rhs);
    	
		// Domain and user comparisons are case-sensitive, and null equals only null.
		if(!equalStrings(lhs.getDomain(), rhs.getDomain())) {
	    	if(isFiner) log.finer(fcn_name + ", leave false, l.domain=" + lhs.getDomain()
    			+ ", r.domain=" + rhs.getDomain()); 
			return false;
		}
		if(!equalStrings(lhs.getUser(), rhs.getUser())) {
	    	if(isFiner) log.finer(fcn_name + ", leave false, l.user=" + lhs.getUser()
    			+ ", r.user=" + rhs.getUser()); 
			return false;
		}

		String lScheme = lhs.getScheme();
		if(lScheme == null || lScheme.isEmpty()) {
			lScheme = defaultScheme;
		}
		String rScheme = rhs.getScheme();
		if(rScheme == null || rScheme.isEmpty()) {
			rScheme = defaultScheme;
		}
		if(!equalStrings(lScheme, rScheme)) {
			// With a non-empty defaultScheme both schemes are non-empty here, so the empty-match
			// branches apply only when defaultScheme is null or empty.
			if(lScheme != null && !lScheme.isEmpty()
			&& (rScheme == null || rScheme.isEmpty())
			) {
				// Empty SHOULD match non-empty, in case actual URI has unspecified scheme 
		    	if(isFiner) log.finer(fcn_name + " leave true, lScheme=" + lScheme
	    				+ ", rScheme=" + rScheme);
				return true;
			}
			else if(rScheme != null && !rScheme.isEmpty()
					&& (lScheme == null || lScheme.isEmpty())
			) {
				// Empty SHOULD match non-empty, in case actual URI has unspecified scheme 
		    	if(isFiner) log.finer(fcn_name + " leave true, lScheme=" + lScheme
	    				+ ", rScheme=" + rScheme);
				return true;
			} else {
				// Neither is empty, and they're different
		    	if(isFiner) log.finer(fcn_name + " leave false, lScheme=" + lScheme
						+ ", rScheme=" + rScheme);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * A foreign domain identifies both domain and user in a single user field.
	 * Turn "__foreign__" users into something useful
	 */
	private static void normalizeForeignDomain(UriFormatter uri) {
		
		// The user field is parsed as a URI and its user and domain replace both fields, even when
		// they are null.
		if("__foreign__".equals(uri.getDomain())) {
			// domain only "__foreign__"
			UriFormatter tmpUri = new UriFormatter(uri.getUser());
			uri.setUser(tmpUri.getUser());	//actual user
			uri.setDomain(tmpUri.getDomain());
		} else {
			// domain is some other string
			UriFormatter tmpUri = new UriFormatter(uri.getUser());
			String tmpUser = tmpUri.getUser();
			String tmpDomain = tmpUri.getDomain();
			if(tmpUser != null && tmpDomain != null) {
				// user field holds a user together with the URI's own domain
				if(tmpDomain.equals(uri.getDomain())) {
					uri.setUser(tmpUser);
				}
			}
			
			// Scheme embedded in user field
			String tmpScheme = tmpUri.getScheme();	//e.g. "sip"?
			// An embedded scheme overrides whatever scheme the URI already had.
			if(tmpScheme != null) {
				uri.setScheme(tmpScheme);
				
				// use the embedded user (or its host portion) as the user
				String usr = tmpUser != null? tmpUser:tmpDomain;
				if(usr != null && !usr.equals(uri.getUser())) {
					uri.setUser(usr);
				}
			}				
		}
	}
	
	/**
	 * Normalize sipURI per the recipe
	 * @param scheme Scheme to set (may be null)
	 */
	public static void normalizeSipURI(SipUriFormatter sipURI, String domain, String scheme) {
		// Set before normalizeForeignDomain, so a scheme embedded in the user field still wins.
		sipURI.setScheme(scheme);

		// a foreign domain is in the user: move into domain field
		normalizeForeignDomain(sipURI);

		// if no user, move default domain into domain and user-portion into user
		if(sipURI.getUser() == null || sipURI.getUser().isEmpty()) {
			// Without a default domain a user-less URI is left unchanged.
			if(domain != null) {
				// E.g. user "" and domain "alice" with default "example.com" become user "alice",
				// domain "example.com".
				sipURI.setUser(sipURI.getDomain());
				sipURI.setDomain(domain);
			}
		}
	}
	
	public static void normalizeSipURIWithScheme(SipUriFormatter sipURI, String domain) {
		normalizeSipURI(sipURI, domain, "sip");
	}
	
	public static void normalizeSipURIWithoutScheme(SipUriFormatter sipURI, String domain) {
		normalizeSipURI(sipURI, domain, null);
	}
	
	/**
	 * Normalize uri, filling in the given domain where it is missing
	 */
	public static void normalizeURI(UriFormatter uri, String domain) {
		// a foreign domain is in the user: move into domain field
		normalizeForeignDomain(uri);
		
		if(uri.getUser() == null || uri.getUser().isEmpty()) {
			// if no user, move given domain into domain and user-portion into user
			uri.setUser(uri.getDomain());
			uri.setDomain(domain);
		} else {
			if(uri.getDomain() == null  || uri.getDomain().isEmpty()) {
				uri.setDomain(domain);
			}			
		}
	}

	
	/**
	 * Force a scheme for an xmppURI if one isn't present
	 */
	public static void normalizeXmppURIWithScheme(XmppUriFormatter xmppURI, String domain) {
		normalizeURI(xmppURI, domain, "xmpp");
	}

	
	
	public static void normalizeURI(UriFormatter uriFormatter, String domain, String scheme) {
		// a foreign domain is in the user: move into domain field
		normalizeForeignDomain(uriFormatter);
		
		// Checked after normalizeForeignDomain, so an embedded scheme counts as present and is
		// kept.
		if(!isValidData(uriFormatter.getScheme())){
			uriFormatter.setScheme(scheme);
		}
		
		if(uriFormatter.getUser() == null || uriFormatter.getUser().isEmpty()) {
			if(domain != null) {
				// if no user, move given domain into domain and user-portion into user
				uriFormatter.setUser(uriFormatter.getDomain());
				uriFormatter.setDomain(domain);
			}
		}
	}
	
	/**
	 * Force a scheme for an smtpURI if one isn't present
	 */
	public static void normalizeSmtpURIWithScheme(SmtpUriFormatter smtpURI, String domain) {
		normalizeURI(smtpURI, domain, "smtp");
	}
	
	
	/**
	 * Normalize IP address by removing square brackets ('[', ']').
	 * Supporting a case of invalid IP Address format like '[x::x...]'.
	 * @return the address without brackets, or null if the brackets or the IPv6 address are invalid
	 */
	public static String removeBrackets(String ipAddress) {
		final String fcn_name = "UriUtils.removeBrackets";
		final boolean isFiner = log.isFinerEnabled();
		if(isFiner) log.finer(fcn_name + " enter: " + ipAddress);
		
		// ipAddress must be non-null. Only one outer pair is stripped, e.g. "[::1]" gives "::1",
		// and the inner text must be IPv6.
		if (ipAddress.startsWith("[")) {
			if (ipAddress.endsWith("]")) {
				int len = ipAddress.length();
				String newIpAddress = ipAddress.substring(1, len - 1);
				if (IPAddress.isIPv6Address(newIpAddress)) {
					if(isFiner) log.finer(fcn_name + " leave: " + newIpAddress);
					return newIpAddress;
				} else {
					log.warn(fcn_name + " leave: invalid IPv6 address");
					return null;
				}
			} else {
				log.warn(fcn_name + " leave: no closing bracket");
				return null;
			}
		} else {
			// Unbalanced brackets on either side give null.
			if (ipAddress.endsWith("]")) {
				log.warn(fcn_name + " leave: no opening bracket");
				return null;
			} else {
				//no brackets, keep address as is
				if(log.isFinerEnabled()) log.finer(fcn_name + " leave: " + ipAddress);
				return ipAddress;
			}
		}
	}

	/**
	 * Simple utility to check for equality of strings
	 */
	public static boolean equalStrings(String str1, String str2) {
		return equalObjects(str1, str2);
	}

	public static boolean equalObjects(Object obj1, Object obj2) {
		// Null-safe equality: two nulls are equal, one null never equals a non-null.
		if(obj1 == null) {
			if(null == obj2) {
				return true;
			}
		} else {
			if(obj2 != null) {
				return obj1.equals(obj2);
			}
		}
		return false;
	}

	public static boolean isValidData(String testStr) {
		// Whitespace-only strings count as valid.
		if(testStr != null && !testStr.isEmpty()) {
	        return true;
	    }
	    return false;
	}
	
	
}
