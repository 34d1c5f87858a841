package com.jaltatia.collaboration.call.media;

/**
 * Represents reason that caused the play operation to finish.
 */
public enum PlayOperationCause {
    
    /**
     * A media play request was interrupted.
     */
    INTERRUPTED,
    
    /**
     * A media play request completed normally.
     */
    COMPLETE,
    
    /**
     * A media play operation was stopped by stop API from media service
     */
    STOPPED,
    
    /**
     * A media play operation was not successful
     */
    FAILED;

}
