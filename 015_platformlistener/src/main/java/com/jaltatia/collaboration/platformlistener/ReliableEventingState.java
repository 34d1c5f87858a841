package com.jaltatia.collaboration.platformlistener;

/**
 * Used to indicate state of the IEE Cluster
 */
public enum ReliableEventingState {
    /**
     * The IEE Cluster is accessible.
     */
    UP,
    /**
     * The IEE cluster is down.
     */
    DOWN
}
