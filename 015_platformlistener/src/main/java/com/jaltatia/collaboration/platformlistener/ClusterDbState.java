package com.jaltatia.collaboration.platformlistener;

/**
 * Used to indicate state of the cluster database
 */
public enum ClusterDbState {
    /**
     * The database is up and running.
     */
    UP,
    /**
     * The database is unavailable.
     */
    DOWN
}
