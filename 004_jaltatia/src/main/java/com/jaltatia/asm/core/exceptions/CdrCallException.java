package com.jaltatia.asm.core.exceptions;

public class CdrCallException extends Exception implements ExceptionParameters
{
    
    /** Serial version UID */
    private static final long serialVersionUID = -8668656965916579167L;

    /**
     * Constructor.
     * @param msg Message
     */
    public CdrCallException(String msg)
    {
        super(msg);
    }

	/**
     * Returns important details as text.
     */
    public String toString() {
    	// Unlike the default, the class name is left out, so only the message is printed, or null
    	// when there is none.
    	return getMessage();
    }
    
	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
	public String getExtraEventKeyParams() {
		// The empty string leaves the event key as event code plus class name only.
		return ""; // no extra parameters
	}
	
}
