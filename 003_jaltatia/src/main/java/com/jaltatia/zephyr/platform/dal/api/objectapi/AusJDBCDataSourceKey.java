package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.util.Objects;

/**
 * The JDBCDataSource key is combination of cluster id and JDBC provider name.
 */
public final class AusJDBCDataSourceKey {
	
	/**
	 * equals and hashCode are based on clusterId and provider name, so two keys with the same
	 * clusterId and provider name are equal.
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

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AusJDBCDataSourceKey)) {
			return false;
		}
		AusJDBCDataSourceKey other = (AusJDBCDataSourceKey) obj;
		return clusterId == other.clusterId && Objects.equals(jdbcProviderName, other.jdbcProviderName);
	}

	@Override
	public int hashCode() {
		return Objects.hash(clusterId, jdbcProviderName);
	}
}
