/*
 * Holder of one feature row, filled only by its constructor; there are no setters. Every field
 * except resourceId has a getter. The feature value is a single string here, unlike the list of
 * values in AuthorizationClientScope.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * One feature of an authorization resource (zr_authorization_feature joined with its resource).
 */
public class AuthorizationFeature {

    private Long featureId;
    private String featureName;
    private String resourceName;
    /**
     * Set by the constructor but not readable through any getter here.
     */
    private Long resourceId;
    /**
     * One value as text.
     */
    private String featureValue;
    private Long clusterId;

    public AuthorizationFeature(Long featureId, String featureName, String resourceName, Long resourceId,
            String featureValue, Long clusterId) {
        this.featureId = featureId;
        this.featureName = featureName;
        this.resourceName = resourceName;
        this.resourceId = resourceId;
        this.featureValue = featureValue;
        this.clusterId = clusterId;
    }

    public Long getFeatureId() {
        return featureId;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getFeatureValue() {
        return featureValue;
    }

    public Long getClusterId() {
        return clusterId;
    }
}
