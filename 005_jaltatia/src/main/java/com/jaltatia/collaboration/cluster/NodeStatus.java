package com.jaltatia.collaboration.cluster;

/**
 * This interface provides access to the status (state) and IPv4 or IPv6 address of a node in the cluster.
 *
 */
public interface NodeStatus
{
    /**
     * Get the node's IP address
     */
    public String getNodeIpAddress();

    /**
     * Get the node's status and return value
     * @return {@code Status}
     */
    public Status getStatus();
}
