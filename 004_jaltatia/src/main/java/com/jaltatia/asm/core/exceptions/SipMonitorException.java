package com.jaltatia.asm.core.exceptions;

/**
 * Exception thrown when connection to SIP entity is partially up or down.
 */
public class SipMonitorException extends Exception implements ExceptionParameters
{
	public static enum Status { PARTIALLYUP, DOWN };
	static final long serialVersionUID = 0;
	protected String entityName = null;
	protected Status status;
    
    /**
     * Leaves entityName and status null, which print as "null" in toString and the key.
     */
    public SipMonitorException()
    {
    	super("");
    }
    
    public SipMonitorException(String msg, String entityName, Status status)
    {
        super(msg);
        this.entityName = entityName;
        this.status = status;
    }
    
    public String getEntityName() {
    	return entityName;
    }
    
    public Status getStatus() {
    	return status;
    }
    
    public String toString() {
    	return getMessage() + ", entity = \"" + entityName + "\", status=" + status;
    }
    
	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
	public String getExtraEventKeyParams() {
		// Example: status DOWN, entity "gw1" gives ":DOWN:gw1".
		return ":" + getStatus() + ":" + getEntityName();
	}	    
}
