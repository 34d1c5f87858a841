package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of the asset table: an asset id and its default gateway.
 */
public class AusAsset {

    private Long id;
    private String assetDefaultGateway;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setAssetDefaultGateway(String assetDefaultGateway) {
        this.assetDefaultGateway = assetDefaultGateway;
    }
}
