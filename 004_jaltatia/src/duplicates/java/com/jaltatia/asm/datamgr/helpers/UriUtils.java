package com.jaltatia.asm.datamgr.helpers;

import com.jaltatia.asm.core.AsmLogger;
import com.jaltatia.asm.datamgr.objectapi.IPAddress;
import com.jaltatia.common.logging.client.Logger;

/**
 * This class provides helper methods for comparing URIs.
 */
public class UriUtils 
{    
	private static final Logger log = AsmLogger.getLogger(UriUtils.class);
	
	/**
	 * Returns true if the two given SIP URIs are equal otherwise it returns false
	 */
	public static boolean equalSipURI(SipUriFormatter lhs, SipUriFormatter rhs) {
		
		// A scheme other than sip is replaced on a fresh formatter rebuilt from getUri(). The
		// caller's objects are not modified, and both sides are set to sip before the comparison.
		if (! "sip".equals(lhs.getScheme())) {
			lhs = new SipUriFormatter(lhs.getUri());
			lhs.setScheme("sip");
		}
		if (! "sip".equals(rhs.getScheme())) {		
			rhs = new SipUriFormatter(rhs.getUri());
			rhs.setScheme("sip");
		}
		return equalURI(lhs, rhs, "sip");
	}
    
    /**
     * Returns true if the two given UriFormatters are equal otherwise it returns false
     */
    public static boolean equalURI(UriFormatter lhs, UriFormatter rhs, String dfltScheme) {
        // Domain and user must match exactly. The scheme is checked last, and a blank scheme is
        // taken as dfltScheme.
        final String fcn_name = "equalURI";
        final boolean isFiner = log.isFinerEnabled();
        
        if (isFiner) {
            log.finer(fcn_name + ": enter, lhs=" + lhs + ", rhs=" + rhs);
        }
        
        // check domains for equality
        if (!equalStrings(lhs.getDomain(), rhs.getDomain())) {
            if (isFiner) {
                log.finer(fcn_name + ", leave false, l.domain=" 
                        + lhs.getDomain() + ", r.domain=" + rhs.getDomain());
            }
            return false;
        }
        
        // check users for equality
        if (!equalStrings(lhs.getUser(), rhs.getUser())) {
            if (isFiner) {
                log.finer(fcn_name + ", leave false, l.user=" + lhs.getUser() + ", r.user=" + rhs.getUser());
            }
            return false;
        }       
        // get schemes, normalizing null values to default scheme
        String lScheme = lhs.getScheme(); 
        // Blanks are replaced here, so the one-sided checks below apply only when dfltScheme is
        // itself null or empty. For example, with dfltScheme null, lhs "sip" and rhs blank give
        // true.
        if (lScheme == null || lScheme.isEmpty()) {
            lScheme = dfltScheme;
        }
        String rScheme = rhs.getScheme();
        if (rScheme == null || rScheme.isEmpty()) {
            rScheme = dfltScheme;
        }
        
        // check schemes for equality
        if( !equalStrings(lScheme, rScheme)) {
        	
        	/* 
        	 * If only one of the schemes is set, the URIs are still considered equal.
        	 */
        	
        	// this scheme is not null or empty and the rhs scheme is null or empty
        	if ((lScheme != null && ! lScheme.isEmpty() ) 
                    && (rScheme == null || rScheme.isEmpty())) { 
        		  
        		if (isFiner) {
        			log.finer(fcn_name + " leave true, lScheme=" + lScheme + ", rScheme=" + rScheme);
        		}
                
                return true;
        	}
            
            // else the rhs scheme is not null or empty and this scheme is null or empty
            if ((rScheme != null && ! rScheme.isEmpty()) 
                	&& (lScheme == null || lScheme.isEmpty())) {  
                
                if (isFiner) {
                    log.finer(fcn_name + " leave true, lScheme=" + lScheme + ", rScheme=" + rScheme);
               }
        		
        	    return true;
            }
            
            // else, we have failed to match
        	
            if (isFiner) {
        		log.finer(fcn_name + " leave false, lScheme=" + lScheme + ", rScheme=" + rScheme);
           }
        		
            // Both schemes are set and differ, e.g. "sip" and "tel", so the URIs are unequal.
            return false;
               
        } // else scheme values are equal
		
		/*
		 * TODO: Need to add handling of host and phone context. 
		 */
        
        // scheme values are equals, therefore match
        return true;
    }
    
