/*
 * Immutable pairing of one service attribute name with the value it takes on one cluster. Every
 * field is final, is set once by the constructor and is returned by its getter as given.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * A service attribute's override value on one cluster (zr_map_sattribute_cluster row).
 */
public class ClusterDefaultAttribute {

	private final Long id;
	private final Long serviceId;
	private final Long clusterId;
	private final String attributeName;
	private final String clusterOverrideValue;

	public ClusterDefaultAttribute(Long id, Long serviceId, Long clusterId, String attributeName,
			String clusterOverrideValue) {
		this.id = id;
		this.serviceId = serviceId;
		this.clusterId = clusterId;
		this.attributeName = attributeName;
		this.clusterOverrideValue = clusterOverrideValue;
	}

	/**
	 * Returns serviceId despite the underscore in the method name.
	 */
	public Long getService_id() {
		return serviceId;
	}

	public Long getClusterId() {
		return clusterId;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getClusterOverrideValue() {
		return clusterOverrideValue;
	}
}
