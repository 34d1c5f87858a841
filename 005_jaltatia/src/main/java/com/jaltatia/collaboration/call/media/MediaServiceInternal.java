package com.jaltatia.collaboration.call.media;

import com.jaltatia.collaboration.call.Call;
import com.jaltatia.collaboration.call.Participant;

import java.util.UUID;

/**
 * Media service extension with MSML operations.
 */
public interface MediaServiceInternal extends MediaService {

    /**
     * Sends Msml dialog through the platform to the media server. 
     * Expects the response to be notified in the MsmlListener.
     * The MSML string might require a valid Id which is used for multiplexing.
     * {@link MsmlHelper}
     * @param participant the participant the MSML applies to
     * @param msml the MSML dialog
     * @param listener the listener for responses and events
     * @return the request id
     */
    public UUID sendMsml(Participant participant, String msml, MsmlListener listener);
    
    /**
     * Sends Msml dialog through the platform to the media server. 
     * Expects the response to be notified in the MsmlListener.
     * The MSML string might require a valid Id which is used for multiplexing.
     * {@link MsmlHelper}
     * @param call the call the MSML applies to
     * @param msml the MSML dialog
     * @param listener the listener for responses and events
     * @return the request id
     */
    public UUID sendMsml(Call call, String msml, MsmlListener listener);
}
