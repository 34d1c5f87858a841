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
     * @param msg the msg
     */
    public NoServiceProfileFoundException(final String msg)
    {
        // Checked exception, so callers must catch or declare it.
        super(msg);
    }
}
