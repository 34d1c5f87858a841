package com.jaltatia.asm.datamgr.objectapi;

/**
 * A communication profile of type "CM" (a Communication Manager station).
 */
public class CmCommProfile extends CsCommProfile {

    private static final long serialVersionUID = 1L;

    protected final Long stationId;

    public CmCommProfile(long id, Long csCommProfileSetId, Long preferredHandleId, Long stationId) {
        super(id, "CM", csCommProfileSetId, preferredHandleId);
        this.stationId = stationId;
    }

    public Long getStationId() {
        return stationId;
    }
}
