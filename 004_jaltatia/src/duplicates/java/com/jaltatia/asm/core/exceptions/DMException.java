package com.jaltatia.asm.core.exceptions;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Exception thrown by any Data Manager methods. May have
 * a nested exception.
 */
public class DMException extends Exception
{
	static final long serialVersionUID = 0;
	/**
	 * Kept in its own field rather than as the Throwable cause, so getCause() stays null and the
	 * default stack trace leaves it out.
	 */
	protected Throwable nestedException = null;
    
    public DMException()
    {
    	super("");
    }
    
    public DMException(String msg)
    {
        super(msg);
    }
    
    public DMException(String msg, Exception nested)
    {
        super(msg);
        nestedException = nested;
    }
    
    public DMException(Throwable t) {
        // The message is the empty string, not null, so toString prints nothing after the colon.
        super("");
        nestedException = t;
    }
    
    /**
     * Returns any nested exception
     * @return the nested exception or null if none
     */
    public Throwable getNestedException() {
    	return nestedException;
    }
    
    /**
     * Returns a String representation of the exception
     */
    public String toString() {
    	// Example: "class ...DMException: lookup failed nestedException: ..." and then the nested
    	// stack trace on following lines.
    	StringBuffer sb = new StringBuffer(getClass().toString() + ": ");
    	sb.append(this.getMessage());
    	if (nestedException != null) {
    		sb.append(" nestedException: " + nestedException.toString());
    		StringWriter sw = new StringWriter();
    		nestedException.printStackTrace(new PrintWriter(sw));
	    	sb.append("\n");
	    	sb.append(sw.toString());
    	}
    	return sb.toString();
    }
    
}
