/*
 * Mutable bean filled through setters with a feature name, resource name, granted values and
 * cluster id. Only the first three fields have getters, and the value list is kept as the
 * reference that was passed in.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.util.List;

/**
 * The values a client is granted for one feature of one resource on one cluster.
 */
public class AuthorizationClientScope {

    private String featureName;
    private String resourceName;
    /**
     * The setter stores the caller's list and the getter returns it, so changes through either
     * reference show in this object.
     */
    private List<String> featureValue;
    private Long clusterId;

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public List<String> getFeatureValue() {
        return featureValue;
    }

    public void setFeatureValue(List<String> featureValue) {
        this.featureValue = featureValue;
    }

    /**
     * The cluster id can be set but has no getter in this class.
     */
    public void setClusterId(Long clusterId) {
        this.clusterId = clusterId;
    }
}
