package com.jaltatia.collaboration.call.media;

/**
 * Defines the collecting attributes passed to the MediaService.collect function. 
 * <p>
 * A new instance of <code>DigitOptions</code> is obtained from
 * {@link com.jaltatia.collaboration.call.media.MediaFactory#createDigitOptions()}.
 * </p>
 * 
 * @see DigitCollectorOperationCause
 * @see MediaService#collect(com.jaltatia.collaboration.call.Participant, DigitOptions, MediaListener)
 */
public interface DigitOptions
{
    /**
     * Default value for flush buffer is false
     */
    boolean DEFAULT_IS_FLUSH_BUFFER = false;
    
    /**
     * Default value for timeout is 10 seconds.
     */
    int DEFAULT_TIMEOUT_MILLISECONDS = 10000;
    
    /**
     * Default value for number of digits is 1.
     */
    int DEFAULT_NUMBER_OF_DIGITS = 1;
    
    /**
     * Default value for termination key is #.
     */
    String DEFAULT_TERMINATION_KEY = "#";
    
    /**
     * @return the number of digits to collect.
     */
    int getNumberOfDigits();
    
    /**
     * Set the number of digits to collect.
     * 
     * The given digits count will not be inclusive of termination key.
     *  
     * The collection operation terminates when given count is reached or
     * termination key is pressed or timeout has expired.
     * 
     * If no value is set the default value of 1 {@link DigitOptions#DEFAULT_NUMBER_OF_DIGITS} is used.
     * 
     * @param numberOfDigits number of digits to collect.
     * @return the modified <code>DigitOptions</code> object 
     */
    DigitOptions setNumberOfDigits(int numberOfDigits);
    
    /**
     * @return the key used to terminate the digit collection operation.
     */
    String getTerminationKey();
    
    /**
     * Set the key used to terminate the digit collection operation.
     * The possible values are 0-9, a-d, '#', or '*'
     * 
     * If the termination key was pressed, {@link DigitCollectorOperationCause#TERMINATION_KEY}
     * is returned in the callback.
     * 
     * If no value is set the default value of # {@link DigitOptions#DEFAULT_TERMINATION_KEY} is used.
     * 
     * @param terminationKey the termination key
     * @return the modified <code>DigitOptions</code> object
     */
    DigitOptions setTerminationKey(String terminationKey);
    
    /**
     * @return the timeout period for digit collection.
     */
    int getTimeout();
    
    /**
     * Set the timeout period for digit collection.
     * 
     * The digit collection will be terminated if the timeout period is reached. In this case
     * {@link DigitCollectorOperationCause#TIMEOUT} is returned in the callback. 
     * 
     * If no value is set the default value of 10 seconds {@link DigitOptions#DEFAULT_TIMEOUT_MILLISECONDS}
     * is used.
     * 
     * @param timeoutMilliseconds the timeout period in milliseconds.
     * @return the modified <code>DigitOptions</code> object 
     */
    DigitOptions setTimeout(int timeoutMilliseconds);
    
    /**
     * @return the boolean value indicating whether digit buffer will be cleared or not.
     */
    boolean isFlushBuffer();
    
    /**
     * Set whether the digit buffer will be cleared prior to digit collection.
     * 
     * If no value is set, the default value false {@link DigitOptions#DEFAULT_IS_FLUSH_BUFFER} is used.
     * 
     * @param flushBuffer whether the digit buffer will be cleared or not.
     * @return the modified <code>DigitOptions</code> object 
     */
    DigitOptions setFlushBuffer(boolean flushBuffer);

}
