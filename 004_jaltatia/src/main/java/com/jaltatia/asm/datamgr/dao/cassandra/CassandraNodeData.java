/*
 * Mutable holder filled one field at a time through its setters. It has no getters, so toString is
 * the only way its values leave the object.
 */
package com.jaltatia.asm.datamgr.dao.cassandra;

import java.net.InetAddress;
import java.util.UUID;

/**
 * One Cassandra node as system.local / system.peers describe it.
 */
public class CassandraNodeData {
    private InetAddress address;
    private UUID hostId;
    private String dataCenter;
    private String releaseVersion;
    /**
     * hostId and schemaVersion are UUIDs and print in their standard string form.
     */
    private UUID schemaVersion;

    public void setAddress(InetAddress address) {
        this.address = address;
    }

    public void setHostId(UUID hostId) {
        this.hostId = hostId;
    }

    public void setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
    }

    public void setReleaseVersion(String releaseVersion) {
        this.releaseVersion = releaseVersion;
    }

    public void setSchemaVersion(UUID schemaVersion) {
        this.schemaVersion = schemaVersion;
    }

    @Override
    public String toString() {
        // A field whose setter was never called prints as null.
        return "CassandraNodeData [address=" + address + ", hostId=" + hostId + ", dataCenter=" + dataCenter
                + ", releaseVersion=" + releaseVersion + ", schemaVersion=" + schemaVersion + "]";
    }
}
