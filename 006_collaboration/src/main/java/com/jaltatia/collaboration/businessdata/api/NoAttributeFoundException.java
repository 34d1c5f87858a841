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
     * @param args the args
     */
    public NoAttributeFoundException(final String args)
    {
        // No serialVersionUID is declared, so the runtime computes one.
        super(args);
    }
}
