package com.jaltatia.collaboration.call;

/**
 * Policy deciding when a multi-point call is terminated as participants leave it.
 *
 */
public enum CallTerminationPolicy {

    /**
     * Terminate the call when the last party terminates
     */
    NO_PARTICIPANT_REMAINS("Terminate call when last party terminates"),

    /**
     * When there is just one participant remaining in call, call is dropped
     */
    ONE_PARTICIPANT_REMAINS("Terminate call when there is just one party in the call");

    /**
     * The String value of the enumeration item.
     */
    private final String policy;

    /**
     * Each policy carries a descriptive text.
     */
    CallTerminationPolicy(String policy) {
        this.policy = policy;
    }

    /**
     * This returns the text, not the constant name, so it cannot be fed to valueOf.
     */
    public String getValue() {
        return policy;
    }

}
