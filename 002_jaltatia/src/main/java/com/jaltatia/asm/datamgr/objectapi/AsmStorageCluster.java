/*
 * Immutable, serializable value of a storage cluster: numeric id, name and cluster type string.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A storage cluster a Session Manager belongs to.
 */
public class AsmStorageCluster implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is a primitive long, so unlike the boxed ids of other rows it is never null.
     */
    private final long id;
    private final String name;
    private final String clusterType;

    public AsmStorageCluster(long id, String name, String clusterType) {
        this.id = id;
        this.name = name;
        this.clusterType = clusterType;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getClusterType() {
        return clusterType;
    }

    @Override
    public String toString() {
        // There is no equals or hashCode, so two clusters with identical fields are still distinct
        // in sets and as map keys.
        return "AsmStorageCluster [" + "id=" + id + ", " + "name=" + name + ", " + "clusterType=" + clusterType + "]";
    }
}
