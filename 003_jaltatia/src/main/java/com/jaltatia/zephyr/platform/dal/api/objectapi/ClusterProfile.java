/*
 * Holds a cluster profile's id and name, but only the name can be read back.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of zr_cluster_profile.
 */
public class ClusterProfile {

    private Long id;
    private String name;

    public ClusterProfile(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