    /**
     * There is a case in which 
     * this URI has the form __foreign__ as for example "8888888@__foreign__"
     * @param uri
     */
    private static void normalizeForeignDomain(UriFormatter uri) {
        
        // This mutates uri in place. For the "__foreign__" domain, the user part is parsed as a
        // full URI, and its user and domain replace the current ones.
        if ("__foreign__".equals(uri.getDomain())) {
            
            // we create a tmp uri and "speararate" the "correct" parts
            UriFormatter tmpUri = new UriFormatter(uri.getUser());
            uri.setUser(tmpUri.getUser());
            uri.setDomain(tmpUri.getDomain());
        }
        else {
        	
        	// check for some more special cases
        	
            UriFormatter tmpUri = new UriFormatter(uri.getUser());
            // Otherwise the user is still parsed as a URI. An embedded domain equal to the current
            // domain is stripped from the user, and an embedded scheme replaces the scheme of uri.
            String tmpUser = tmpUri.getUser();
            String tmpDomain = tmpUri.getDomain();
            
        	// pull the real user from the user
        	if ((tmpUser != null && tmpDomain != null) && tmpDomain.equals(uri.getDomain())) {
        		
        		uri.setUser(tmpUser);
        	}
            
            // get the scheme from the user
            String tmpScheme = tmpUri.getScheme();
            if (tmpScheme != null) {
            	uri.setScheme(tmpScheme);
            	
            	/*
            	 * The user may carry an embedded scheme and host. If the user parsed from it
            	 * differs from the current user, we make the two equal.
            	 */
            	String usr = (tmpUser != null) ? tmpUser : tmpDomain;
            	// usr falls back to the parsed domain when the parsed user is null.
            	if (usr != null && ! usr.equals(uri.getUser())) {
            		
            		uri.setUser(usr);
            	}
            }
        }
    }
    
    public static void normalizeSipURI(SipUriFormatter sipURI, String domain, String scheme) {
    	// The scheme is set before normalizeForeignDomain, so a scheme embedded in the user part
    	// overrides the one passed in.
    	sipURI.setScheme(scheme);
        normalizeForeignDomain(sipURI);
        // A URI with no user has its host moved into the user and the given domain installed. With
        // a null domain it is left as is.
        if ((sipURI.getUser() == null || sipURI.getUser().isEmpty()) && domain != null) {
            sipURI.setUser(sipURI.getDomain());
            sipURI.setDomain(domain);
        }        
    }
    
    public static void normalizeSipURIWithScheme(SipUriFormatter sipURI, String domain) {
    	
    	normalizeSipURI(sipURI, domain, "sip"); 
    }
    
    public static void normalizeSipURIWithoutScheme(SipUriFormatter sipURI, String domain) {
    	
    	normalizeSipURI(sipURI, domain, null); 
    }
    
    /**
     * TODO: not legal, no scheme for generic URI, we shall remove this
     * <p>
     * Use this method when you are not sure if the URI is a SIP or TEL
     */
    public static void normalizeURI(UriFormatter uri, String domain) {
        // The scheme is left alone. Unlike normalizeSipURI, domain is passed to setDomain even
        // when null.
        normalizeForeignDomain(uri);
        if (uri.getUser() == null || uri.getUser().isEmpty()) {
            uri.setUser(uri.getDomain());
            uri.setDomain(domain);
        }
        else {
            // A user with no domain, e.g. only "alice", gets the given domain.
            if (uri.getDomain() == null || uri.getDomain().isEmpty()) {
                uri.setDomain(domain);
            }
        }
    }
    
 
    public static void normalizeXmppURIWithScheme(XmppUriFormatter xmppURI, String domain) {
        normalizeXmppURI(xmppURI, domain, "xmpp");
    }
    
