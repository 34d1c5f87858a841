package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The JDBCDataSource describes the datasource related information for JDBC connection.
 */
public final class AusJDBCDataSource implements Serializable {
	/**
	 * Serial version 
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Equality and hash use only id, clusterId, providerId, name and jndiName. Two sources that
	 * differ only in url, credentials, validation query, properties, description or provider name
	 * are equal.
	 */
	private final long id;
	private final long clusterId;
	private final long providerId;
	private final String name;
	private final String jndiName;
	private final String url;
	private final String dbServerIp;
	private final String dbUserName;
	/**
	 * Not transient, so the password is part of the serialized form.
	 */
	private final String dbUserPassword;
	private final String validationQuery;
	private final String customProperties;
	private final String description;
	private final String jdbcProviderName;
 
	/**
	 * Constructor to create object with mentioned attributes
	 * @param id primary key for this object
	 * @param clusterId id of the cluster this JDBCDataSource is related to
	 * @param providerId id of the JDBC provider this JDBCDataSource is related to
	 * @param name short name or id for this entry
	 * @param jndiName JNDI name of this datasource
	 * @param url URL for JDBC connection 
	 * @param dbServerIp IP address of server to make JDBC connection
	 * @param dbUserName user name to connect to JDBC
	 * @param dbUserPassword password to connect to JDBC
	 * @param validationQuery query used to validate connections
	 * @param customProperties all custom properties 
	 * @param description description text of this Data source
	 * @param jdbcProviderName Name of JDBC provider
	 */
	public AusJDBCDataSource(long id, long clusterId, long providerId, String name, String jndiName, String url,
			String dbServerIp, String dbUserName, String dbUserPassword, String validationQuery,
			String customProperties, String description, String jdbcProviderName) {
		// All references are stored as given, including null; nothing is validated.
		this.id = id;
		this.clusterId = clusterId;
		this.providerId = providerId;
		this.name = name;
		this.jndiName = jndiName;
		this.url = url;
		this.dbServerIp = dbServerIp;
		this.dbUserName = dbUserName;
		this.dbUserPassword = dbUserPassword;
		this.validationQuery = validationQuery;
		this.customProperties = customProperties;
		this.description = description;
		this.jdbcProviderName = jdbcProviderName;
	}

	public long getId() {
		return id;
	}
	public long getClusterId() {
		return clusterId;
	}
	public long getProviderId() {
		return providerId;
	}
	public String getName() {
		return name;
	}
	public String getJndiName() {
		return jndiName;
	}
	public String getUrl() {
		return url;
	}
	public String getDbServerIp() {
		return dbServerIp;
	}
	public String getDbUserName() {
		return dbUserName;
	}
	public String getDbUserPassword() {
		return dbUserPassword;
	}
	public String getValidationQuery() {
		return validationQuery;
	}
	public String getCustomProperties() {
		return customProperties;
	}
	public String getDescription() {
		return description;
	}
	public String getJdbcProviderName() {
		return jdbcProviderName;
	}
	@Override
	public String toString() {
		// Prints every field except dbUserPassword, so this text never contains the password.
		return "AusJDBCDataSource [id=" + id + ", clusterID=" + clusterId + ", providerId=" + providerId 
				+ ", name=" + name + ", jndiName=" + jndiName + ", url=" + url + ", dbServerIp="
				+ dbServerIp + ", dbUserName=" + dbUserName + ", validationQuery="
				+ validationQuery + ", customProperties=" + customProperties + ", description=" + description
				+ ", jdbcProviderName=" + jdbcProviderName + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The class is final, so this check behaves like instanceof.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		AusJDBCDataSource other = (AusJDBCDataSource) obj;
	    
		// EqualsBuilder compares the longs by value and the strings null-safely via equals. These
		// five fields must match the ones in hashCode.
		return new EqualsBuilder()
				.append(this.id, other.getId())
				.append(this.clusterId, other.getClusterId())
				.append(this.providerId, other.getProviderId())
				.append(this.name, other.getName())
				.append(this.jndiName, other.getJndiName())
				.isEquals();
	}	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same five fields as equals, so equal objects always hash alike, with
		// HashCodeBuilder's default seeds.
		return new HashCodeBuilder()
		           .append(this.id)
		           .append(this.clusterId)
		           .append(this.providerId)
		           .append(this.name)
		           .append(this.jndiName).hashCode();
	}
}
