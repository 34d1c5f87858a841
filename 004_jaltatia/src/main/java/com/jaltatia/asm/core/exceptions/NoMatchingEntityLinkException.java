package com.jaltatia.asm.core.exceptions;

import com.jaltatia.asm.datamgr.objectapi.SIPEntity;

public class NoMatchingEntityLinkException extends Exception implements ExceptionParameters {

	private static final long serialVersionUID = 1L;
    private Long fromId = null;
    private String fromName = null;
    private Long toId = null;
    private String toName = null;
    private String trans; 

    /**
     * Construct a NoMatchingEntityLinkException exception
     * @param msg - message
     * @param from - entity
     * @param to - entity
     * @param transport - UDP/TCP
     */
    public NoMatchingEntityLinkException(String msg, SIPEntity from, SIPEntity to, String transport)
    {
    	super(msg);
    	// A null entity leaves its id and name null. The transport is stored even when both are
    	// null.
    	if (from != null) {
    		fromId = from.getId();
    		fromName = from.getName();
    	}
    	if (to != null) {
    		toId = to.getId();
    		toName = to.getName();
    	}
    	trans = transport;
    }

    /**
     * Get from entity id
     * @return from-entity id
     */
	public Long getFromId() {
		return fromId;
	}

	/**
	 * Get from entity name
	 * @return from-entity name
	 */
	public String getFromName() {
		return fromName;
	}

	/**
	 * Get to entity id
	 * @return to-entity id
	 */
	public Long getToId() {
		return toId;
	}

	/**
	 * Get to entity name
	 * @return to-entity name
	 */
	public String getToName() {
		return toName;
	}
	
	/**
	 * Get transport type
	 * @return transport type
	 */
	public String getTransport() {
		return trans;
	}
	
	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
	public String getExtraEventKeyParams() {
		// Example: entities 3 and 7 over TCP give "3_7_TCP". Different transports between the same
		// pair give distinct keys.
		return fromId + "_" + toId + "_" + trans;
	}	    
	
}
