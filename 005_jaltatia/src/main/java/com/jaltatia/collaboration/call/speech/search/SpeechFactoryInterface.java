/*
 * Package-private factory contract to which SpeechFactory delegates its two create methods.
 */
package com.jaltatia.collaboration.call.speech.search;

import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogItem;

interface SpeechFactoryInterface
{
    VoiceXMLDialogItem createVoiceXMLDialogItem();

    SpeechService createSpeechService();
}
