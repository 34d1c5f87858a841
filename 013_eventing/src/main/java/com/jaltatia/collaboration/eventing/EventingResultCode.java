package com.jaltatia.collaboration.eventing;

/**
 * The list of possible result codes.
 */
public enum EventingResultCode
{
    /** Operation succeeded */
    OK("Operation succeeded"),

    /** No Event Listener was found. */
    LISTENER_NOT_FOUND("No Event Listener was found."),

    /** The Event Listener has either not been defined or has not been defined properly. */
    LISTENER_DEFINITION_ERROR("The Event Listener has either not been defined or has not been defined properly."),

    /** The attempt to serialize failed */
    SERIALIZATION_FAILURE("The attempt to serialize failed"),

    /** The attempt to deserialize failed */
    DESERIALIZATION_FAILURE("The attempt to deserialize failed"),

    /** An initialization error occurred. */
    INITIALIZATION_ERROR("An initialization error occurred."),

    /** Event body exceeds the maximum allowed size. */
    EVENT_BODY_LENGTH_TOO_LARGE("Event body exceeds the maximum allowed size."),

    /** The serialized form of the consumer private date exceeds the maximum allowed size. */
    CONSUMER_PRIVATE_DATA_TOO_LARGE("The serialized form of the consumer private date exceeds the maximum allowed size."),

    /** The eventing system is still initializing and cannot yet be used. */
    EVENTING_SYSTEM_NOT_READY("The eventing system is still initializing and cannot yet be used."),

    /** Unable to connect to the data grid */
    DATA_GRID_CONNECTION_ERROR("Unable to connect to the data grid"),

    /** Unable to either connect to or read from the data grid */
    DATA_GRID_INITIALIZATION_ERROR("Unable to either connect to or read from the data grid"),

    /** A resource used internally has encountered an error. */
    RESOURCE_ERROR("A resource used internally has encountered an error."),

    /** A 'subscription attributes' object created from a data grid object hashes to the wrong value. */
    GS_SUBSCRIPTION_HASH_ERROR("A 'subscription attributes' object created from a data grid object hashes to the wrong value."),

    /** The combination of attributes configured for this subscription is invalid. */
    INVALID_COMBINATION_OF_SUBSCRIPTION_ATTRIBUTES("The combination of attributes configured for this subscription is invalid."),

    /** An operation to subscribe for subscriptions is in progress, and only 1 of these is allowed to operate at a time. Try again later. */
    SUBSCRIBE_FOR_SUBSCRIPTIONS_IN_PROGRESS("An operation to subscribe for subscriptions is in progress, and only 1 of these is allowed to operate at a time. Try again later."),

    /** An attempt was made to set multiple filter types for a subscription but only one type can be set. */
    MULTIPLE_FILTER_TYPES_SPECIFIED("An attempt was made to set multiple filter types for a subscription but only one type can be set."),

    /** The combination of attributes configured for the subscription selection filter is invalid. */
    INVALID_COMBINATION_OF_SUBSCRIPTION_SELECTION_FILTER_ATTRIBUTES("The combination of attributes configured for the subscription selection filter is invalid.");

    /**
     * This text becomes the exception message when EventingException is built from a result code
     * alone, so a change here changes what callers see.
     */
    private final String description;

    /**
     * Each constant must pass a description; it is fixed for the life of the constant and never
     * null for the constants listed.
     */
    private EventingResultCode(String description)
    {
        this.description = description;
    }

    /**
     * Used by EventingException for its default message. New constants need text that reads well
     * on its own, because toString shows it after the constant name.
     */
    public String getDescription()
    {
        return description;
    }
}
