package com.jaltatia.collaboration.platform;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.asm.datamgr.dao.replication.DAOReplicationEvent.OperationType;
import com.jaltatia.asm.datamgr.dao.replication.DAOTableEvent;
import com.jaltatia.collaboration.reliableeventing.BrokerGroup;
import com.jaltatia.collaboration.reliableeventing.DestinationNameBuilder;
import com.jaltatia.collaboration.reliableeventing.DestinationType;
import com.jaltatia.collaboration.reliableeventing.ReliableEventingFactory;
import com.jaltatia.collaboration.reliableeventing.Selectors;
import com.jaltatia.zephyr.platform.dao.ReliableEventingDAO;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A service finds its cluster's broker groups, and the destination names and selector to use on them. */
class ReliableEventingTest {

    @Test
    void destinationNamesForVirtualTopic() {
        DestinationNameBuilder names = ReliableEventingFactory.getDestinationNameBuilder();
        assertEquals("VirtualTopic.calls", names.getDestinationNameForProducer("sampleservice", "1.0", "grp1", "calls", DestinationType.VIRTUALTOPIC));
        assertEquals("Consumer.sampleservice_1_0.VirtualTopic.calls",
                names.getDestinationNameForConsumer("sampleservice", "1.0", "grp1", "calls", DestinationType.VIRTUALTOPIC));
        assertEquals("ucId", ReliableEventingFactory.getHelper().getSelectorAttributeName(Selectors.UCID));
    }

    @Test
    void brokerGroupsOfThisCluster() throws Exception {
        ThisAusNode.provision();
        ThisAusNode.row("zr_revent_group", "id, name, reliability_type, is_enabled", 91L, "grp1", "standalone", true);
        ThisAusNode.row("zr_revent_group", "id, name, reliability_type, is_enabled", 92L, "other", "ha", true);
        ThisAusNode.row("zr_map_revent_group_cluster", "id, cluster_id, revent_group_id", 911L, 90L, 91L);
        ThisAusNode.row("zr_map_revent_group_cluster", "id, cluster_id, revent_group_id", 921L, 99L, 92L);
        ThisAusNode.row("zr_map_revent_group_fsinstance", "id, fsinstance_id, port, revent_group_id, zookeeper_num", 912L, 901L, 61616, 91L, 1);
        DMFactory.getInstance().getDataMgr(ReliableEventingDAO.class).reinit();
        List<BrokerGroup> groups = ReliableEventingFactory.getHelper().getMyBrokerGroupList();
        assertEquals(1, groups.size());
        assertEquals("grp1", groups.get(0).getBrokerGroupName());
        assertEquals("standalone", groups.get(0).getBrokerGroupType());
        assertEquals(List.of("tcp://127.0.0.1:61616"), groups.get(0).getBrokerUrlList());
    }

    @Test
    void brokerMovedToAnotherPortIsReachedThere() throws Exception {
        brokerGroupsOfThisCluster();
        ThisAusNode.row("zr_map_revent_group_fsinstance", "id, fsinstance_id, port, revent_group_id, zookeeper_num", 912L, 901L, 61617, 91L, 1);
        DMFactory.getInstance().getDataMgr(ReliableEventingDAO.class)
                .updateDAO(new DAOTableEvent("zr_map_revent_group_fsinstance", OperationType.UPDATE, 912L));
        assertEquals(List.of("tcp://127.0.0.1:61617"), ReliableEventingFactory.getHelper().getMyBrokerGroupList().get(0).getBrokerUrlList());
    }
}
