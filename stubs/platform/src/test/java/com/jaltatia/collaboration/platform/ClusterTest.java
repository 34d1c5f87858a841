package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.collaboration.cluster.Cluster;
import com.jaltatia.collaboration.cluster.NodeStatus;
import java.util.Map;
import java.util.TreeMap;
import org.junit.jupiter.api.Test;

/** A service reads the status of the nodes of its cluster. */
class ClusterTest {

    @Test
    void nodesOfThisCluster() throws Exception {
        ThisAusNode.provision();
        Map<String, String> status = new TreeMap<String, String>();
        for (NodeStatus node : Cluster.getNodeStatus()) {
            status.put(node.getNodeIpAddress(), node.getStatus().toString());
        }
        assertEquals("{127.0.0.1=UP, node2.invalid=DOWN}", status.toString());
    }
}
