/*
 * Holds one named-service row: a handle pattern, its rank and version, a feature tag and the ids
 * of the service version and template it points to. Only the pattern has a getter.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One row of zr_named_service: a handle pattern that selects a service version, ranked.
 */
public class NamedService {

    private Long id;
    /**
     * Version and rank are boxed Integers, so either may be null.
     */
    private Integer version;
    private String handlePattern;
    private Integer rank;
    private Long serviceVersionId;
    private String featureTag;
    private Long templateId;

    public NamedService(Long id, Integer version, String handlePattern, Integer rank, Long serviceVersionId,
            String featureTag, Long templateId) {
        this.id = id;
        this.version = version;
        this.handlePattern = handlePattern;
        this.rank = rank;
        this.serviceVersionId = serviceVersionId;
        this.featureTag = featureTag;
        this.templateId = templateId;
    }

    public String getHandlePattern() {
        return handlePattern;
    }
}
