/*
 * Holds one attribute of a cluster with the owning cluster id: its name, whether it is encrypted,
 * and its default, cluster-profile and overridden values. Only the constructor writes the fields,
 * and getters read them; no equals or hashCode is defined, so instances compare by identity.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class ClusterAttribute  {
	private  Long id; 
	private  String attributeName;
	private  Boolean encrypted;
	private  String defaultValue;
	private  String clusterProfileValue;
	private  Long clusterID;
	private  String overridenValue;
	
	/**
	 * The cProfileValue argument fills clusterProfileValue and overrideValue fills overridenValue;
	 * getcProfileValue and getOverrideValue return them.
	 */
	public ClusterAttribute(Long id, String attributeName, Boolean encrypted,
			String defaultValue, String cProfileValue, Long clusterID,
			String overrideValue){
		this.id = id;
		this.attributeName = attributeName;
		this.encrypted = encrypted;
		this.defaultValue = defaultValue;
		this.clusterProfileValue = cProfileValue;
		this.clusterID = clusterID;
		this.overridenValue = overrideValue;
	}

	public Long getId() {
		return id;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public Boolean getEncrypted() {
		return encrypted;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getcProfileValue() {
		return clusterProfileValue;
	}

	public Long getClusterID() {
		return clusterID;
	}

	public String getOverrideValue() {
		return overridenValue;
	}

	@Override
	public String toString() {
		return "ClusterAttribute [id=" + id + ", attributeName="
				+ attributeName + ", encrypted=" + encrypted
				+ ", defaultValue=" + defaultValue + ", clusterProfileValue="
				+ clusterProfileValue + ", clusterID=" + clusterID
				+ ", overridenValue=" + overridenValue + "]";
	}
}
