/*
 * Immutable record of one attribute row that compares by value. The seven-argument constructor
 * sets global to false and serviceName to null. getCombinedKey joins the template and service ids.
 * equals and hashCode use the same nine fields through commons-lang builders, so equal objects
 * have equal hashes, while toString prints only six fields.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * A service attribute value of a template (zr_attribute_value with its metadata and service name).
 * Equal when all fields are equal, so a reloaded unchanged row equals its cached copy.
 */
public class AusAttribute {

    private final Long id;
    private final String name;
    private final String value;
    private final Long templateId;
    private final Long serviceId;
    /**
     * factoryDefault, enterpriseOverride and global have no getters and are read only by equals
     * and hashCode.
     */
    private final String factoryDefault;
    private final String enterpriseOverride;
    private final boolean global;
    private final String serviceName;

    public AusAttribute(Long id, String name, String value, Long templateId, Long serviceId,
            String factoryDefault, String enterpriseOverride) {
        // An object built this way equals one built with the nine-argument form and false, null.
        this(id, name, value, templateId, serviceId, factoryDefault, enterpriseOverride, false, null);
    }

    public AusAttribute(Long id, String name, String value, Long templateId, Long serviceId,
            String factoryDefault, String enterpriseOverride, boolean global, String serviceName) {
        this.id = id;
        this.name = name;
        this.value = value;
        this.templateId = templateId;
        this.serviceId = serviceId;
        this.factoryDefault = factoryDefault;
        this.enterpriseOverride = enterpriseOverride;
        this.global = global;
        this.serviceName = serviceName;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * The underscore getter names are kept as they stand; each returns its camel-case field.
     */
    public Long getTemplate_id() {
        return templateId;
    }

    public Long getService_id() {
        return serviceId;
    }

    public String getService_name() {
        return serviceName;
    }

    /**
     * The key AusAttributeDAO looks attributes up by: template id and service id as text,
     * separated by a colon.
     */
    public String getCombinedKey() {
        // Leading "" makes this string concatenation, so a null id prints as "null": 12 and 3 give
        // "12:3", while 5 and null give "5:null".
        return "" + templateId + ":" + serviceId;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        // Classes must match exactly, so a subclass instance never equals an AusAttribute.
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        AusAttribute that = (AusAttribute) other;
        // EqualsBuilder is null-safe and compares objects with equals, so Long ids match by value,
        // not identity.
        return new EqualsBuilder().append(id, that.id).append(name, that.name).append(value, that.value)
                .append(templateId, that.templateId).append(serviceId, that.serviceId)
                .append(factoryDefault, that.factoryDefault).append(enterpriseOverride, that.enterpriseOverride)
                .append(global, that.global).append(serviceName, that.serviceName).isEquals();
    }

    @Override
    public int hashCode() {
        // Same fields in the same order as equals.
        return new HashCodeBuilder().append(id).append(name).append(value).append(templateId).append(serviceId)
                .append(factoryDefault).append(enterpriseOverride).append(global).append(serviceName).toHashCode();
    }

    @Override
    public String toString() {
        // factoryDefault, enterpriseOverride and global are left out, so two unequal objects can
        // print alike.
        return "AusAttribute [id=" + id + ", name=" + name + ", value=" + value + ", templateId=" + templateId
                + ", serviceId=" + serviceId + ", serviceName=" + serviceName + "]";
    }
}
