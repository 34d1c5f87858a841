package com.jaltatia.collaboration.call.media;

/**
 * RecordItem defines the interface used by the MediaService record operation.
 * {@link MediaService#record(com.jaltatia.collaboration.call.Participant, RecordItem, MediaListener)}
 */
public interface RecordItem {

    /**
     * Default record limit is 1 hour.
     */
    final int DEFAULT_MAX_DURATION_MILLISECONDS = 3600000;
    
    /**
     * Limit in milliseconds. The default 3600000 is 60 min × 60 s × 1000 ms, one hour; as an int
     * the largest possible limit is about 24.8 days.
     */
    public int getMaxDuration();
    
    /**
     * Sets the maximum limit allotted for this recording operation.
     * 
     * The default max is 1 hour.
     * 
     * @param milliseconds
     *            max time allotted for recording operation
     * @return the modified <code>RecordItem</code> object
     */
    
    public RecordItem setMaxDuration(int milliseconds);
    
    /**
     * Get file location to store the recording
     * @return the file name to store media recording
     */
    public String getFileUri();
    
    /**
     * Set file uri to store the media recording.
     * 
     * @param fileUri
     *            the name of the file to store media recording
     * @return the modified <code>RecordItem</code> object
     */
    public RecordItem setFileUri(String fileUri);


    /**
     * Get the key used to stop the recording
     * @return the key to terminate recording
     */
    public String getTerminationKey();
    
    /**
     * Set the key used to stop a recording.
     * If the key is pressed, the recording stops.
     * 
     * @param terminationKey
     *            the key to terminate recording
     * @return the modified <code>RecordItem</code> object
     */
    public RecordItem setTerminationKey(String terminationKey);
    
}
