package com.jaltatia.collaboration.call.media;

/**
 * Provides different options of media server inclusion in the call
 */
public enum MediaServerInclusion
{
    /**
     * Adds a media server only when needed during the call
     */
    AS_NEEDED("Add a media server only when needed during the call."), 

    /**
     * Adds a media server for the duration of the call
     */
    INCLUDED("Add a media server for the duration of the call.");
    
    private final String policy;

    private MediaServerInclusion(String policy)
    {
        this.policy = policy;
    }

    /**
     * Returns the descriptive sentence, not the constant name; use name() when a stable identifier
     * is needed.
     */
    public String getValue()
    {
        return policy;
    }
}
