/*
 * Holds one media server node's identity and REST endpoint details as the constructor receives
 * them. Only the IPv4 REST address and the location can be read afterwards.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One media server node of zr_aams_node, with its REST addresses and ports.
 */
public class MediaServerNode {

    private Long id;
    private String name;
    private String description;
    private String hostName;
    private String restIPV4Address;
    private String restIPV6Address;
    /**
     * Both ports are kept as strings exactly as passed in, and nothing here parses or range-checks
     * them.
     */
    private String restTcpPort;
    private String restTlsPort;
    private String location;

    /**
     * The nine arguments are positional and the four address and port strings sit next to each
     * other, so swapping a pair still compiles.
     */
    public MediaServerNode(Long id, String name, String description, String hostName, String restIPV4Address,
            String restIPV6Address, String restTcpPort, String restTlsPort, String location) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.hostName = hostName;
        this.restIPV4Address = restIPV4Address;
        this.restIPV6Address = restIPV6Address;
        this.restTcpPort = restTcpPort;
        this.restTlsPort = restTlsPort;
        this.location = location;
    }

    public String getRestIPV4Address() {
        return restIPV4Address;
    }

    public String getLocation() {
        return location;
    }
}
