/*
 * Immutable record of one CORS FQDN with its id.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class HttpCorsEntry {
	
	private Long   id;
	private String fqdn;

	public HttpCorsEntry(Long id, String fqdn) {
		super();
		this.id = id;
		this.fqdn = fqdn;
	}
	
	public Long getId() {
		return id;
	}
	public String getFqdn() {
		return fqdn;
	}
	@Override
	public String toString() {
		return "HttpCorsInstance [id=" + id + ", fqdn=" + fqdn + "]";
	}

}
