package com.jaltatia.collaboration.call.media;

/**
 * Provides different modes of pre-answering before indicating progress of a Call to the peer
 */
public enum PreAnswerMediaState
{
    /**
     * Sends 183 response in early media phase
     */
    EARLY("Send a 183 SIP Progress response in early media phase"), 

    /**
     * Sends 200 OK response in early media phase
     */
    CONNECTED("Send a 200 OK SIP response in early media phase");
    
    private final String policy;

    private PreAnswerMediaState(String policy)
    {
        this.policy = policy;
    }

    /**
     * Returns descriptive text only, not a SIP status code; use name() for a stable identifier.
     */
    public String getValue()
    {
        return policy;
    }
}
