package com.jaltatia.collaboration.call.speech.voicexml;

import java.util.Map;
import java.util.UUID;

/**
 * Abstract class to support the interface methods that must be
 * implemented to support VoiceXML dialogs.
 */
public abstract class VoiceXMLDialogListenerAbstract implements VoiceXMLDialogListener {

    /* (non-Javadoc)
     * @see com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogListener#dialogEvent(java.util.UUID, java.util.Map, com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogCause)
     */
    @Override
    public void dialogEvent(UUID requestId, Map<String, Object> names, VoiceXMLDialogCause cause) {
    }

}
