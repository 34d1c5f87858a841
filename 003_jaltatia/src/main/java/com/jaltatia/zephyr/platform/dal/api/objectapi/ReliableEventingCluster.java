/*
 * Serializable, mutable link between one cluster and one reliable eventing group, identified by
 * its own id.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

/**
 * The POJO class for maintaining the details of a reliable eventing cluster.
 */
public class ReliableEventingCluster implements Serializable {

    private static final long serialVersionUID = 1566080588798356277L;
    private Long id;
    private Long clusterId;
    private Long reventGroupId;

    /**
     * All three ids come in as primitive longs and are boxed, so none is null after construction.
     * Only the Long setters can put a null into them.
     */
    public ReliableEventingCluster(final long id, final long clusterId, final long reventGroupId) {
        this.id = id;
        this.clusterId = clusterId;
        this.reventGroupId = reventGroupId;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getClusterId() {
        return clusterId;
    }

    public Long getReventGroupId() {
        return reventGroupId;
    }

    public void setClusterId(final Long clusterId) {
        this.clusterId = clusterId;
    }

    public void setReventGroupId(final Long reventGroupId) {
        this.reventGroupId = reventGroupId;
    }
}
