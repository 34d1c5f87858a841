/*
 * Immutable record pairing a CORS FQDN with an id and a cluster id.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class HttpCorsByClusterEntry {
	
	private Long   id;
	private String fqdn;
	private Long   clusterId;

	public HttpCorsByClusterEntry(Long id, String fqdn, Long clusterId) {
		super();
		this.id = id;
		this.fqdn = fqdn;
		this.clusterId = clusterId;
	}
	
	public Long getId() {
		return id;
	}
	public String getFqdn() {
		return fqdn;
	}
	public Long getClusterId() {
		return clusterId;
	}
	/**
	 * Uses the same "HttpCorsInstance" label as HttpCorsEntry.
	 */
	@Override
	public String toString() {
		return "HttpCorsInstance [id=" + id + ", fqdn=" + fqdn + ", cluster_id=" + clusterId + "]";
	}

}
