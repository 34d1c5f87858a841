package com.jaltatia.collaboration.call.speech.voicexml;

import java.util.Map;
import java.util.UUID;

/**
 * Interface for processing VoiceXML dialog events.
 * Your implementation of this interface must include the
 * dialogEvent method, and any other methods you need to customize.
 */
public interface VoiceXMLDialogListener {

    /**
     * A dialogEvent has occurred. Method called by framework when dialog
     * completes.
     * 
     * @param requestId The request id that corresponds to a given dialog.
     * 
     * @param returnVariables The returned values from the dialog.
     * 
     * @param eventCause A description of the cause of the exit event. A
     * MIDCALL_EVENT_RECEIVED will be sent if the <kbd>SpeechService</kbd> should exit due to
     * a midcall event such as the participants terminating the audio call.
     */
    void dialogEvent(UUID requestId, Map<String, Object> returnVariables, VoiceXMLDialogCause eventCause);


}
