package com.jaltatia.collaboration.call.media;

import java.net.URISyntaxException;
import java.util.List;

/**
 * Play settings; setters return the modified item for chaining. Defaults are one iteration, not
 * interruptible, and "en-us". An iteration count of 0 (ITERATE_FOREVER) never ends by itself and
 * needs MediaService.stop. The duration limit spans all iterations: three plays of a 20 s prompt
 * need at least 60000 ms or playback is cut short. The default, Integer.MAX_VALUE ms (2147483647
 * ms, about 24.8 days), is effectively unbounded. setSource throws URISyntaxException for a source
 * that is not a valid URI.
 */
public interface PlayItem {
    
    /**
     * Iteration count value that repeats playing source content forever.
     */
    final int ITERATE_FOREVER = 0;
    
    /**
     * Default max duration for play operation(in milliseconds). 
     */
    final int DEFAULT_MAX_DURATION = Integer.MAX_VALUE;
    
    /**
     * Default iteration count is 1.
     */
    final int DEFAULT_ITERATION_COUNT = 1;
    
    /**
     * Default value for interruptible is false.
     */
    final boolean DEFAULT_INTERRUPTIBLE = false;
    
    /**
     * Default language for prompts is "en-us".
     */
    final String DEFAULT_LANGUAGE = "en-us";

    /**
     * Set the content to be played at the beginning
     * of the operation. 
     * 
     * The given set of streams will be played sequentially.
     * 
     * @param source the content locations
     * @return the modified <code>PlayItem</code> object
     * @throws URISyntaxException if a source is not a valid URI
     */
    PlayItem setSource(String... source) throws URISyntaxException;
    
    /**
     * Returns the max duration allotted for operation.
     * 
     * @return max time allotted for this operation
     */
    public int getDuration();
    
    /**
     * Sets the maximum time allocated for operation.
     * 
     * The default max time is 2^31 -1 milliseconds.
     * 
     * This operations takes into consideration
     * the time it takes to play a stream for all iterations. 
     *  
     * @param milliseconds max time allotted for this operation
     * @return the modified <code>PlayItem</code> object
     */
    public PlayItem setDuration(int milliseconds);
    
    /**
     * @return the iteration count of media play.
     */
    public int getIterateCount();
    
    /**
     * Set the iteration count of media play.
     * All the play content will be played iteration count times.
     * 
     * 0 ({@link PlayItem#ITERATE_FOREVER}) will indicate "forever" and needs to be stopped explicitly.
     * 
     * @param count number of times to play source value.
     * @return the modified <code>PlayItem</code> object
     */
    public PlayItem setIterateCount(int count);
    
    /**
     * @return the list of content locations for parameters
     */
    public List<String> getSource();
    
    /**
     * @return true if a play operation can be interrupted due to user input
     */
    public boolean isInterruptible();
    
    /**
     * Set if the play operation can be interrupted due to user input.
     * If interrupted, playCompleted callback will finish with reason {@link PlayOperationCause#INTERRUPTED}.
     *  
     * @param isInterruptible default is false
     * 
     * @return the modified <code>PlayItem</code> object
     */
    public PlayItem setInterruptible(boolean isInterruptible);
    
    /**
     * @return the language to be used for playing prompt(s), for example en-us
     */
    public String getLanguage();
    
    /**
     * Set the "language" to be used for playing prompt(s). For example, en-us.
     * 
     * @param language the language to be used for playing prompt(s)
     * @return the modified <code>PlayItem</code> object
     */
    public PlayItem setLanguage(String language);
}
