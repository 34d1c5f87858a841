package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Immutable record that marks one response text as up or down for an entity. It keeps Object
 * identity for equals and hashCode.
 */
public class SipMonResponseHandling implements Serializable {
	private static final long serialVersionUID = -1051828784936191045L;
	
    private final long id;
    private final long entityId;
    private final boolean up; // true if this response indicates a working connection, or false if this response indicates a connection failure
    private final String response;

	public SipMonResponseHandling( long id, long entityId, boolean up, String response ) {
		this.id = id;
		this.entityId = entityId;
		this.up = up;
		this.response = response;
	}
	public long getId() { return id; }
	public long getEntityId() { return entityId; }
	public boolean getUp() { return up; }
	public String getResponse() { return response; }
	
	@Override
	public String toString()	{
		// Renders as the quoted response, then "=up" or "=down". A null response prints as "null".
		return "\"" + response + "\"=" + (up? "up" : "down");
	}
}
