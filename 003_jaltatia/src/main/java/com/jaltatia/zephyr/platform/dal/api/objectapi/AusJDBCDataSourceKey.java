package com.jaltatia.zephyr.platform.dal.api.objectapi;

/**
 * The JDBCDataSource key is combination of cluster id and JDBC provider name.
 */
public final class AusJDBCDataSourceKey {
	
	/**
	 * equals and hashCode are not overridden, so two keys with the same clusterId and provider
	 * name are not equal.
	 */
	private final long clusterId;
	private final String jdbcProviderName;
	
	/**
	 * Constructor to create object with mentioned attributes
	 * @param clusterID id of the cluster
	 * @param providerName name of the JDBC provider
	 */
	public AusJDBCDataSourceKey(long clusterID, String providerName) {
		this.clusterId = clusterID;
		this.jdbcProviderName = providerName;
	}
	
	public long getClusterId() {
		return clusterId;
	}
	public String getJdbcProviderName() {
		return jdbcProviderName;
	}
}
