/*
 * Immutable, serializable link from one location id to one region community id.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Links a location to its region community.
 */
public class LocationRegionCommunity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both ids are primitive longs, so neither can be null. Without equals or hashCode, two links
     * with the same ids are still distinct objects in sets.
     */
    private final long locationId;
    private final long regionCommunityId;

    public LocationRegionCommunity(long locationId, long regionCommunityId) {
        this.locationId = locationId;
        this.regionCommunityId = regionCommunityId;
    }

    public long getLocationId() {
        return locationId;
    }

    public long getRegionCommunityId() {
        return regionCommunityId;
    }

    @Override
    public String toString() {
        // Example: location 3 in community 8 prints "LocationRegionCommunity [locationId=3,
        // regionCommunityId=8]".
        return "LocationRegionCommunity [" + "locationId=" + locationId + ", " + "regionCommunityId=" + regionCommunityId + "]";
    }
}
