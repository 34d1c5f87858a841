package com.jaltatia.collaboration.call.speech.search;

import com.jaltatia.collaboration.call.Participant;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogItem;
import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogListener;
import java.util.UUID;

/**
 * Runs speech dialogs with a call participant.
 */
public interface SpeechService
{
    /**
     * Starts the VoiceXML script of the item with the participant; progress and the script's return
     * variables reach the listener.
     *
     * @return the request ID passed to the listener
     */
    UUID startVoiceXMLDialog(Participant participant, VoiceXMLDialogItem item, VoiceXMLDialogListener listener);
}
