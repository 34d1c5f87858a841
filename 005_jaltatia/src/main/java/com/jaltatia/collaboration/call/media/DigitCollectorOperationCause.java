package com.jaltatia.collaboration.call.media;

/**
 * Represents reason that caused the digit collection operation to finish.
 */
public enum DigitCollectorOperationCause {
    
    /**
     * The number of digits set through {@link DigitOptions#setNumberOfDigits(int)} was
     * collected.
     */
    NUMBER_OF_DIGITS,
    
    /**
     * The digit collection operation was terminated through a user key press
     * digit as set in {@link DigitOptions#setTerminationKey(String)}.
     */
    TERMINATION_KEY,
    
    /**
     * The timeout period was exhausted. Digits might however have been
     * collected up to the timeout. The collected digits, if any, will
     * be available in {@link MediaListener#digitsCollected(java.util.UUID, String, DigitCollectorOperationCause)}.
     */
    TIMEOUT,
    
    /**
     * The digit collection operation was stopped by stop API call. Digits might have been
     * collected up to the point of stopping. 
     */
    STOPPED,
    
    /**
     * The digit collection operation failed.
     */
    FAILED;

}
