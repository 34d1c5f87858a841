package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of ipt_sysparam_features: the UCID network node id of a CM.
 */
public class SysparamFeature {

    private long id;
    private long cmId;
    private long ucidnetworknodeId;

    public SysparamFeature(long id, long cmId, long ucidnetworknodeId) {
        this.id = id;
        this.cmId = cmId;
        this.ucidnetworknodeId = ucidnetworknodeId;
    }

    public long getCmId() {
        return cmId;
    }

    public long getUcidnetworknodeId() {
        return ucidnetworknodeId;
    }
}
