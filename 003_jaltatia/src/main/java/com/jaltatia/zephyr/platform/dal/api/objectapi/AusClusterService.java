/*
 * Carries one cluster-to-service link as plain values: ids of the row, cluster, service version
 * and service, the service name, and two flags. Values are set once in the constructor, with no
 * setters. The class adds only a readable toString, so equality stays reference-based.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class AusClusterService {

	private Long id;
	private Long clusterId;
	private Long sversionId;
	private Long serviceId;
	private String serviceName;
	private boolean latest;
	private boolean preferred;
	
	/**
	 * No argument is checked; the Long ids and serviceName may be null, while both flags are
	 * primitives and always hold a value.
	 */
	public AusClusterService(Long id, Long clusterId, Long sversionId, Long serviceId, String serviceName, boolean latest, boolean preferred) {
		this.id = id;
		this.clusterId = clusterId;
		this.sversionId = sversionId;
		this.serviceId = serviceId;
		this.serviceName = serviceName;
		this.latest = latest;
		this.preferred = preferred;
	}

	public String getServiceName() {
		return serviceName;
	}

	public Long getId() {
		return id;
	}

	public Long getClusterId() {
		return clusterId;
	}

	public Long getSversionId() {
		return sversionId;
	}

	public Long getServiceId() {
		return serviceId;
	}

	public boolean isLatest() {
		return latest;
	}

	public boolean isPreferred() {
		return preferred;
	}

	@Override
	public String toString() {
	    // Lists all seven fields in declaration order. A null id or name appears as the text
	    // "null", because StringBuilder.append writes that for null references.
	    final StringBuilder sb = new StringBuilder();

	    sb.append("AusClusterService [");
	    sb.append("id="); sb.append(id); sb.append(", ");
	    sb.append("clusterId="); sb.append(clusterId); sb.append(", ");
	    sb.append("sversionId="); sb.append(sversionId); sb.append(", ");
	    sb.append("serviceId="); sb.append(serviceId); sb.append(", ");
	    sb.append("serviceName="); sb.append(serviceName); sb.append(", ");
	    sb.append("latest="); sb.append(latest); sb.append(", ");
	    sb.append("preferred="); sb.append(preferred);
	    sb.append("]");
	    return sb.toString();
	}
}
