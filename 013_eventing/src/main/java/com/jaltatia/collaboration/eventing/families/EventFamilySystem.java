package com.jaltatia.collaboration.eventing.families;

/**
 * Contains the definitions of events for the 'System' family.
 */
public final class EventFamilySystem
{
    /**
     * The 'System' event family name.
     */
    public static final String FAMILY_NAME = "System";

    /**
     * Raised when a new <code>SnapIn</code> is dynamically installed.
     *
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
     */
    public static final String EVENT_SNAP_IN_INSTALLED = "SNAP_IN_INSTALLED";
    /**
     * The fully qualified name of the {@link #EVENT_SNAP_IN_INSTALLED} event as a the family name, a colon and the event
     * short name ie. 'System:SNAP_IN_INSTALLED'.
     *
     * @see #EVENT_SNAP_IN_INSTALLED
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
     */
    public static final String EVENT_SNAP_IN_INSTALLED_QUALIFIED = FAMILY_NAME + ":" + EVENT_SNAP_IN_INSTALLED;

    /**
     * Raised when a <code>SnapIn</code> is dynamically uninstalled.
     *
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
     */
    public static final String EVENT_SNAP_IN_UNINSTALLED = "SNAP_IN_UNINSTALLED";
    /**
     * The fully qualified name of the {@link #EVENT_SNAP_IN_UNINSTALLED} event as a the family name, a colon and the event
     * short name ie. 'System:SNAP_IN_UNINSTALLED'.
     *
     * @see #EVENT_SNAP_IN_UNINSTALLED
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
     */
    public static final String EVENT_SNAP_IN_UNINSTALLED_QUALIFIED = FAMILY_NAME + ":" + EVENT_SNAP_IN_UNINSTALLED;

    /**
     * Filter for the {@link #EVENT_SNAP_IN_INSTALLED} or {@link #EVENT_SNAP_IN_UNINSTALLED} event, selecting by the
     * type of <code>SnapIn</code>.
     *
     * @see EventingService#addEventListener(com.jaltatia.collaboration.eventing.EventListener, String, String, EventSubscriptionAttributes)
     */
    public static final String FILTER_SNAP_IN_TYPE = "snapInType";

    /*
     * Private constructor to ensure we are never instantiated
     */
    private EventFamilySystem()
    {
    }
}
