package com.jaltatia.collaboration.businessdata.api;

/**
 * The Class NoServiceProfileFoundException.
 *
 */
public class NoServiceProfileFoundException extends Exception
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = -8735216191970115034L;

    /**
     * Instantiates a new no service profile found exception.
     *
     * @param args the args
     */
    public NoServiceProfileFoundException(final String args)
    {
        // Checked exception, so callers must catch or declare it.
        super(args);
    }
}
