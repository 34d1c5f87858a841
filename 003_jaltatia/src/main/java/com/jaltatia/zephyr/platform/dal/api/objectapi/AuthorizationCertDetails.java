/*
 * Holds an authorization service's certificate data for one node: an id, the service identifier,
 * the certificate text, a node id and a parsed RSA public key. All fields are final and set by the
 * single constructor. equals, hashCode and toString use only the first four, so the key never
 * affects equality.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;
import java.security.interfaces.RSAPublicKey;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class AuthorizationCertDetails implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String authServiceIdentifier;
	private final String certs;
	/**
	 * Primitive long, so it cannot be null, unlike the boxed id.
	 */
	private final long nodeId;
	private final Long id;
	/**
	 * Left out of equals and hashCode, so two instances with the same certs string but different
	 * key objects compare equal.
	 */
	private final RSAPublicKey rsaPublickKey;

	public AuthorizationCertDetails(Long id, String authServiceIdentifier, String certs,
									long nodeId, RSAPublicKey rsaPublickKey) {
		this.id = id;
		this.authServiceIdentifier = authServiceIdentifier;
		this.certs = certs;
		this.nodeId = nodeId;
		this.rsaPublickKey = rsaPublickKey;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public Long getId() {
		return this.id;
	}

	public String getAuthServiceIdentifier() {
		return this.authServiceIdentifier;
	}

	public String getCerts() {
		return this.certs;
	}

	public long getNodeId() {
		return this.nodeId;
	}

	public RSAPublicKey getRsaPublickKey() {
		return this.rsaPublickKey;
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
		AuthorizationCertDetails that = (AuthorizationCertDetails) other;
		return new EqualsBuilder()
				.append(id, that.getId())
				.append(authServiceIdentifier, that.getAuthServiceIdentifier())
				.append(certs, that.getCerts())
				.append(nodeId, that.getNodeId())
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(id)
				.append(authServiceIdentifier)
				.append(certs)
				.append(nodeId)
				.toHashCode();
	}

	@Override
	public String toString() {
		return "AuthorizationCertDetails [id=" + id + ",authServiceIdentifier=" + authServiceIdentifier + ", certs=" + certs +
			   ", nodeId=" + nodeId + "]";
	}
}
