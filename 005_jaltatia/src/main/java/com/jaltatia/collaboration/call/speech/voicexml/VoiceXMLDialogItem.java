package com.jaltatia.collaboration.call.speech.voicexml;

import java.net.URI;

/**
 * VoiceXML dialog description. Allows the interaction between an audio call and
 * media server through VoiceXML.
 * 
 */
public interface VoiceXMLDialogItem {

    /**
     * @return The URI that points to the VoiceXML dialog to be loaded on the
     *         speech server. Cannot be null.
     */
    public URI getVoiceXMLScript();

    /***
     * Sets the URI for the VoiceXML dialog script to be loaded on the speech
     * server.
     * 
     * @param uri The URI for the VoiceXML dialog to be loaded on the speech
     *            server.
     * @return Item to allow chain dialog set operations.
     */
    public VoiceXMLDialogItem setVoiceXMLScript(URI uri);
    
}
