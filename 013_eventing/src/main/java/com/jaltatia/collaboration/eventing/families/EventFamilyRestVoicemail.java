/*
 * Names the REST voicemail family and its single event; the qualified form is "REST
 * VOICEMAIL:voicemail".
 */
package com.jaltatia.collaboration.eventing.families;

/**
 * Definitions for the REST API Voicemail Events
 */
public final class EventFamilyRestVoicemail
{
    private EventFamilyRestVoicemail()
    {
    }

    public static final String FAMILY_NAME                = "REST VOICEMAIL";
    /**
     * Unlike the family name, this short name is lower case.
     */
    public static final String EVENT_VOICEMAIL            = "voicemail";
    public static final String EVENT_VOICEMAIL_QUALIFIED  = FAMILY_NAME + ":" + EVENT_VOICEMAIL;
}
