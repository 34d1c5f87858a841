package com.jaltatia.collaboration.businessdata.api;

/**
 * The Class AccessControlException.
 *
 */
public class AccessControlException extends Exception
{

    /** The Constant serialVersionUID. */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new access control exception.
     *
     * @param msg the msg
     */
    public AccessControlException(final String msg)
    {
        // Checked exception, so every caller of a method that declares it must catch or rethrow
        // it.
        super(msg);
    }

    /**
     * Instantiates a new access control exception.
     *
     * @param msg the msg
     * @param throwable the throwable
     */
    public AccessControlException(final String msg,
            final Throwable throwable)
    {
        // The throwable is kept as the cause and is returned by getCause().
        super(msg,
                throwable);
    }

    /**
     * Instantiates a new access control exception.
     *
     * @param throwable the throwable
     */
    public AccessControlException(final Throwable throwable)
    {
        // With no message given, getMessage() becomes the cause's toString(), or null if the cause
        // is null.
        super(throwable);
    }
}
