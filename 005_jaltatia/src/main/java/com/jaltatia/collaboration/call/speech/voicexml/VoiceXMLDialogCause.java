package com.jaltatia.collaboration.call.speech.voicexml;

/**
 * Enumeration of the possible causes to the "exit" event.
 * 
 */
public enum VoiceXMLDialogCause
{
    /**
     * The VoiceXML dialog threw an unrecoverable error.
     */
    ERROR_EVENT,
    
    /**
     * The VoiceXML dialog exited normally.
     */
    EXITED,
    
    /**
     * A midcall event was received by one of the participants e.g. the originating party hung up. 
     * This causes the VoiceXML dialog to terminate.
     */
    MIDCALL_EVENT_RECEIVED,
    
    /**
     * The VoiceXML dialog start succeeded.  No additional listener calls will be made 
     */
    STARTED;
    
}
