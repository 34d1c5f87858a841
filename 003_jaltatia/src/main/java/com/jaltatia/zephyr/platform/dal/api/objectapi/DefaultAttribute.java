/*
 * Pairs an attribute name with its factory and enterprise default values for a service id, plus an
 * optional attribute id. equals and hashCode cover the same five fields with null-safe checks, so
 * they agree; toString leaves out the attribute id.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

public class DefaultAttribute {

	private final Long serviceId;
	private final String attributeName;
	private final String defaultFactoryValue;
	private final String defaultEnterpriseValue;
	/**
	 * Not final because only the five-argument constructor sets it; the four-argument constructor
	 * leaves it null.
	 */
	private Long attributeId;
	
	/**
	 * The id argument is stored as serviceId and read back through getService_id.
	 */
	public DefaultAttribute(Long id, String attributeName, String defaultFactoryValue, String defaultEnterpriseValue) {
		this.serviceId = id;
		this.attributeName = attributeName;
		this.defaultFactoryValue = defaultFactoryValue;
		this.defaultEnterpriseValue = defaultEnterpriseValue;
	}
	
	public DefaultAttribute(Long id, String attributeName, String defaultFactoryValue, String defaultEnterpriseValue, Long attributeId) {
	    this.serviceId = id;
	    this.attributeName = attributeName;
	    this.defaultFactoryValue = defaultFactoryValue;
	    this.defaultEnterpriseValue = defaultEnterpriseValue;
	    this.attributeId = attributeId;
	}
	
	public String getAttributeName() {
		return attributeName;
	}

	public String getDefaultFactoryValue() {
		return defaultFactoryValue;
	}

	public String getDefaultEnterpriseValue() {
		return defaultEnterpriseValue;
	}

	public Long getService_id() {
		return serviceId;
	}
	
	 public Long getAttributeId() {
	        return attributeId;
	    }

	@Override
	public int hashCode() {
		// Folds the fields with multiplier 31 in a fixed order, and a null field adds 0; with
		// every field null the result steps 1, 31, 961, 29791, 923521, 28629151.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attributeName == null) ? 0 : attributeName.hashCode());
		result = prime
				* result
				+ ((defaultEnterpriseValue == null) ? 0
						: defaultEnterpriseValue.hashCode());
		result = prime
				* result
				+ ((defaultFactoryValue == null) ? 0
						: defaultFactoryValue.hashCode());
		result = prime * result
				+ ((serviceId == null) ? 0 : serviceId.hashCode());
        result = prime * result + ((attributeId == null) ? 0 : attributeId.hashCode());

		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Each field is checked null-safely in turn, and the first mismatch returns false; an
		// instance from the four-argument constructor, whose attributeId is null, never equals one
		// with attributeId set, even when the other four fields match.
		DefaultAttribute other = (DefaultAttribute) obj;
		if (attributeName == null) {
			if (other.attributeName != null)
				return false;
		} else if (!attributeName.equals(other.attributeName))
			return false;
		if (defaultEnterpriseValue == null) {
			if (other.defaultEnterpriseValue != null)
				return false;
		} else if (!defaultEnterpriseValue.equals(other.defaultEnterpriseValue))
			return false;
		if (defaultFactoryValue == null) {
			if (other.defaultFactoryValue != null)
				return false;
		} else if (!defaultFactoryValue.equals(other.defaultFactoryValue))
			return false;
		if (serviceId == null) {
			if (other.serviceId != null)
				return false;
		} else if (!serviceId.equals(other.serviceId))
			return false;
        if (attributeId == null) {
            if (other.attributeId != null)
                return false;
        } else if (!attributeId.equals(other.attributeId))
            return false;
		return true;
	}

	@Override
	public String toString() {
		// attributeId is not printed, so two unequal instances that differ only in that field
		// produce the same text.
		return "DefaultAttribute [service_id=" + serviceId + ", attributeName=" + attributeName
				+ ", defaultFactoryValue=" + defaultFactoryValue
				+ ", defaultEnterpriseValue=" + defaultEnterpriseValue + "]";
	}
}
