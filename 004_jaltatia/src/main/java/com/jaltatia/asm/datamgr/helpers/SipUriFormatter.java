package com.jaltatia.asm.datamgr.helpers;

/**
 * The {@link SipUriFormatter} is a helper for the
 * SIP and TEL URI formats in a SIP header (To, From, etc.).
 * The URI must start with the scheme and conform to this
 * format: "scheme:user@domain;parameters".
 * 
 */
public class SipUriFormatter extends UriFormatter {

    /**
     * Valid SIP protocol URI types.
     */
    static String schemes[] = new String[]{"sip","sips","tel"};

    /**
     * Returns the SIP URI schemes recognized by this formatter.
     */
    @Override
    protected String[] getSchemes () {
        // The shared static array is returned as is, so changing its elements changes matching for
        // every instance. Each scheme is matched with its colon, so "sip:" never matches a "sips:"
        // URI.
        return schemes;
    }

    /**
     * All three constructors simply pass the arguments through to the super class.
     * @see UriFormatter
     */
    public SipUriFormatter(){
        super();
    }

    /**
     * Constructor that parses a SIP URI string and assigns the various
     * SIP URI elements. This classes parent, @UriFormatter, does the actual work.
     * @param uri a string of the full SIP URI.
     */
    public SipUriFormatter(String uri){
        // A scheme other than these three, or different in case, leaves scheme null and parsing
        // starts at the first character.
        super(uri);
    }

    /**
     * Alternative constructor that parses SIP URI elements explicitly.
     * @param scheme a string identifying the SIP URI scheme (tel, sip or sips)
     * @param user a string with the user portion of the SIP URI
     * @param domain a string with the network domain or host IP address for the SIP URI
     * @param port a string with the host server port (IP port) of for the SIP URI request 
     */
    public SipUriFormatter(String scheme, String user, String domain, String port){
        super(scheme, user, domain, port);
    }
    
    @Override
    public String toString(){
    	return "SipUriFormatter [domain="+domain+", parameters="+parameters+", port="+port+", scheme="+scheme+", user="+user+"]";
    }
}
