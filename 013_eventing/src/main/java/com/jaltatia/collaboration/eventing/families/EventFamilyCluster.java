package com.jaltatia.collaboration.eventing.families;

/**
 * Defines events in the Cluster family, indicating the status of nodes in a cluster.
 */
public final class EventFamilyCluster
{
    /**
     * Holds only constants; FAMILY_NAME forms the prefix of every qualified name below.
     */
    public static final String FAMILY_NAME = "Cluster";
    public static final String EVENT_PEER_NODE_STATUS_CHANGED = "EVENT_PEER_NODE_STATUS_CHANGED";
    /**
     * Evaluates to 'Cluster:EVENT_PEER_NODE_STATUS_CHANGED'; here the short name keeps the EVENT_
     * prefix.
     */
    public static final String EVENT_PEER_NODE_STATUS_CHANGED_QUALIFIED = FAMILY_NAME + ":" + EVENT_PEER_NODE_STATUS_CHANGED;

    private EventFamilyCluster()
    {
        // Essentially abstract
    }

}
