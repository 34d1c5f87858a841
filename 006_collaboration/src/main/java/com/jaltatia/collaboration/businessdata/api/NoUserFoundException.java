package com.jaltatia.collaboration.businessdata.api;

/**
 * The Class NoUserFoundException.
 *
 */
public class NoUserFoundException extends Exception
{
    /** version ID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new no user found exception.
     *
     * @param msg the msg
     */
    public NoUserFoundException(final String msg)
    {
        // Checked exception; callers of user lookups must handle it.
        super(msg);
    }
}
