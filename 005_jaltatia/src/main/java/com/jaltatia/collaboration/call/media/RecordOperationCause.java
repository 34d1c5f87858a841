package com.jaltatia.collaboration.call.media;

/**
 * Enumeration which defines the returned status for the Record operation.
 */
public enum RecordOperationCause {

    /**
     * A media record request stopped on the expected termination key.
     */
    TERMINATION_KEY_PRESSED,
    
    /**
     * A media record request stopped because the caller disconnected from the call.
     */
    PARTICIPANT_DROPPED,

    /**
     * A media record operation was stopped by stop API from media service
     */
    STOPPED,
    
    /**
     * A media record operation failed.
     */
    FAILED;

}
