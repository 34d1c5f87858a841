/*
 * Describes a registered client application: a numeric id, the app name and app id, a public key
 * with its fingerprint, a redirect URI and a certificate expiry kept as a string. All seven fields
 * are final and set by the one constructor. equals and hashCode compare every one of them, so
 * records that differ only in certExpiry are unequal.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class AuthorizationClient implements Serializable {
	private static final long serialVersionUID = 1L;
	private final long id;
	private final String clientAppName;
	private final String clientAppId;
	private final String publicKey;
	private final String fingerprint;
	private final String redirectURI;
	/**
	 * Kept as text; nothing here parses or checks it.
	 */
	private final String certExpiry;

	public AuthorizationClient(long id, String clientAppName, String clientAppId,
			String publicKey, String fingerprint, String redirectURI ,String certExpiry) {
		this.id = id;
		this.clientAppName = clientAppName;
		this.clientAppId = clientAppId;
		this.publicKey = publicKey;
		this.fingerprint = fingerprint;
		this.redirectURI = redirectURI;
		this.certExpiry = certExpiry;
	}

	public long getId() {
		return this.id;
	}

   	public final String getClientAppName() {
   		return this.clientAppName;
   	}

	public final String getClientAppId() {
		return this.clientAppId;
	}

	public final String getPublicKey() {
		return this.publicKey;
	}

	public final String getFingerprint() {
		return this.fingerprint;
	}

	public String getRedirectURI(){
		return this.redirectURI;
	}
	public String getCertExpiry(){
		return this.certExpiry;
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
		AuthorizationClient that = (AuthorizationClient) other;
		// Compares the strings null-safely and id as a primitive. The mix of getters and direct
		// field reads makes no difference, since the getters return the fields.
		return new EqualsBuilder()
				.append(clientAppName, that.getClientAppName())
				.append(clientAppId, that.getClientAppId())
				.append(publicKey, that.getPublicKey())
				.append(fingerprint, that.getFingerprint())
				.append(id, that.id)
				.append(redirectURI, that.redirectURI)
				.append(certExpiry, that.certExpiry)
				.isEquals();
	}

	@Override
	public int hashCode() {
		// Uses the same seven fields in the same order as equals.
		return new HashCodeBuilder()
				.append(clientAppName)
				.append(clientAppId)
				.append(publicKey)
				.append(fingerprint)
				.append(id)
				.append(redirectURI)
				.append(certExpiry)
				.toHashCode();
	}

	@Override
	public String toString() {
		// Prints all seven fields, including the public key and fingerprint.
		return "AuthorizationClient [id =" + id +" clientAppName=" + clientAppName + ", clientAppId=" + clientAppId +
				", publicKey=" + publicKey + ", fingerprint=" + fingerprint +
				" redirectURI =" + redirectURI +
				", cert Expiry =" + certExpiry + "]";
	}
}
