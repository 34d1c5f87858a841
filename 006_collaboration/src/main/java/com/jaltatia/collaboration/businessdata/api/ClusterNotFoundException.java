package com.jaltatia.collaboration.businessdata.api;

/**
 * The Class ClusterNotFoundException.
 *
 */
public class ClusterNotFoundException extends Exception
{
    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Instantiates a new cluster not found exception.
     *
     * @param msg the msg
     */
    public ClusterNotFoundException(final String msg)
    {
        // Message-only form, with no cause attached.
        super(msg);
    }

    /**
     * Instantiates a new cluster not found exception.
     *
     * @param msg the msg
     * @param throwable the throwable
     */
    public ClusterNotFoundException(final String msg,
            final Throwable throwable)
    {
        // The throwable is kept as the cause for getCause().
        super(msg,
                throwable);
    }

    /**
     * Instantiates a new cluster not found exception.
     *
     * @param throwable the throwable
     */
    public ClusterNotFoundException(final Throwable throwable)
    {
        // getMessage() becomes the cause's toString().
        super(throwable);
    }
}
