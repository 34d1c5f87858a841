package com.jaltatia.collaboration.call.sip;

import java.util.Iterator;

/**
 * SipURI represents a SIP, SIPS URI. A URI is used in many SIP messages, e.g. From, To, Route, Contact headers.
 * 
 */
public interface SipURI {
    /**
     * Returns the value of the parameter with the given name, if it exists.
     * 
     * @param name the name of the parameter
     * @return value of the parameter or <code>null</code>
     */
    String getParameter(String name);
    
    /**
     * Returns the names of the parameters of this URI.
     * 
     * @return names of the parameters of this URI
     */
    Iterator<String> getParameterNames();
    
    /**
     * Removes a parameter
     * 
     * @param name the name of the parameter
     */
    void removeParameter(String name);
    
    /**
     * Sets the value of a parameter.
     * 
     * @param name the name of the parameter
     * @param value the value of the parameter
     */
    void setParameter(String name, String value);
    
    /**
     * Returns the value of the specified URI header. For example uri = <code>sip:user@host?<b>subject=project</b></code>.
     * @param name the "subject"
     * @return "project"
     */
    String getHeader(String name);
    
    /**
     * Gets the names of the URI headers present in this URI.
     * 
     * @return names of the URI headers present in this URI
     */
    Iterator getHeaderNames();
    
    /**
     * Returns host part of the URI, e.g. host.
     * @return e.g. <code>somehost.example</code> for sip:user@somehost.example:5060
     */
    String getHost();
    
    /**
     * Returns true if URI contains <code>lr</code> parameter.
     * 
     * @return true if URI contains <code>lr</code> parameter
     */
    boolean getLrParam();
    
    /**
     * Returns the maddr parameter.
     * 
     * @return the maddr parameter value
     */
    String getMAddrParam();
    
    /**
     * Returns the port part of the URI, e.g. port.
     * @return e.g. <code>5060</code> for sip:user@somehost:5060
     */
    int getPort();
    
    /**
     * Returns the user name part of URI.
     * 
     * @return the user name part of URI.
     */
    String getUser();
    
    /**
     * Remove a URI header.
     * @param name the name of the header
     */
    void removeHeader(String name);
    
    /**
     * Sets the value of a URI header field. If the header already exists its value is overwritten by the new
     * value.
     * 
     * @param name of header
     * @param value of header
     */
    void setHeader(String name, String value);
    
    /**
     * Sets the user part of the sip URI.
     * 
     * @param user the user part
     */
    void setUser(String user);

}
