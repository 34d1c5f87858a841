package com.jaltatia.collaboration.call.media;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.Participant;

import java.util.UUID;

/**
 * This class provides application with APIs to 
 * play announcements, collect digits and play and collect different media operations.
 * Applications can use this API to access all the basic media functionality supported by framework.
 */
public interface MediaService {

    /**
     * Play media to the given call.
     * 
     * @param call the call on which to play media
     * @param playItem the media to play
     * @param listener the listener notified when the operation completes
     * 
     * @return a request Id which may be used for matching ensuing callbacks when the
     *  play operation is complete
     */
    public UUID play(Call call, PlayItem playItem, MediaListener listener);
    
    /**
     * Play media to the given participant.
     * 
     * @param participant the participant to play media to
     * @param playItem the media to play
     * @param listener the listener notified when the operation completes
     *          
     * @return a request Id which may be used for matching ensuing callbacks when the
     *    operation is complete
     */
    public UUID play(Participant participant, PlayItem playItem, MediaListener listener);    
    
    /**
     * Collect digits from the given participant.
     * 
     * @param participant the participant to collect digits from
     * @param digitOptions the collection options
     * @param listener the listener notified when the operation completes
     *          
     * @return a request Id which may be used for matching ensuing callbacks when the
     *  collect digits operation is complete
     */
    public UUID collect(Participant participant, DigitOptions digitOptions, MediaListener listener);

    /**
     * Play media and collect digits from the given participant.
     * If the digits for any reason cannot be collected, implementing service must return a
     * {@link DigitCollectorOperationCause#FAILED} from the corresponding DigitsCollected
     * callback.
     * 
     * @param participant the participant to play media to and collect digits from
     * @param playItem the media to play
     * @param digitOptions the collection options
     * @param listener the listener notified when the operation completes
     * 
     * @return a request Id which may be used for matching ensuing callbacks when the
     *    play and collect digits operation is complete
     */
    public UUID promptAndCollect(Participant participant, PlayItem playItem, DigitOptions digitOptions, MediaListener listener);
    
    /**
     * Stop participant collect digits operation, send digits to participant,
     * play or record to participant operation.
     * 
     * @param participant Participant whose media operation that needs to be stopped
     * @param requestId ID of the request which needs to be stopped
     */
    public void stop(Participant participant, UUID requestId);
    
    /**
     * Stop call play/record operation.
     * 
     * @param requestId ID of the request which needs to be stopped
     * @param call the call on which to stop an operation
     */
    public void stop(Call call, UUID requestId);
    
    /**
     * Send digits to the given participant.
     * 
     * @param participant the participant to send digits to
     * @param digits the digits to send
     * @param listener the listener notified when the operation completes
     * 
     * @return a request Id which may be used for matching ensuing callbacks when the
     *    operation is complete
     */
    public UUID sendDigits(Participant participant, String digits, MediaListener listener);

    /**
     * Record participant on the given record item.
     * 
     * @param participant the participant where the record command is sent to.
     * @param recordItem the recording options
     * @param listener the listener notified when the operation completes
     * 
     * @return a request Id which may be used for matching ensuing callbacks when the
     *  record operation is complete
     */
    public UUID record(Participant participant, RecordItem recordItem, MediaListener listener);
}
