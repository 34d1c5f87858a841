/*
 * Describes one reliable eventing group by name, description, reliability type and enabled flag,
 * together with two child lists: its participating clusters and its brokers. Both lists are
 * created lazily on first read. The type string decides whether the group counts as standalone or
 * ha.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.util.ArrayList;
import java.util.List;

/**
 * The POJO class for maintaining the details of a reliable eventing group
 */
public class ReliableEventingGroup {

    private Long id;
    private String name;
    private String description;
    private String reliabilityType;
    private Boolean isEnabled;

    public static final String STANDALONE = "standalone";
    public static final String HA = "ha";

    private List<ReliableEventingCluster> participatingClusters;
    private List<ReliableEventingBroker> brokers;

    public ReliableEventingGroup(final long id, final String name, final String description,
            final String reliabilityType, final Boolean isEnabled) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.reliabilityType = reliabilityType;
        this.isEnabled = isEnabled;
    }

    public final Long getId() {
        return id;
    }

    public final void setId(final Long id) {
        this.id = id;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final String getReliabilityType() {
        return reliabilityType;
    }

    public final Boolean getIsEnabled() {
        return isEnabled;
    }

    /**
     * On first call, creates and stores an empty ArrayList, so this getter never returns null.
     * Items added to the returned list stay with the group.
     */
    public final List<ReliableEventingCluster> getParticipatingClusters() {
        if (participatingClusters == null) {
            this.participatingClusters = new ArrayList<>();
        }
        return participatingClusters;
    }

    /**
     * Stores the given reference as is. Passing null makes the next getParticipatingClusters call
     * start a fresh empty list; setBrokers and getBrokers work the same way.
     */
    public final void setParticipatingClusters(final List<ReliableEventingCluster> participatingClusters) {
        this.participatingClusters = participatingClusters;
    }

    public final List<ReliableEventingBroker> getBrokers() {
        if (brokers == null) {
            this.brokers = new ArrayList<>();
        }
        return brokers;
    }

    public final void setBrokers(final List<ReliableEventingBroker> brokers) {
        this.brokers = brokers;
    }

    /**
     * Compares the lower-cased type, so "Standalone" and "STANDALONE" both match. reliabilityType
     * must be non-null, or this throws NullPointerException.
     */
    public final boolean isStandalone() {
        return STANDALONE.equals(reliabilityType.toLowerCase());
    }

    /**
     * Follows the same rule as isStandalone, so "HA" and "ha" both return true. Any other type
     * makes both checks false.
     */
    public final boolean isHa() {
        return HA.equals(reliabilityType.toLowerCase());
    }

}
