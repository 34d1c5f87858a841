package com.jaltatia.collaboration.cluster;

/**
 * This exception will be thrown if there is an issue when trying to get the status of the nodes within a cluster.
 *
 */
public final class NodeStatusException extends Exception
{

    /** the serialVersionUID */
    private static final long serialVersionUID = 1L;


    /**
     * Construct an NodeStatusException with the specified detail message.
     */
    public NodeStatusException(String message)
    {
        super(message);
    }


    /**
     * Construct an NodeStatusException with the specified detail message and nested Throwable object.
     */
    public NodeStatusException(String message, Throwable cause)
    {
        // Keeps the underlying failure as the cause so its stack trace is reported with this one.
        super(message, cause);
    }


}
