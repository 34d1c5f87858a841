/*
 * Stand-in for the platform's ReliableEventingFactoryDelegate (loaded by name by
 * ReliableEventingFactory): the broker groups are the reliable-eventing groups of this node's
 * cluster as 003's ReliableEventingDAO holds them (one ActiveMQ URL tcp://transportIp:port per
 * broker); destination names follow ActiveMQ's virtual topics ("VirtualTopic.<name>" to produce,
 * "Consumer.<service>_<version>.VirtualTopic.<name>" to consume).
 */
package com.jaltatia.collaboration.reliableeventing;

import com.jaltatia.asm.datamgr.DMFactory;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ReliableEventingBroker;
import com.jaltatia.zephyr.platform.dal.api.objectapi.ReliableEventingGroup;
import com.jaltatia.zephyr.platform.dm.ZephyrDM;
import java.util.ArrayList;
import java.util.List;

public class ReliableEventFactoryImpl implements ReliableEventingFactoryDelegate, ReliableEventHelper, DestinationNameBuilder {

    public ReliableEventFactoryImpl() {
    }

    public ReliableEventFactoryImpl(String serviceName, String serviceVersion) {
    }

    public ReliableEventHelper getReliableEventHelper() {
        return this;
    }

    public DestinationNameBuilder getNameBuilder() {
        return this;
    }

    public List<BrokerGroup> getMyBrokerGroupList() throws ReliableEventingException {
        List<ReliableEventingGroup> groups;
        try {
            ZephyrDM zephyrDM = DMFactory.getInstance().getDataMgr(ZephyrDM.class);
            groups = zephyrDM.getReliableEventingDAO().getMyGroups();
        } catch (RuntimeException e) {
            throw new ReliableEventingException("Cannot read the broker groups", e);
        }
        List<BrokerGroup> list = new ArrayList<BrokerGroup>();
        for (ReliableEventingGroup group : groups) {
            List<String> urls = new ArrayList<String>();
            for (ReliableEventingBroker broker : group.getBrokers()) {
                urls.add("tcp://" + broker.getTransportIp() + ":" + broker.getTransportPort());
            }
            list.add(new BrokerGroup() {
                public List<String> getBrokerUrlList() {
                    return urls;
                }

                public String getBrokerGroupName() {
                    return group.getName();
                }

                public String getBrokerGroupType() {
                    return group.getReliabilityType();
                }
            });
        }
        return list;
    }

    public String getSelectorAttributeName(Selectors attrSelector) {
        return attrSelector.asName();
    }

    public String getDestinationNameForProducer(String serviceName, String serviceVersion, String brokerGroupName,
            String destinationName, DestinationType destinationType) {
        return destinationType == DestinationType.VIRTUALTOPIC ? destinationType.asName() + "." + destinationName : destinationName;
    }

    public String getDestinationNameForConsumer(String serviceName, String serviceVersion, String brokerGroupName,
            String destinationName, DestinationType destinationType) {
        return destinationType == DestinationType.VIRTUALTOPIC
                ? "Consumer." + (serviceName + "_" + serviceVersion).replace('.', '_') + "." + destinationType.asName() + "." + destinationName
                : destinationName;
    }
}
