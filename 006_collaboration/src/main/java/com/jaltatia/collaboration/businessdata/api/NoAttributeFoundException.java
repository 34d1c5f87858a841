package com.jaltatia.collaboration.businessdata.api;

/**
 * The Class NoAttributeFoundException.
 *
 */
public class NoAttributeFoundException extends Exception
{

    /**
     * Instantiates a new no attribute found exception.
     *
     * @param msg the msg
     */
    public NoAttributeFoundException(final String msg)
    {
        // No serialVersionUID is declared, so the runtime computes one.
        super(msg);
    }
}
