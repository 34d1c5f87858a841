/*
 * Stand-in for the platform's ClusterDelegate (loaded by name by Cluster): the nodes are the
 * Session Manager instances of this node's cluster as 003's AusInstanceDAO holds them (management
 * host names); a node is UP when its host answers within a second, else DOWN.
 */
package com.jaltatia.collaboration.cluster;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class ClusterDelegateImpl implements ClusterDelegate {

    public List<NodeStatus> getNodeStatus() throws NodeStatusException {
        List<String> hosts;
        try {
            ZephyrDM zephyrDM = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
            hosts = zephyrDM.getAusInstanceDAO().getAusInstances();
        } catch (RuntimeException e) {
            throw new NodeStatusException("Cannot read the cluster's nodes", e);
        }
        List<NodeStatus> nodes = new ArrayList<NodeStatus>();
        for (String host : hosts) {
            Status status;
            try {
                status = InetAddress.getByName(host).isReachable(1000) ? Status.UP : Status.DOWN;
            } catch (java.io.IOException e) {
                status = Status.DOWN;
            }
            final Status s = status;
            nodes.add(new NodeStatus() {
                public String getNodeIpAddress() {
                    return host;
                }

                public Status getStatus() {
                    return s;
                }
            });
        }
        return nodes;
    }
}
