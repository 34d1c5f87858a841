package com.jaltatia.collaboration.call.media;

import java.util.UUID;

/**
 * The listener interface for receiving {@link com.jaltatia.collaboration.call.media.MediaService}
 * operation completion events. This interface must be implemented
 * to receive asynchronous notifications when the desired action is complete.
 */
public interface MediaListener
{

    /**
     * Invoked when {@link MediaService#play(com.jaltatia.collaboration.call.Participant, PlayItem, MediaListener)} or
     * {@link MediaService#play(com.jaltatia.collaboration.call.Call, PlayItem, MediaListener)} or
     * {@link MediaService#promptAndCollect(com.jaltatia.collaboration.call.Participant, PlayItem, DigitOptions, MediaListener)}
     * operation is finished.
     *
     * @param requestId id for the operation, which completed
     * @param operationCause reason why the operation finished
     */
    void playCompleted(UUID requestId, PlayOperationCause operationCause);

    /**
     * Invoked when the collect digits operation ends for the given reason.
     * <p>
     * This is associated with the request that was initiated with
     * {@link MediaService#collect(com.jaltatia.collaboration.call.Participant, DigitOptions, MediaListener)}.
     * 
     * @param requestId Identity of the asynchronous request.
     * @param digitsCollected String representing the digits that were collected.
     * @param operationCause Reason the collect operation ended.
     */
    void digitsCollected(UUID requestId, String digitsCollected, DigitCollectorOperationCause operationCause);

    /**
     * Invoked when the send digits operation ends for the given reason.
     * <p>
     * This is associated with the request that was initiated with {@link MediaService#sendDigits(com.jaltatia.collaboration.call.Participant, String, MediaListener)}.
     *
     * @param requestId Identity of the asynchronous request.
     * @param operationCause Reason the send digits operation ended.
     */
    void sendDigitsCompleted(UUID requestId, SendDigitsOperationCause operationCause);

    /**
     * Invoked when the participant record operation ends for the given reason.
     * <p>
     * This is associated with the request that was initiated with
     * {@link MediaService#record(com.jaltatia.collaboration.call.Participant, RecordItem, MediaListener)}.
     * 
     * @param requestId Identity of the asynchronous request.
     * @param operationCause Reason the record operation ended.
     */
    void recordCompleted(UUID requestId, RecordOperationCause operationCause);
}
