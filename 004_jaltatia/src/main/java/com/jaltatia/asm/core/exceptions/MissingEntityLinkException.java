package com.jaltatia.asm.core.exceptions;

import com.jaltatia.asm.datamgr.objectapi.SIPEntity;

public class MissingEntityLinkException extends Exception implements ExceptionParameters
{
    private static final long serialVersionUID = -7055218909205729825L;
    private Long fromId = null;
    private String fromName = null;
    private Long toId = null;
    private String toName = null;
    
    public MissingEntityLinkException(String msg, SIPEntity from, SIPEntity to)
    {
    	super(msg);
    	// A null entity leaves its id and name null.
    	if (from != null) {
    		fromId = from.getId();
    		fromName = from.getName();
    	}
    	if (to != null) {
    		toId = to.getId();
    		toName = to.getName();
    	}
    }
    
	public Long getFromId() {
		return fromId;
	}

	public String getFromName() {
		return fromName;
	}

	public Long getToId() {
		return toId;
	}

	public String getToName() {
		return toName;
	}
	
	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
	public String getExtraEventKeyParams() {
		// Example: entities 3 and 7 give "3_7". A missing entity shows as "null", and there is no
		// leading separator.
		return fromId + "_" + toId;
	}	    
}