    public static void normalizeXmppURI(XmppUriFormatter xmppURI, String domain, String scheme) {
        // The scheme is filled in only when blank after normalizeForeignDomain, so an existing or
        // embedded scheme is kept. normalizeSipURI instead always sets it first.
        normalizeForeignDomain(xmppURI);
        if (!isValidData(xmppURI.getScheme())) {
            xmppURI.setScheme(scheme);
        }
        
        if ((xmppURI.getUser() == null || xmppURI.getUser().isEmpty()) && domain != null) {
            xmppURI.setUser(xmppURI.getDomain());
            xmppURI.setDomain(domain);
        }
    }
    
    /* TODO: this next method does not belong here, please move it when someone finds
     * a better spot
     */
    /**
     * A utility to take ipAddress enclosed with either square brackets or none, if encounters square 
     * brackets, returns the enclosed string. If there is no issue. Otherwise, it returns
     * null.
     * 
     * @param ipAddress
     * <br>
     * Either a string enclosed with square brackets or plain string without square brackets 
     * @return
     */
    public static String removeBrackets(String ipAddress) {
    	
    	final String fcn_name = "UriUtils.removeBrackets";
    	final boolean isFiner = log.isFinerEnabled();
    	
    	if (isFiner) {
    		log.finer(fcn_name + " enter: " + ipAddress);
    	}
        /**
         * there must either match or be none of the follow cases:
         * starts with "[", ends with "]"
         * no starting "[", no ending "]"
         */
    	if (ipAddress.startsWith("[")) {
    		
    		if (ipAddress.endsWith("]")) {
    			
    			int len = ipAddress.length();
    			
    			// Strips one leading and one trailing bracket: "[::1]", length 5, gives
    			// substring(1, 4) = "::1".
    			String newIpAddress = ipAddress.substring(1, len - 1);
    			if (IPAddress.isIPv6Address(newIpAddress)) {
    			
	    			if (isFiner) {
	    				log.finer(fcn_name + " leave: " + newIpAddress);	
	    			}
	    			return newIpAddress;
    			}
    			else {
    			
    				log.warn(fcn_name + " leave: invalid IPv6 address"); // TBD: consider severity
    				return null;
    				
    			}
    		}
    		else {
    			
    			log.warn(fcn_name + " leave: no closing bracket"); // TBD: consider severity
				return null;
    		}		
    	}
    	else if (ipAddress.endsWith("]")) {
    		
			log.warn(fcn_name + " leave: no opening bracket"); // TBD: consider severity
    		return null;
    	}
    	else {
    		
    		log.finer(fcn_name + " leave: " + ipAddress);
    	    return ipAddress;
    	} 
    	
    } // end removeBrackets
    
    /** 
     * Compare two String objects for equality such that if both are <b>null</b> they are considered
     * equals.
     */
    public static boolean equalStrings(String str1, String str2) {
        
        // The comparison is case-sensitive, so "Example.com" and "example.com" differ.
        return equalObjects(str1, str2);
    }
    
    public static boolean equalObjects(Object obj1, Object obj2) {
        
        // Null equals only null; otherwise obj1.equals decides.
        if (obj1 == null) {
            return (obj2 == null);
        }
        
        return (obj2 != null) ? obj1.equals(obj2) : false;
    }
    
    /**
     * TODO: move this utility
     * 
     * Tests if a string is useful. Returns true if not null and not empty. Useful for
     * tests like:
     * 
     * <code>
     *     if (! isValidData(str)) {
     *     // the string is not valid,
     *     // so do something different
     *     }
     * </code>
     * 
     * @param testStr
     * @return
     */
    public static boolean isValidData(String testStr) {
        
        // Whitespace-only strings such as " " count as valid.
        if (testStr == null || testStr.isEmpty()) {
            
            return false;
        }
        
        return true;
    }

} // end class UriUtils
