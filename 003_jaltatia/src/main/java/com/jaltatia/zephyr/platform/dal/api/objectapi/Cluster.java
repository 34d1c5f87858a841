/*
 * Holds one cluster row as the constructor receives it. Each getter returns its field unchanged,
 * with no validation or defaulting, so a null passed in comes back as null.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of zr_cluster. The host is the cluster's managed IP address.
 */
public class Cluster {

    private Long id;
    private String name;
    private String domainName;
    private String host;
    private Long clusterProfileID;
    private String description;
    private boolean dbEnabled;
    private boolean autoSwitchOver;
    private String fqdn;

    /**
     * The managedIp argument is stored in host, which getHost returns. The nine arguments are
     * positional and several neighbouring ones share a type, so swapping two of them still
     * compiles.
     */
    public Cluster(Long id, String name, String domainName, String managedIp, Long clusterProfileID,
            String description, boolean dbEnabled, boolean autoSwitchOver, String fqdn) {
        this.id = id;
        this.name = name;
        this.domainName = domainName;
        this.host = managedIp;
        this.clusterProfileID = clusterProfileID;
        this.description = description;
        this.dbEnabled = dbEnabled;
        this.autoSwitchOver = autoSwitchOver;
        this.fqdn = fqdn;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getHost() {
        return host;
    }

    public Long getClusterProfileID() {
        return clusterProfileID;
    }

    public String getDescription() {
        return description;
    }

    public String getFqdn() {
        return fqdn;
    }
}
