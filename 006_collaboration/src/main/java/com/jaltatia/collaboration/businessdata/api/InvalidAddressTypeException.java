package com.jaltatia.collaboration.businessdata.api;

/**
 * The Class InvalidAddressTypeException.
 *
 */
public class InvalidAddressTypeException extends Exception
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 730492904314892065L;

    /**
     * Instantiates a new invalid address type exception.
     *
     * @param msg the msg
     */
    public InvalidAddressTypeException(final String msg)
    {
        // Only a message can be supplied; this type has no cause-taking constructor.
        super(msg);
    }
}
