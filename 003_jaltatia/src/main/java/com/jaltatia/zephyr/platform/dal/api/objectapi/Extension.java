package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of ipt_extension: an extension number of a CM.
 */
public class Extension {

    private Long id;
    private Long cmId;
    private String extension;

    public Extension(Long id, Long cmId, String extension) {
        this.id = id;
        this.cmId = cmId;
        this.extension = extension;
    }

    public String getExtension() {
        return extension;
    }
}
