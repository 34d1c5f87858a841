package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The JDBCProvider object contains the information about a JDBC provider.
 */
public final class AusJDBCProvider implements Serializable {
	/**
	 * Serial version ID.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Immutable and Serializable. All seven fields take part in equals and hashCode, so any
	 * difference, including description, makes two providers unequal.
	 */
	private final long id;
	private final long sversionId;
	private final String nameVersion;
	private final String implClassName;
	private final String libraryPath;
	private final String customProperties;
	private final String description;
 
	/**
	 * Constructor to create object with mentioned attributes
	 * @param id primary key for this record
	 * @param sversionId id of the service version this JDBC provider belongs to
	 * @param nameVersion JDBC provider name and version combination
	 * @param implClassName name of the JDBC provider implementation class
	 * @param libraryPath library path of the JDBC jars
	 * @param customProperties custom properties if required by JDBC provider
	 * @param description description of this JDBC provider
	 */
	public AusJDBCProvider(long id, long sversionId, String nameVersion, String implClassName, String libraryPath,
			String customProperties, String description) {
		// Values are stored as given. Null strings are allowed and count as equal to null in
		// equals.
		this.id = id;
		this.sversionId = sversionId;
		this.nameVersion = nameVersion;
		this.implClassName = implClassName;
		this.libraryPath = libraryPath;
		this.customProperties = customProperties;
		this.description = description;
	}

	public long getId() {
		return id;
	}
	public long getSversionId() {
		return sversionId;
	}
	public String getNameVersion() {
		return nameVersion;
	}
	public String getImplClassName() {
		return implClassName;
	}
	public String getLibraryPath() {
		return libraryPath;
	}
	public String getCustomProperties() {
		return customProperties;
	}
	public String getDescription() {
		return description;
	}
	@Override
	public String toString() {
		return "AusJDBCProvider [id=" + id + ", sversionId=" + sversionId + ", nameVersion=" + nameVersion
				+ ", implClassName=" + implClassName + ", libraryPath=" + libraryPath
				+ ", customProperties=" + customProperties + ", description=" + description + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The class is final, so this matches only AusJDBCProvider itself.
		if (getClass() != obj.getClass()) {
			return false;
		}
		
		AusJDBCProvider other = (AusJDBCProvider) obj;
	    
		// Each field is compared null-safely by EqualsBuilder. Keep this field list in step with
		// hashCode so that equal providers hash alike.
		return new EqualsBuilder()
				.append(this.id, other.getId())
				.append(this.sversionId, other.getSversionId())
				.append(this.nameVersion, other.getNameVersion())
				.append(this.implClassName, other.getImplClassName())
				.append(this.libraryPath, other.getLibraryPath())
				.append(this.customProperties, other.getCustomProperties())
				.append(this.description, other.getDescription())
				.isEquals();
	}
	
	@Override
	public int hashCode() {
		// Appends the same seven fields in the same order as equals, using HashCodeBuilder's
		// default seeds.
		return new HashCodeBuilder()
		           .append(this.id)
		           .append(this.sversionId)
		           .append(this.nameVersion)
		           .append(this.implClassName)
		           .append(this.libraryPath)
		           .append(this.customProperties)
		           .append(this.description).hashCode();
	}
	
}
