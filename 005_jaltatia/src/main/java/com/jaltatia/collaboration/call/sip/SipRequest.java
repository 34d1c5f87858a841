package com.jaltatia.collaboration.call.sip;

import java.io.IOException;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * Interface representing a SIP request.
 * <p>
 * The <code>requestReceived</code> method in {@link IncomingSipMessageListener} will receive objects that implement this
 * interface.
 * <p>
 * Clients can use this object inside the context in which the call was received, and after that point discard any
 * reference to this object.
 * 
 */
public interface SipRequest {
    
    /**
     * Returns request URI. For example, method:<br>
     * <code>INVITE sip:alice@atlanta.example:5000 sip/2.0</code><br>
     * will return <code>sip:alice@atlanta.example:5000</code>.
     * 
     * @return URI of request.
     */
    SipURI getRequestURI();
    
    /**
     * Returns the value of the header specified by the given name.
     * <p>
     * This method will work for any headers as long as they are supported by the underlying stack.
     * 
     * @param headerName Name of the requested header.
     * @return Value of the requested header.
     * 
     * @see #getHeaders(String)
     * @see #getAddressHeader(String)
     * @see #getAddressHeaders(String)
     * @see #getFrom()
     * @see #getTo()
     * @see #getContentType()
     * 
     * @see #addHeader(String, String)
     * @see #removeHeader(String)
     * @see #setHeader(String, String)
     * 
     */
    String getHeader(String headerName);
    
    /**
     * Returns a read-only ListIterator over the String headers of the given name.
     * <p>
     * See {@link #getHeader(String)} for details
     * 
     * @param headerName Name of the requested header
     * @return read-only ListIterator over the String headers of the given name
     * 
     * @see #getHeader(String)
     * @see #getAddressHeader(String)
     * @see #getAddressHeaders(String)
     * @see #getFrom()
     * @see #getTo()
     * @see #getContentType()
     * 
     * @see #addHeader(String, String)
     * @see #removeHeader(String)
     * @see #setHeader(String, String)
     * 
     */
    ListIterator<String> getHeaders(String headerName);
    
    /**
     * Returns the header of the given name expressed as a SipAddress.
     * 
     * @param headerName Name of the requested header
     * @return header expressed as a SipAddress
     * 
     * @see #getHeader(String)
     * @see #getAddressHeaders(String)
     * @see #getFrom()
     * @see #getTo()
     * 
     */
    SipAddress getAddressHeader(String headerName);
    
    /**
     * Returns an ListIterator of headers which are expressed as a SipAddresses.
     * <p>
     * In case when underlying header is a list separated by e.g, comma, each element will have different instance of
     * SipAddress object.
     * 
     * @param headerName Name of the requested header
     * @return ListIterator of headers which are expressed as a SipAddresses
     * 
     * @see #getHeader(String)
     * @see #getAddressHeader(String)
     * @see #getFrom()
     * @see #getTo()
     * 
     */
    ListIterator<SipAddress> getAddressHeaders(String headerName);
    
    /**
     * Returns a SipAddress object which represents <code>From</code> header.
     * 
     * @return a SipAddress object which represents <code>From</code> header.
     * 
     * @see #getHeader(String)
     * @see #getAddressHeader(String)
     * @see #getAddressHeaders(String)
     * @see #getTo()
     * 
     */
    SipAddress getFrom();
    
    /**
     * Returns a SipAddress object which represents <code>To</code> header.
     * 
     * @return a SipAddress object which represents <code>To</code>
     * 
     * @see #getHeader(String)
     * @see #getAddressHeader(String)
     * @see #getAddressHeaders(String)
     * @see #getFrom()
     * 
     */
    SipAddress getTo();
    
    /**
     * Returns an Iterator of names of all header of this request.
     * 
     * @return an Iterator of String objects
     * @see #getHeader(String)
     * 
     */
    Iterator<String> getHeaderNames();
    
    /**
     * Returns a <code>String</code> representing the content type set under <code>"Content-Type"</code> header.
     * 
     * @return a <code>String</code> representing <code>"Content-Type"</code> header.
     * 
     */
    String getContentType();
    
    /**
     * Returns the raw body of this request.
     * 
     * @return the raw body of this message as a byte array
     * @throws IOException if the body cannot be read
     */
    byte[] getRawContent() throws IOException;
    
    /**
     * Returns a String representing the method of this request.
     * 
     * @return a String representing the method of this request.
     */
    String getMethod();
    
    /**
     * Sets a value to the given header. If the header already exists, its value will be replaced with the specified
     * <code>value</code>.
     * 
     * @param name Name of the header to be set
     * @param value Header value
     * 
     * @see #getHeader(String)
     * 
     */
    void setHeader(String name, String value);
    
    /**
     * Adds a value to the given header.
     * 
     * @param name Name of the header.
     * @param value Header value
     * 
     * @see #getHeaders(String)
     * @see #setHeader(String, String)
     * 
     */
    void addHeader(String name, String value);
    
    /**
     * Removes all headers with the given <code>name</code>. If the header is not set, nothing will happen.
     * 
     * @param name Name of the header to remove.
     * @see #getHeaders(String)
     * 
     */
    void removeHeader(String name);
    
}
