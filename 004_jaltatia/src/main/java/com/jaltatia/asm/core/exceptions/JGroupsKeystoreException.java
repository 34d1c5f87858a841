package com.jaltatia.asm.core.exceptions;

/**
 * Exception for keystore problems in JGroups cluster communication.
 */
public class JGroupsKeystoreException extends Exception implements ExceptionParameters {

	/** Serial version UID */
    private static final long serialVersionUID = -2627291842619867944L;

    /**
     * Constructor
     * @param msg the detail message
     */
    public JGroupsKeystoreException(String msg) {
        super(msg);
    }
    
	/**
	 * Gets the parameters that are added to the event key
	 * @return the parameters that are added to the event key
	 */
    @Override
	public String getExtraEventKeyParams() {
		// Returns null, not an empty string as CdrCallException does.
		return null; // no extra parameters
	}		
}
