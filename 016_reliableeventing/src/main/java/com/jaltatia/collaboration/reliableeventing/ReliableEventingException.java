package com.jaltatia.collaboration.reliableeventing;

/**
 * Exception occurs during the step of fetching broker groups.
 *
 */
public class ReliableEventingException extends Exception
{

    /**
     * This constructor provides the message and throwable.
     *
     * @param message Exception message
     * @param throwable Throwable for cause
     */
    public ReliableEventingException(String message, Throwable throwable)
    {
        super(message, throwable);
    }

    /**
     * This constructor provides the message.
     *
     * @param message Exception message
     */
    public ReliableEventingException(String message)
    {
        super(message);
    }

    /**
     * Changing this fixed serialVersionUID makes previously serialized instances of this exception
     * fail to deserialize.
     */
    private static final long serialVersionUID = -5273952041189673405L;

}
