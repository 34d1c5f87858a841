/*
 * Names the SpeechSearch event family and its four events: started, stopped, error and match. Each
 * qualified constant is the family name, a colon and the short name, such as
 * "SpeechSearch:SPEECH_SEARCH_MATCH".
 */
package com.jaltatia.collaboration.eventing.families;

/**
 * Definitions for the Speech Search family, for use when subscribing for speech search events.
 */
public final class EventFamilySpeechSearch
{
    /**
     * All four qualified names are built from this value, so renaming the family renames each of
     * them.
     */
    public static final String FAMILY_NAME             = "SpeechSearch";

    public static final String EVENT_SPEECH_SEARCH_STARTED = "SPEECH_SEARCH_STARTED";

    public static final String EVENT_SPEECH_SEARCH_STARTED_QUALIFIED = FAMILY_NAME + ":" + EVENT_SPEECH_SEARCH_STARTED;

    public static final String EVENT_SPEECH_SEARCH_STOPPED = "SPEECH_SEARCH_STOPPED";

    public static final String EVENT_SPEECH_SEARCH_STOPPED_QUALIFIED = FAMILY_NAME + ":" + EVENT_SPEECH_SEARCH_STOPPED;

    public static final String EVENT_SPEECH_SEARCH_ERROR = "SPEECH_SEARCH_ERROR";

    public static final String EVENT_SPEECH_SEARCH_ERROR_QUALIFIED = FAMILY_NAME + ":" + EVENT_SPEECH_SEARCH_ERROR;

    public static final String EVENT_SPEECH_SEARCH_MATCH = "SPEECH_SEARCH_MATCH";

    public static final String EVENT_SPEECH_SEARCH_MATCH_QUALIFIED = FAMILY_NAME + ":" + EVENT_SPEECH_SEARCH_MATCH;

    /**
     * Private so that the class is never instantiated.
     */
    private EventFamilySpeechSearch()
    {
    }
}
