package com.jaltatia.collaboration.call.media;

/**
 * Represents reason that caused the digit transmission operation to finish.
 */
public enum SendDigitsOperationCause {
    
    /**
     * The digit transmission operation completed.
     */
    COMPLETE,
    
    /**
     * Sending the digit to media could not be completed
     */
    FAILED;
}
