package com.jaltatia.collaboration.cluster;

import java.util.List;

/**
 * This interface defines a method to get information about the nodes present in the Cluster.
 * For each node the status of the node and the IPv4 or IPv6 address of the node
 * will be provided.
 *
 */
interface ClusterDelegate {

    /**
     * The method returns the status values for the nodes in a cluster.
     *
     * @throws NodeStatusException if problem getting node details.
     */
    public List<NodeStatus> getNodeStatus () throws NodeStatusException;

}
