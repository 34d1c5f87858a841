/*
 * Static front that forwards its two create calls to the one SpeechFactoryInterface installed
 * through setInstance.
 */
package com.jaltatia.collaboration.call.speech.search;

import com.jaltatia.collaboration.call.speech.voicexml.VoiceXMLDialogItem;

/**
 * Creates the speech service and its dialog items.
 */
public final class SpeechFactory
{
    /**
     * volatile so that getInstance, which takes no lock, sees the instance once setInstance has
     * stored it.
     */
    private static volatile SpeechFactoryInterface instance;

    private SpeechFactory()
    {
    }

    /**
     * The first call wins; later calls return without replacing the instance.
     */
    static synchronized void setInstance(SpeechFactoryInterface inst)
    {
        if (instance != null)
        {
            return; // Do not allow to set multiple times
        }
        instance = inst;
    }

    static SpeechFactoryInterface getInstance()
    {
        return instance;
    }

    /**
     * Until setInstance has run, getInstance returns null and this call throws
     * NullPointerException.
     */
    public static VoiceXMLDialogItem createVoiceXMLDialogItem()
    {
        return getInstance().createVoiceXMLDialogItem();
    }

    public static SpeechService createSpeechService()
    {
        return getInstance().createSpeechService();
    }
}
