/*
 * Serializable, mutable record of one broker in a reliable eventing group. It holds its id,
 * zookeeperNo, ausInstanceId, the owning reventGroupId, and a transport address and port. Every
 * field has a setter, but the constructor covers only some of them.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

/**
 * The POJO class for maintaining the details of a reliable eventing broker.
 */
public class ReliableEventingBroker implements Serializable {

    private static final long serialVersionUID = -8318083306810466889L;
    private Long id;
    /**
     * Both ints are stored exactly as given. Neither this class nor its setters range-check the
     * port.
     */
    private int zookeeperNo;
    private Long ausInstanceId;
    private Long reventGroupId;
    private String transportIp;
    private int transportPort;

    /**
     * The id arrives as a primitive long and is boxed, so it is not null right after construction.
     * transportIp is not a parameter and stays null until setTransportIp is called. Note that
     * transportPort comes before reventGroupId here, unlike in the field order.
     */
    public ReliableEventingBroker(final long id, final int zookeeperNo, final Long ausInstanceId,
            final int transportPort, final Long reventGroupId) {
        this.id = id;
        this.zookeeperNo = zookeeperNo;
        this.ausInstanceId = ausInstanceId;
        this.reventGroupId = reventGroupId;
        this.transportPort = transportPort;
    }

    public final Long getId() {
        return id;
    }

    public final void setId(final Long id) {
        this.id = id;
    }

    public final int getZookeeperNo() {
        return zookeeperNo;
    }

    public final void setZookeeperNo(final int zookeeperNo) {
        this.zookeeperNo = zookeeperNo;
    }

    public final Long getAusInstanceId() {
        return ausInstanceId;
    }

    public final void setAusInstanceId(final Long ausInstanceId) {
        this.ausInstanceId = ausInstanceId;
    }

    public final Long getReventGroupId() {
        return reventGroupId;
    }

    public final void setReventGroupId(final Long reventGroupId) {
        this.reventGroupId = reventGroupId;
    }

    public final String getTransportIp() {
        return transportIp;
    }

    public final void setTransportIp(final String transportIp) {
        this.transportIp = transportIp;
    }

    public final int getTransportPort() {
        return transportPort;
    }

    public final void setTransportPort(final int transportPort) {
        this.transportPort = transportPort;
    }

}
