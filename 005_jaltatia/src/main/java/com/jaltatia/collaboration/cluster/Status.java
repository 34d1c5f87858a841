package com.jaltatia.collaboration.cluster;

/**
 * This enum defines the possible status (state) values for a node within the cluster.
 *
 */
public enum Status {


    /**
     * A node within the cluster is active in the Service Mesh and is running.
     */
    UP,

    /**
     * A node within the cluster is not active in the Service Mesh and is not running.
     */
    DOWN

}
