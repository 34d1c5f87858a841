package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of ipt_ip_network_region: a CM network region and the location it belongs to.
 */
public class NetworkRegion {

    private Long id;
    private Long cmId;
    private Long locationId;

    public NetworkRegion(Long id, Long cmId, Long locationId) {
        this.id = id;
        this.cmId = cmId;
        this.locationId = locationId;
    }

    public Long getLocationId() {
        return locationId;
    }
}
