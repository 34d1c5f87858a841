/*
 * Holds one conf factory record: its id, URI, SIP entity id, media attributes, set id and priority
 * order, with getters, setters, a bracketed string form and value equality. equals and hashCode
 * read the same six fields, so two instances built from equal arguments compare equal and hash
 * alike. A setter call changes both results, so an instance should not be changed while it is a
 * key in a hash-based collection.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class ConfFactory implements Serializable
{    /** Serialization version. */
    private static final long serialVersionUID = -2052227687299502495L;
       
	protected long id;				 // identifier of this confFactory
	protected String uri;			 // URI of this confFactory
	protected long sip_entity_id;
	protected MediaAttributes mediaAttributes;
	protected long set_id;
	protected int priority_order;
	    
	/**
     * Constructor.
     */
	
	public ConfFactory(long id, String uri, long sipEntityId, MediaAttributes mediaAttributes, long setId, int priorityOrder)
	{
        this.id = id;
    	this.uri = uri;
		this.sip_entity_id = sipEntityId;
		this.mediaAttributes = mediaAttributes;
		this.set_id = setId;
		this.priority_order = priorityOrder;
	}
	
	public long getId()
	{
        return id;
	}
	
	public void setId(long id)
	{
        this.id = id;	
	}
	
	public String getUri()
	{
	    return uri;
	}
	
	public void setUri(String uri)
	{
        this.uri = uri;
	}
	
	public long getSipEntityId()
	{
	    return sip_entity_id;
	}
	
	public void setSipEntityId(long sipEntityId)
	{
        this.sip_entity_id = sipEntityId;
	}
	
	public MediaAttributes getMediaAttributes()
	{
		return mediaAttributes;
	}
	/**
	 * Replaces the whole media attributes object, the same one getMediaAttributes returns; there
	 * is no separate audio field.
	 */
	public void setAcceptsAudio(MediaAttributes mediaAttributes)
	{
		this.mediaAttributes = mediaAttributes;
	}
	
	public long getSetId()
	{
	    return set_id;
	}
	
	public void setSetId(long set_id)
	{
        this.set_id = set_id;
	}
	
	public int getPriorityOrder()
	{
	    return priority_order;
	}
	
	public void setPriorityOrder(int priorityOrder)
	{
        this.priority_order = priorityOrder;
	}
	
	/*
	 * String description
	 */
	
	public String toString()
	{
		// The capacity of 200 only presizes the buffer; a longer description still grows it.
		StringBuilder sb = new StringBuilder(200);
		
		sb.append("ConfFactory[id=");
		sb.append(id);
		sb.append(", uri=");
		sb.append(uri);
		sb.append(", sip_entity_id=");
		sb.append(sip_entity_id);
		sb.append(", mediaAttributes=");
		sb.append(mediaAttributes);
		sb.append(", set_id=");
		sb.append(set_id);
		sb.append(", priority_order=");
		sb.append(priority_order);
		sb.append("]");
		
		return sb.toString();
	}

    public boolean equals(Object otherObj)
    {
    	if(this == otherObj)
    	{
    	    return true;
    	}
    	
    	if(null == otherObj)
    	{
    	    return false;
    	}
    	
    	// instanceof also accepts subclasses, so a subclass instance with the same six field
    	// values compares equal to a plain ConfFactory.
    	if(!(otherObj instanceof ConfFactory))
    	{
    	    return false;
    	}
    	
    	ConfFactory other = (ConfFactory)otherObj;
    	
        if (this.id != other.id)
        {
        	return false;
        }
        
        // A null media attributes value matches only another null; otherwise the comparison is
        // left to MediaAttributes.equals, which hashCode mirrors through MediaAttributes.hashCode.
        if(null == this.mediaAttributes)
        {
        	if(null != other.mediaAttributes)
        	{
                return false;        		
        	}
        }
        else if(!this.mediaAttributes.equals(other.mediaAttributes))
        {
            return false;
        }
        
        if(this.priority_order != other.priority_order)
        {
        	return false;
        }
        
        if(this.set_id != other.set_id)
        {
        	return false;
        }
        
        if (this.sip_entity_id != other.sip_entity_id)
        {
        	return false;
        }
        
        if(null == this.uri)
        {
        	if(null != other.uri)
        	{
                return false;
        	}
        }
        else if(!this.uri.equals(other.uri))
        {
           return false;        	
        }        
        
		return true;
    }	
    
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the 64-bit id into an int by XORing its high and low halves, as Long.hashCode
		// does; for example id 1 gives 1, so result becomes 31 * 1 + 1 = 32 after this step.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((mediaAttributes == null) ? 0 : mediaAttributes.hashCode());
		// The int priority order is added as is, with no folding needed.
		result = prime * result + priority_order;
		result = prime * result + (int) (set_id ^ (set_id >>> 32));
		result = prime * result + (int) (sip_entity_id ^ (sip_entity_id >>> 32));
		result = prime * result + ((uri == null) ? 0 : uri.hashCode());
		return result;
	}   
}
