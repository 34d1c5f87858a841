package com.jaltatia.collaboration.eventing;

/**
 * This exception class is the channel through which eventing failures are reported.
 *
 */

public final class EventingException extends RuntimeException
{
    /**
     * Fixed so serialized instances stay readable across builds; changing it makes previously
     * serialized forms fail to deserialize.
     */
    private static final long serialVersionUID = 1868888083092608975L;

    /**
     * The result code of the exception indicating the condition that threw the exception.
     */
    private final EventingResultCode result;

    /**
     * Creates an <code>EventingException</code> with the specified result code and reason.
     *
     * @param result EventingResultCode containing the cause of the exception.
     * @param reason A String reason.
     */
    public EventingException(EventingResultCode result, String reason)
    {
        // The reason becomes the exception message, which getReasonDescription reads back.
        super(reason);
        this.result = result;
    }

    /**
     * Creates an <code>EventingException</code> with the specified result code, and a reason equal to the description for that result code.
     *
     * @param result EventingResultCode containing the cause of the exception.
     */
    public EventingException(EventingResultCode result)
    {
        // result must not be null here; its description becomes the message, so a null result
        // throws NullPointerException.
        super(result.getDescription());
        this.result = result;
    }

    /**
     * Creates an <code>EventingException</code> with the specified result code, reason and base exception.
     *
     * @param result EventingResultCode containing the cause of the exception.
     * @param reason A String reason.
     * @param cause The base exception.
     */
    public EventingException(EventingResultCode result, String reason, Throwable cause)
    {
        super(reason, cause);
        this.result = result;
    }

    /**
     * Creates an <code>EventingException</code> with the specified result code, a reason equal to the description for that result code, and a base exception.
     *
     * @param result EventingResultCode containing the cause of the exception.
     * @param cause The base exception.
     */
    public EventingException(EventingResultCode result, Throwable cause)
    {
        super(result.getDescription(), cause);
        this.result = result;
    }

    /**
     * Returns the result code, not the text. The constructors taking an explicit reason do not
     * check result, so it can be null.
     */
    public EventingResultCode getReason()
    {
        return result;
    }

    /**
     * Gets a description of the failure reason.
     */
    public String getReasonDescription()
    {
        // Same value as getMessage(); null when a null reason was passed.
        return super.getMessage();
    }

    /**
     * Gets a string description of the exception.
     */
    @Override
    public String toString()
    {
        // Example: LISTENER_NOT_FOUND built with no reason gives
        // "com.jaltatia.collaboration.eventing.EventingException [result=LISTENER_NOT_FOUND - No
        // Event Listener was found.]".
        StringBuilder sb = new StringBuilder();
        sb.append(EventingException.class.getCanonicalName());
        sb.append(" [result=");
        sb.append(result);
        // A null message drops the " - " part, leaving only the result.
        if (getReasonDescription() != null)
            sb.append(" - ").append(getReasonDescription());
        sb.append("]");

        return sb.toString();
    }

    /**
     * Clone of this object is not allowed
     */
    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Always throws, so copies cannot be made through clone().
        throw new CloneNotSupportedException("Can't clone it");
    }
}
