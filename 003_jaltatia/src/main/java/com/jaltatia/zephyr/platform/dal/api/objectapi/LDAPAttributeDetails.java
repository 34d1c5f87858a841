/*
 * Immutable value object that pairs an LDAP parameter name with a UPM parameter name under one UPM
 * data source id, plus a nullable row id. The class is final and the constructor sets each of its
 * four fields once, so equals, hashCode and toString see the same values for an instance's whole
 * life. Equality and hashing both cover all four fields, so instances can serve as keys in
 * hash-based sets and maps.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * POJO holding an LDAP parameter name and the matching UPM parameter name for a data source.
 */
public final class LDAPAttributeDetails implements Serializable {

    private static final long serialVersionUID = 1L;
    private final Long id;
    private final String ldapParamter;
    private final String upmParameter;
    /**
     * A primitive long, so unlike id it can never be null. A caller that holds a nullable Long
     * must unbox it before calling the constructor, and unboxing a null there throws
     * NullPointerException.
     */
    private final long upmDataSourceId;

    /**
     * Parameterized constructor
     * 
     * @param id
     *            identify the details fetched from the table.
     * @param ldapParamter
     *            name.
     * @param upmParameter
     *            name
     * @param upmDataSourceId
     *            id
     */
    public LDAPAttributeDetails(Long id, String ldapParamter, String upmParameter, long upmDataSourceId) {
        super();
        this.id = id;
        this.ldapParamter = ldapParamter;
        this.upmParameter = upmParameter;
        this.upmDataSourceId = upmDataSourceId;
    }

    public static final long getSerialversionuid() {
        return serialVersionUID;
    }

    public final Long getId() {
        return id;
    }

    public final String getLdapParamter() {
        return ldapParamter;
    }

    public final String getUpmParameter() {
        return upmParameter;
    }

    public final long getUpmDataSourceId() {
        return upmDataSourceId;
    }

    @Override
    public final boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        // Exact class comparison. Because the class is final, this gives the same result as an
        // instanceof test once null has been ruled out above.
        if (getClass() != other.getClass()) {
            return false;
        }
        final LDAPAttributeDetails that = (LDAPAttributeDetails) other;
        // EqualsBuilder compares the object fields null-safely. Two instances with a null id and
        // otherwise matching values are therefore equal.
        final EqualsBuilder builder = new EqualsBuilder().append(id, that.getId())
                .append(ldapParamter, that.getLdapParamter()).append(upmParameter, that.getUpmParameter())
                .append(upmDataSourceId, that.getUpmDataSourceId());
        return builder.isEquals();
    }

    @Override
    public final int hashCode() {
        // Hashes the same four fields that equals compares, so equal instances always get equal
        // hash codes.
        return new HashCodeBuilder().append(id).append(ldapParamter).append(upmParameter).append(upmDataSourceId)
                .toHashCode();
    }

    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder();
        // Prints every field in a fixed order, and null references appear as the text "null".
        builder.append("AuthorizationCertDetails [id=").append(id).append(",ldapParamter=").append(ldapParamter)
                .append(", upmParameter=").append(upmParameter).append(", upmDataSourceId=").append(upmDataSourceId)
                .append("]");
        return builder.toString();
    }
}
