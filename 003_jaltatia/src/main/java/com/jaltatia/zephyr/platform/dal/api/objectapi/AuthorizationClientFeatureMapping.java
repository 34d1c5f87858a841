/*
 * Ties a feature id to a client, by both its string app id and its numeric client id, under a
 * mapping id. Every field has a setter, and no equals or hashCode is defined, so instances compare
 * by identity.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public final class AuthorizationClientFeatureMapping {

	private Long featureId;
	private String clientAppId;
	private Long clientId;
	private Long mappingId;

	public AuthorizationClientFeatureMapping(Long featureId, String clientAppId, Long clientId, Long mappingId) {
	    this.featureId = featureId;
	    this.clientAppId = clientAppId;
	    this.clientId = clientId;
	    this.mappingId = mappingId;
    }

	public Long getMappingId() {
		return this.mappingId;
	}

	public void setMappingId(Long mappingId) {
		this.mappingId = mappingId;
	}

	public Long getFeatureId() {
		return this.featureId;
	}

	public void setFeatureId(Long featureId) {
		this.featureId = featureId;
	}

	public String getClientAppId() {
		return this.clientAppId;
	}

	public void setClientAppId(String clientAppId) {
		this.clientAppId = clientAppId;
	}

	public Long getClientId() {
		return this.clientId;
	}

	public void setClientId(Long clientId) {
		this.clientId = clientId;
	}

	@Override
    public String toString() {
        // Prints only the client app id and the feature id; clientId and mappingId do not appear.
        return "AuthorizationFeature: [ Client App ID: " + this.clientAppId + ", Feature ID: " + this.featureId +  " ]";
    }

}
