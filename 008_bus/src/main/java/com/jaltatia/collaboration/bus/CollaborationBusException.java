package com.jaltatia.collaboration.bus;

/**
 * Checked exception, so every caller of a bus operation that declares it must catch it or declare
 * it in turn.
 */
public class CollaborationBusException extends Exception {
    /**
     * Keep this value fixed, or serialized instances from builds with a different value fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Create a {@link CollaborationBusException} with a message.
     * 
     * @param msg The reason the exception was raised
     */
    public CollaborationBusException(String msg) {
        super(msg);
    }

    /**
     * Create a {@link CollaborationBusException} with a message and the underlying exception which caused it.
     * 
     * @param msg The reason the exception was raised
     * @param cause The underlying exception that caused this one to be raised
     */
    public CollaborationBusException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
