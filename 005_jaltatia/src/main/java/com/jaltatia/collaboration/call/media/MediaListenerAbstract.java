package com.jaltatia.collaboration.call.media;

import java.util.UUID;

/**
 * Class representing a listener for {@link MediaService} asynchronous operation completions. 
 * <p>
 * The methods {@link #playCompleted(UUID, PlayOperationCause)},
 * {@link #digitsCollected(UUID, String, DigitCollectorOperationCause)},
 * {@link #sendDigitsCompleted(UUID, SendDigitsOperationCause)} and
 * {@link #recordCompleted(UUID, RecordOperationCause)} have empty implementations.
 * Subclasses of this class should implement methods for which notification is required.
 */
public abstract class MediaListenerAbstract implements MediaListener {

    /**
     * Empty bodies let subclasses override only the callbacks they need; any callback left alone
     * drops its result, including FAILED causes.
     */
    @Override
    public void playCompleted(UUID requestId,
            PlayOperationCause operationCause)
    {
        // Do nothing
    }
    
    @Override
    public void digitsCollected(UUID requestId, String digitsCollected,
            DigitCollectorOperationCause operationCause)
    {
        // Do nothing
    }
    
    @Override
    public void sendDigitsCompleted(UUID requestId,
            SendDigitsOperationCause operationCause)
    {
        // Do nothing
    }
    
    @Override
    public void recordCompleted(UUID requestId,
            RecordOperationCause operationCause)
    {
        // Do nothing
    }

}
