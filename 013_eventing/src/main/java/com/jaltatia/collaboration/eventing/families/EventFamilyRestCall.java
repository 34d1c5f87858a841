/*
 * Names the REST call event family and its nine events as string constants. Each qualified
 * constant joins the family name, a colon and the short name, so EVENT_HELD_QUALIFIED is "REST
 * CALL:HELD". The class is final and cannot be instantiated, so it is used only through its static
 * fields.
 */
package com.jaltatia.collaboration.eventing.families;

/**
 * Definitions for the REST API Call Events
 */
public final class EventFamilyRestCall
{
    /**
     * Private so that no instance can be made; all members are static constants.
     */
    private EventFamilyRestCall()
    {
    }
 
    /**
     * The family name contains a space, and every qualified name below carries it, as in "REST
     * CALL:ACTIVE".
     */
    public static final String FAMILY_NAME           = "REST CALL";
    public static final String EVENT_ALERTING        = "ALERTING";
    public static final String EVENT_ALERTING_QUALIFIED = FAMILY_NAME + ":" + EVENT_ALERTING;
    public static final String EVENT_ANSWERED        = "ANSWERED";
    public static final String EVENT_ANSWERED_QUALIFIED = FAMILY_NAME + ":" + EVENT_ANSWERED;
    /**
     * The short name has no underscore between the words, so a subscriber must pass
     * "PARTICIPANTDROPPED" exactly as spelled here.
     */
    public static final String EVENT_PARTICIPANTDROPPED = "PARTICIPANTDROPPED";
    public static final String EVENT_PARTICIPANTDROPPED_QUALIFIED = FAMILY_NAME + ":" + EVENT_PARTICIPANTDROPPED;
    public static final String EVENT_CONFERENCED     = "CONFERENCED";
    public static final String EVENT_CONFERENCED_QUALIFIED = FAMILY_NAME + ":" + EVENT_CONFERENCED;
    public static final String EVENT_TRANSFERRED     = "TRANSFERRED";
    public static final String EVENT_TRANSFERRED_QUALIFIED = FAMILY_NAME + ":" + EVENT_TRANSFERRED;
    public static final String EVENT_HELD            = "HELD";
    public static final String EVENT_HELD_QUALIFIED  = FAMILY_NAME + ":" + EVENT_HELD;
    public static final String EVENT_UNHELD          = "UNHELD";
    public static final String EVENT_UNHELD_QUALIFIED= FAMILY_NAME + ":" + EVENT_UNHELD;
    public static final String EVENT_ACTIVE          = "ACTIVE";
    public static final String EVENT_ACTIVE_QUALIFIED= FAMILY_NAME + ":" + EVENT_ACTIVE;
    public static final String EVENT_FAILED          = "FAILED";
    public static final String EVENT_FAILED_QUALIFIED= FAMILY_NAME + ":" + EVENT_FAILED;
}
