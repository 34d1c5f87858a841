package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * Holder linking a station id to its extension and user id.
 */
public final class StationDetails {

    /** The stationId. */
    private Long stationId;

    /** The stationExtension. */
    private String stationExtension;

    /** The userId. */
    private Long userId;

    public StationDetails(final Long stationId, final String stationExtension, final Long userId) {
        super();
        this.stationId = stationId;
        this.stationExtension = stationExtension;
        this.userId = userId;
    }

    public Long getStationId() {
        return stationId;
    }

    public String getStationExtension() {
        return stationExtension;
    }

    public Long getUserId() {
        return userId;
    }

}
