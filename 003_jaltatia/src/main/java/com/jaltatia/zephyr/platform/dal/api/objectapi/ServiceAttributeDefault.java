/*
 * Serializable, mutable description of one attribute of a service. It holds the attribute's name,
 * two parallel default values (jaltatiaValue and clientValue), two matching changeable flags, and
 * the rules a value is checked against: a validation string, a minimum, a maximum, a pattern, a
 * null allowance and an enum set id. Every rule is kept as a plain String or boxed id, and nothing
 * in the class parses or applies them. A consumer must convert minimum and maximum and compile
 * pattern itself. One positional constructor sets every field, and each field also has a setter.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

public class ServiceAttributeDefault implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long serviceId;
    private String name;

    /**
     * The two value slots and the two changeable flags below are stored independently, and the
     * class never chooses between them.
     */
    private String jaltatiaValue;
    private String clientValue;

    /**
     * Kept as Strings rather than booleans, so any text passes through unchanged and must be
     * interpreted by the reader.
     */
    private String jaltatiaUserChangeable;
    private String clientUserChangeable;

    private String helpInfo;
    private String validation;
    /**
     * The bounds are kept as text, so comparing them numerically requires parsing by the caller. A
     * null bound is stored as null.
     */
    private String minimum;
    private String maximum;
    private String pattern;
    /**
     * Primitive, so it is always true or false, unlike the other rule fields, which may be null.
     */
    private boolean allowNull;
    private Long enumSetId;

    /**
     * Takes fourteen positional arguments, and the nine String arguments after name come one after
     * another. Swapping two of them compiles without error, so callers must follow this exact
     * order.
     */
    public ServiceAttributeDefault(final Long id, final Long serviceId, final String name, final String jaltatiaValue,
            final String clientValue, final String jaltatiaUserChangeable, final String clientUserChangeable,
            final String helpInfo, final String validation, final String minimum, final String maximum,
            final String pattern, final boolean allowNull, final Long enumSetId) {
        super();
        this.id = id;
        this.serviceId = serviceId;
        this.name = name;
        this.jaltatiaValue = jaltatiaValue;
        this.clientValue = clientValue;
        this.jaltatiaUserChangeable = jaltatiaUserChangeable;
        this.clientUserChangeable = clientUserChangeable;
        this.helpInfo = helpInfo;
        this.validation = validation;
        this.minimum = minimum;
        this.maximum = maximum;
        this.pattern = pattern;
        this.allowNull = allowNull;
        this.enumSetId = enumSetId;
    }

    public Long getId() {
        return id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    public Long getServiceId() {
        return serviceId;
    }

    public void setServiceId(final Long serviceId) {
        this.serviceId = serviceId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    public String getJaltatiaValue() {
        return jaltatiaValue;
    }

    public void setJaltatiaValue(final String jaltatiaValue) {
        this.jaltatiaValue = jaltatiaValue;
    }

    public String getClientValue() {
        return clientValue;
    }

    public void setClientValue(final String clientValue) {
        this.clientValue = clientValue;
    }

    public String getJaltatiaUserChangeable() {
        return jaltatiaUserChangeable;
    }

    public void setJaltatiaUserChangeable(final String jaltatiaUserChangeable) {
        this.jaltatiaUserChangeable = jaltatiaUserChangeable;
    }

    public String getClientUserChangeable() {
        return clientUserChangeable;
    }

    public void setClientUserChangeable(final String clientUserChangeable) {
        this.clientUserChangeable = clientUserChangeable;
    }

    public String getHelpInfo() {
        return helpInfo;
    }

    public void setHelpInfo(final String helpInfo) {
        this.helpInfo = helpInfo;
    }

    public String getValidation() {
        return validation;
    }

    public void setValidation(final String validation) {
        this.validation = validation;
    }

    public String getMinimum() {
        return minimum;
    }

    public void setMinimum(final String minimum) {
        this.minimum = minimum;
    }

    public String getMaximum() {
        return maximum;
    }

    public void setMaximum(final String maximum) {
        this.maximum = maximum;
    }

    public String getPattern() {
        return pattern;
    }

    public void setPattern(final String pattern) {
        this.pattern = pattern;
    }

    public boolean isAllowNull() {
        return allowNull;
    }

    public void setAllowNull(final boolean allowNull) {
        this.allowNull = allowNull;
    }

    public Long getEnumSetId() {
        return enumSetId;
    }

    public void setEnumSetId(final Long enumSetId) {
        this.enumSetId = enumSetId;
    }

    /**
     * Prints every field, including help text and rules. With no equals or hashCode override,
     * instances compare by identity.
     */
    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ServiceAttributeDefault [id=").append(id).append(", serviceId=").append(serviceId)
                .append(", name=").append(name).append(", jaltatiaValue=").append(jaltatiaValue).append(", clientValue=")
                .append(clientValue).append(", jaltatiaUserChangeable=").append(jaltatiaUserChangeable)
                .append(", clientUserChangeable=").append(clientUserChangeable).append(", helpInfo=").append(helpInfo)
                .append(", validation=").append(validation).append(", minimum=").append(minimum).append(", maximum=")
                .append(maximum).append(", pattern=").append(pattern).append(", allowNull=").append(allowNull)
                .append(", enumSetId=").append(enumSetId).append("]");
        return builder.toString();
    }

}
