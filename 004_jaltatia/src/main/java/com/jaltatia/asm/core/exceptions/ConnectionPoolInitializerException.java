package com.jaltatia.asm.core.exceptions;

/**
 * This exception indicates that there has been a problem initializing the
 * ASM connection pool.
 */
public class ConnectionPoolInitializerException extends Exception
{

    private static final long serialVersionUID = 8677392766809053360L;

    /**
     * Constructs a new {@code ConnectionPoolInitializerException} that includes the
     * current stack trace.
     */
    public ConnectionPoolInitializerException() {}

    /**
     * Constructs a new {@code ConnectionPoolInitializerException} with the current
     * stack trace, the specified detail message and the specified cause.
     * 
     * @param message the detail message for this {@code Exception}.
     * @param cause   the cause of this {@code Exception}.
     */
    public ConnectionPoolInitializerException(String message, Throwable cause)
    {
        super(message, cause);
    }

    /**
     * Constructs a new {@code ConnectionPoolInitializerException} with the current
     * stack trace and the specified detail message.
     * 
     * @param message the detail message for this {@code Exception}.
     */
    public ConnectionPoolInitializerException(String message)
    {
        super(message);
    }

    /**
     * Constructs a new {@code ConnectionPoolInitializerException} with the current
     * stack trace and the specified cause.
     * 
     * @param cause   the cause of this {@code Exception}.
     */
    public ConnectionPoolInitializerException(Throwable cause)
    {
        // The standard library sets the message to cause.toString(), or null when the cause is
        // null.
        super(cause);
    }

}
