package com.jaltatia.asm.datamgr.helpers;

public class XmppUriFormatter extends UriFormatter 
{	
	/**
	 * The only scheme this formatter reports through getSchemes.
	 */
	static String[] schemes = new String[] {"xmpp"};
	
	@Override
	protected String[] getSchemes() {
		
		// Returns the shared static array itself, not a copy.
		return schemes;
	}
	
    public XmppUriFormatter() {
    	
    	super();
    }
	
    public XmppUriFormatter(String uri) {
    	
    	super(uri);
    }
    
    /**
     * Constructs a new XmppUriFormatter from the given parameters
     * 
     * @param scheme the scheme
     * @param user the user
     * @param domain the domain
     * @param port the port
     */
    public XmppUriFormatter(String scheme, String user, String domain, String port) {
        
    	super(scheme, user, domain, port);
    }
    
    @Override
    public String toString() {
        
        StringBuilder builder = new StringBuilder();
        
        // Prints the inherited fields directly under the XmppUriFormatter label.
        builder.append("XmppUriFormatter");
        builder.append(" [domain=").append(domain);
        builder.append(", parameters=").append(parameters);
        builder.append(", port=").append(port);
        builder.append(", scheme=").append(scheme);
        builder.append(", user=").append(user);
        builder.append("]");
        
        return builder.toString();
    }
}
