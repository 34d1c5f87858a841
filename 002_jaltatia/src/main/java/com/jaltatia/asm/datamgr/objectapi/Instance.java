/*
 * Immutable, serializable record of one server instance, compared by value on all four fields so
 * that equal rows collapse in hash-based sets and maps.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Objects;

/**
 * A server instance (row of an instance table): its id, its SIP entity, its management host name
 * and whether it is a branch instance.
 */
public class Instance implements Serializable {

    private static final long serialVersionUID = 1L;

    protected final long id;
    protected final long sipEntityId;
    protected final String managementAccessPointHostName;
    protected final boolean isBranch;

    public Instance(long id, long sipEntityId, String managementAccessPointHostName, boolean isBranch) {
        this.id = id;
        this.sipEntityId = sipEntityId;
        this.managementAccessPointHostName = managementAccessPointHostName;
        this.isBranch = isBranch;
    }

    public long getId() {
        return id;
    }

    public long getSipEntityId() {
        return sipEntityId;
    }

    public String getManagementAccessPointHostName() {
        return managementAccessPointHostName;
    }

    public boolean isBranch() {
        return isBranch;
    }

    /**
     * Uses getClass rather than instanceof, so an object of a subclass never equals a plain
     * Instance with the same four fields. This keeps the comparison symmetric when either side is
     * a subclass.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Instance other = (Instance) obj;
        // Primitives compare with ==, and the host name is compared null-safely, so two instances
        // without a host name can still be equal.
        return id == other.id && sipEntityId == other.sipEntityId && isBranch == other.isBranch
            && Objects.equals(managementAccessPointHostName, other.managementAccessPointHostName);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal instances always share a hash.
        return Objects.hash(id, sipEntityId, managementAccessPointHostName, isBranch);
    }

    @Override
    public String toString() {
        // Prints bare key=value pairs with no class name or brackets.
        return "id=" + id + ", sipEntityId=" + sipEntityId + ", managementAccessPointHostName="
            + managementAccessPointHostName + ", isBranch=" + isBranch;
    }
}
