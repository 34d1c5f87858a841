/*
 * A serializable snapshot of one host: id, address, deleted flag and OS type, all set in the
 * constructor and read through getters. Without equals or hashCode overrides, instances compare by
 * identity.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class RtsHost implements Serializable {

    private static final long serialVersionUID = 8622458247155202145L;

    /**
     * The boxed id may be null; it is stored unchecked along with the address and OS type strings.
     */
    private Long id;
    private String address;
    private boolean isDeleted;
    private String osType;

    public RtsHost(Long id, String address, boolean isDeleted, String osType) {
        this.id = id;
        this.address = address;
        this.isDeleted = isDeleted;
        this.osType = osType;
    }

    public Long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public String getOsType() {
        return osType;
    }

    @Override
    public String toString() {
        return "RtsHost [id=" + id + ", address=" + address + ", isDeleted=" + isDeleted + ", osType=" + osType + "]";
    }
}
