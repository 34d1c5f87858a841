package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of ipt_locations: a CM location with its display name and station location.
 */
public class Location {

    private Long id;
    private String displayName;
    private String stationLocation;
    private Long cmId;

    public Location(Long id, String displayName, String stationLocation, Long cmId) {
        this.id = id;
        this.displayName = displayName;
        this.stationLocation = stationLocation;
        this.cmId = cmId;
    }

    public String getStationLocation() {
        return stationLocation;
    }
}
