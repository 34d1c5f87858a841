package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Class to store the inputs for a generated SIP request.
 *
 */
public class CallRoutingTestInput implements Serializable 
{
	
	/**
	 * Serialization version.
	 */
	private static final long serialVersionUID = -6994611738166144003L;
	
	/** calling address */
	String callerURI;
	/** called address */
	String calledURI;
	/** host name or dotted IP addr */
	String ipOrFQDN;
	/** port */
	int port;
	/** transport mechanism */
	String transport;
	/** time interval within 24 hour cycle */
	long timeOfDay;
	/** mutli-lines in 'name:value' format
	 *	separated by line feeds 
	 *	user-defined SIP headers
	 */
	String sipHeaders;
	/** String indicating content type*/
	String contentType;
	/** String indicating attachment */	
	String attachment;
	/** Last route header */
	String lastRouteHeader = null;

	/**
	 * Constructs a class object with the test request inputs
	 * 
	 * @param callerURI calling address
	 * @param calledURI called address
	 * @param ipOrFQDN host name or dotted IP addr
	 * @param port
	 * @param transport transport mechanism
	 * @param timeOfDay time interval within 24 hour cycle
	 * @param sipHeaders multi-lines in 'name:value' format
	 * @param contentType content type
	 * @param attachment attachment
	 */
	public CallRoutingTestInput(String callerURI, String calledURI,
			String ipOrFQDN, int port, String transport, long timeOfDay,
			String sipHeaders, String contentType, String attachment) {
		this.callerURI = callerURI;
		this.calledURI = calledURI;
		this.ipOrFQDN = ipOrFQDN;
		this.port = port;
		this.transport = transport;
		this.timeOfDay = timeOfDay;
		this.sipHeaders = sipHeaders;
		this.contentType = contentType;
		this.attachment = attachment;
		// A new input never carries a last route header. It can only be supplied afterwards
		// through setLastRouteHeader.
		this.lastRouteHeader = null;
		
		
	}

	/**
	 * Returns the callerURI
	 * @return callerURI
	 */
	public String getCallerURI() {
		return callerURI;
	}

	/**
	 * Returns the calledURI
	 * @return calledURI
	 */
	public String getCalledURI() {
		return calledURI;
	}

	/**
	 * Returns the IPorFQDN
	 * @return IPorFQDN
	 */
	public String getIpOrFQDN() {
		return ipOrFQDN;
	}

	/**
	 * Returns the port
	 * @return port
	 */
	public int getPort() {
		return port;
	}

	/**
	 * Returns the transport
	 * @return transport
	 */
	public String getTransport() {
		return transport;
	}

	/**
	 * Returns the timeOfDay
	 * @return timeOfDay
	 */
	public long getTimeOfDay() {
		return timeOfDay;
	}

	/**
	 * Returns the sipHeaders
	 * @return sipHeaders
	 */
	public String getSipHeaders() {
		return sipHeaders;
	}
	
	/**
	 * Returns the contentType
	 * @return contentType
	 */
	public String getContentType() {
		return contentType;
	}
	
	/**
	 * Returns the attachment
	 * @return attachment
	 */
	public String getAttachment() {
		return attachment;
	}
	
	/**
	 * Returns the last route header
	 * @return String LastRouteHeader
	 */
	public String getLastRouteHeader() {
		return lastRouteHeader;
	}
	
	/**
	 * Used to set the last route header
	 * @param lastRouteHeader String value of the last routing header
	 */
	public void setLastRouteHeader(String lastRouteHeader) {
		this.lastRouteHeader = lastRouteHeader;
	}

	public String toString() {
		// sipHeaders, contentType and attachment are left out, so two inputs can print identically
		// while differing in those fields.
		return "CallRoutingTestInput[" + this.callerURI + " : " + this.calledURI + " : " + this.ipOrFQDN + " : " +
			     this.port + " : " + this.transport + " : " + this.timeOfDay + " : " + this.lastRouteHeader + "]";
	}
}
