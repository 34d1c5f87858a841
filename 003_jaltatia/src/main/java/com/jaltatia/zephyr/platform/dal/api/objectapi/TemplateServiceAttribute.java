/*
 * A mutable, serializable bean for one attribute of a template service: an id, a name, a value, a
 * user-changeable flag kept as a string, and two linking ids. Every field has a setter. No equals
 * or hashCode is declared, so two instances are equal only when they are the same object.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

public class TemplateServiceAttribute implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private String value;
    private String userChangeable;
    private Long templateServiceId;
    private Long serviceAttributeDefaultId;

    /**
     * Lowercases the name in the default locale, so "MaxSessions" is stored as "maxsessions". A
     * null name throws NullPointerException here, while the other arguments may be null.
     */
    public TemplateServiceAttribute(Long id, String name, String value, String userChangeable, Long templateServiceId, Long serviceAttributeDefaultId) {
        this.id = id;
        this.name = name.toLowerCase();
        this.value = value;
        this.userChangeable = userChangeable;
        this.templateServiceId = templateServiceId;
        this.serviceAttributeDefaultId = serviceAttributeDefaultId;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Stores the name exactly as given; the constructor's lowercasing is not repeated here.
	 */
	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getUserChangeable() {
		return userChangeable;
	}

	public void setUserChangeable(String userChangeable) {
		this.userChangeable = userChangeable;
	}

	public Long getTemplateServiceId() {
		return templateServiceId;
	}

	public void setTemplateServiceId(Long templateServiceId) {
		this.templateServiceId = templateServiceId;
	}

	public Long getServiceAttributeDefaultId() {
		return serviceAttributeDefaultId;
	}

	public void setServiceAttributeDefaultId(Long serviceAttributeDefaultId) {
		this.serviceAttributeDefaultId = serviceAttributeDefaultId;
	}

	/**
	 * Lists all six fields; null fields appear as the text null.
	 */
	@Override
	public String toString() {
		return "TemplateServiceAttribute [id=" + id + ", name=" + name
				+ ", value=" + value + ", userChangeable=" + userChangeable
				+ ", templateServiceId=" + templateServiceId
				+ ", serviceAttributeDefaultId=" + serviceAttributeDefaultId
				+ "]";
	}
	
 
}
