package com.jaltatia.collaboration.call;

/**
 * Lists the possible causes why a call was terminated.
 *
 */
public enum CallTerminationCause {
    /**
     * Call cleared normally after it was answered
     */
    AFTER_ANSWER("Call cleared normally"),

    /**
     * The caller abandoned the call
     */
    ABANDONED("Caller abandoned"),

    /**
     * The target suggested to try an alternative target
     */
    ALTERNATIVE_TARGET("Target suggested to try alternative target"),

    /**
     * The target was not found
     */
    TARGET_DOES_NOT_EXIST("Target not found"),

    /**
     * The target was busy
     */
    TARGET_BUSY("Target was busy"),

    /**
     * The target did not respond
     */
    TARGET_DID_NOT_RESPOND("Target did not respond"),

    /**
     * The network failed
     */
    NETWORK_FAILED("Network failed"),

    /**
     * The network failed but suggested to retry
     */
    NETWORK_SUGGESTED_RETRY("Network failed but suggested to retry"),

    /**
     * The system failed
     */
    SYSTEM_FAILED("System failed"),

    /**
     * The target was blocked
     */
    TARGET_BLOCKED("Target blocked"),

    /**
     * The media type is not supported
     */
    UNSUPPORTED_MEDIA_TYPE("Unsupported media type"),

    /**
     * It was not possible to determine the termination cause.
     */
    NOT_DETERMINED("Unable to determine cause"),

    /**
     * The snap-in dropped the call or a participant
     */
    APPLICATION_DROPPED("The snap-in dropped the call or a participant"),

    /**
     * The target is temporarily unavailable
     */
    TEMPORARILY_UNAVAILABLE("Target temporarily unavailable"),

    /**
     * Indicates that a participant left the call.
     */
    PARTICIPANT_DROPPED("Participant left the call"),

    /**
     * Indicates that an error occurred at the media server.
     */
    MEDIA_SERVER_FAILURE("Media server failure"),

    /**
     * The target rejected the call
     */
    REJECTED("Target rejected the call")

    ;

    /**
     * The String value of the enumeration item.
     */
    private final String cause;

    /**
     * Each constant carries a fixed, human-readable description.
     */
    CallTerminationCause(String cause) {
        this.cause = cause;
    }

    /**
     * This returns the description, not the constant name. Passing it to valueOf throws
     * IllegalArgumentException, so use name() for a round trip.
     */
    public String getValue() {
        return cause;
    }
}
