package com.jaltatia.asm.core.exceptions;

import com.jaltatia.asm.datamgr.DMUtilities;

/**
 * Base class for CAC bandwidth exceptions.
 * This base class holds in common the failing location
 * and failing pool information.
 */
public class CACBwLocException extends Exception implements ExceptionParameters
{
    /**
     * After the message-only constructor, failureType stays -1, locationId null and locName empty
     * until the setters run.
     */
    private static final long serialVersionUID = -895106018609964501L;

    /**
     * Type of bandwidth error.
     */
    protected int failureType = -1;

    /**
     * Identity of location that failed to pass allocation.
     */
    protected Long locationId = null;

    /**
     * Name of location that failed to pass allocation.
     */
    protected String locName = "";

    /**
     * Creates the exception without location details; prefer the
     * constructor that contains all the details.
     */
    public CACBwLocException(String msg)
    {
        super(msg);
    }

    /**
     * Returns the failure type.
     */
    public int getErrorType()
    {
        // Returns -1 when the exception was built without a failure type.
        return failureType;
    }
    
    /**
     * Constructor.
     * @param msg Message
     * @param id Identity of location that failed to pass allocation.
     * @param name Name of location that failed to pass allocation.
     * @param failureType Type of bandwidth error.
     */
    public CACBwLocException(String msg, Long id, String name, int failureType)
    {
        super(msg);
        this.locationId = id;
        this.locName = name;
        this.failureType = failureType;
    }

    /**
     * Returns the identity of location that failed to pass allocation.
     */
    public Long getLocationIdentity() {
    	return locationId;
    }

    /**
     * Allows the identity to be set after creation.
     */
    public void setLocationIdentity(Long id) {
    	// A later setter call replaces the value used by the event key and toString.
    	locationId = id;
    }
    
    /**
     * Allows the name to be set after creation.
     */
    public void setLocationName(String name) {
    	locName = name;
    }
    
    /**
     * Returns the name of location that failed to pass allocation.
     */
    public String getLocationName() {
    	return locName;
    }
    
    /**
     * Returns important details as text, with the abbreviated pool name.
     */
    public String toString() {
    	// Example: message "denied", id 42, name "East" gives "denied id=42, name=East " followed
    	// by the short pool name. An unset id prints as null.
    	String ss = getMessage();
    	ss += " id=" + locationId + ", name=" + locName +
				" " + DMUtilities.getPoolName(failureType, false);
    	return ss;
    }

	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
	public String getExtraEventKeyParams() {
		// Expects the location identity to be set before this is called. Example: id 42 with
		// failure type 6 gives ":42_6".
		return ":" + getLocationIdentity().toString() + "_" + failureType;
	}
	
}
