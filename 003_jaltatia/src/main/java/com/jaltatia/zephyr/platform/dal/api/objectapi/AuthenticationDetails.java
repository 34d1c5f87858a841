/*
 * Holds one authentication configuration: the mechanism name, identity-provider metadata, whether
 * auth requests and SAML responses are signed, attribute mapping values, an authentication context
 * and a user-id flag. The full constructor sets all nine fields, while the no-argument one leaves
 * the strings and id null and the flags false. No setters exist, so the fields stay as constructed
 * even though they are not final. equals, hashCode and toString all cover the same nine fields.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class AuthenticationDetails implements Serializable {
	private static final long serialVersionUID = 1L;

	private String authenticationMechanism;
	private String idpMetadata;
	private boolean isAuthRequestSigned;
	private boolean isSAMLResponseSigned;
	private Long id;
	private boolean userIdUsed;
	private String attributeName;
	private String mappedAttribute;
	private String authenticationContext;

	/**
	 * Argument order differs from field order: id comes first, and userIdUsed comes last, after
	 * authenticationContext.
	 */
	public AuthenticationDetails(Long id, String authenticationMechanism, String idpMetadata, boolean isAuthRequestSigned, boolean isSAMLResponseSigned,
								 String attributeName, String mappedAttribute, String authenticationContext, boolean userIdUsed) {
		this.id = id;
		this.authenticationMechanism = authenticationMechanism;
		this.idpMetadata = idpMetadata;
		this.isAuthRequestSigned = isAuthRequestSigned;
		this.isSAMLResponseSigned = isSAMLResponseSigned;
		this.attributeName = attributeName;
		this.mappedAttribute = mappedAttribute;
		this.authenticationContext = authenticationContext;
		this.userIdUsed = userIdUsed;
	}

	/**
	 * Every field keeps its default, so getId returns null and both signing flags report false.
	 */
	public AuthenticationDetails () {
	}

	/**
	 * Static accessor for the serialization version, which is 1.
	 */
	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public Long getId () {
		return id;
	}

	public String getAuthenticationMechanism () {
		return authenticationMechanism;
	}

	public String getIdpMetadata () {
		return idpMetadata;
	}

	public boolean isAuthRequestSigned () {
		return isAuthRequestSigned;
	}

	public boolean isSAMLResponseSigned () {
		return isSAMLResponseSigned;
	}

	public String getAttributeName () {
		return attributeName;
	}

	public String getMappedAttribute () {
		return mappedAttribute;
	}

	public String getAuthenticationContext () {
		return authenticationContext;
	}

	public boolean isUserIdUsed () {
		return userIdUsed;
	}

	@Override
	public boolean equals(Object other) {
		if(this == other) {
			return true;
		}
		if(other==null) {
			return false;
		}
		if(getClass()!= other.getClass()) {
			return false;
		}
		AuthenticationDetails that = (AuthenticationDetails) other;
		// Mixes getter calls and direct field reads on that. Both read the same fields, since the
		// class is final and the getters return the fields unchanged.
		return new EqualsBuilder()
				.append(id, that.getId())
				.append(authenticationMechanism, that.getAuthenticationMechanism())
				.append(idpMetadata, that.getIdpMetadata())
				.append(isAuthRequestSigned, that.isAuthRequestSigned())
				.append(isSAMLResponseSigned, that.isSAMLResponseSigned())
				.append(attributeName, that.attributeName)
				.append(mappedAttribute, that.mappedAttribute)
				.append(authenticationContext, that.authenticationContext)
				.append(userIdUsed, that.userIdUsed)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same nine fields as equals, so equal instances hash alike; any two instances
		// built with the no-argument constructor share one hash.
		return new HashCodeBuilder()
				.append(id)
				.append(authenticationMechanism)
				.append(idpMetadata)
				.append(isAuthRequestSigned)
				.append(isSAMLResponseSigned)
				.append(attributeName)
				.append(mappedAttribute)
				.append(authenticationContext)
				.append(userIdUsed)
				.toHashCode();
	}

	@Override
	public String toString() {
		return "AuthenticationDetails [id=" + id + ",authenticationMechanism=" + authenticationMechanism + ", idpMetadata=" + idpMetadata +
			   ", isAuthRequestSigned=" + isAuthRequestSigned + ", isSAMLResponseSigned=" + isSAMLResponseSigned + ", attributeName=" + attributeName
			   + ", userIdUsed=" + userIdUsed + ", mappedAttribute=" + mappedAttribute + ", authenticationContext="
			   + authenticationContext + "]";
	}
}
