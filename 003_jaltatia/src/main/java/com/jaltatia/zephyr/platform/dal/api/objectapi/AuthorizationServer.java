/*
 * Immutable, serializable value describing an authorization server by name, id, public key and
 * fingerprint. The constructor sets all four fields once, and final getters expose them. equals,
 * hashCode and toString each cover the same four fields, so two instances built from equal values
 * compare equal and hash alike.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * The class is final, so no subclass can split the exact-class check in equals.
 */
public final class AuthorizationServer implements Serializable {

	private static final long serialVersionUID = 1L;
	
	private final String authzServerName;
	
	private final String authzServerId;

	private final String publicKey;

	private final String fingerprint;

	public AuthorizationServer(String authzServerName,
			String authzServerId, String publicKey, String fingerprint) {
		super();
		this.authzServerName = authzServerName;
		this.authzServerId = authzServerId;
		this.publicKey = publicKey;
		this.fingerprint = fingerprint;
	}

	public final String getAuthzServerName() {
		return authzServerName;
	}

	public final String getAuthzServerId() {
		return authzServerId;
	}

	public final String getPublicKey() {
		return publicKey;
	}

	public final String getFingerprint() {
		return fingerprint;
	}

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (getClass() != obj.getClass()) {
            return false;
        }

        AuthorizationServer other = (AuthorizationServer) obj;

        // EqualsBuilder compares each pair null-safely, so two null names count as equal, and any
        // differing field makes isEquals false.
        return new EqualsBuilder().append(authzServerName, other.getAuthzServerName())
                .append(authzServerId, other.getAuthzServerId())
                .append(publicKey, other.getPublicKey())
                .append(fingerprint, other.getFingerprint()).isEquals();
    }

    @Override
    public int hashCode() {
        // The same four fields are appended as in equals, which keeps hashCode consistent with
        // equals when the object is a map key or set member.
        return new HashCodeBuilder().append(authzServerName).append(authzServerId)
        		.append(publicKey).append(fingerprint).toHashCode();
    }

    @Override
    public String toString() {
        // The public key and fingerprint are printed in full alongside the name and id.
        return "AuthorizationServer [authzServerName=" + authzServerName 
                                                   + ", authzServerId=" + authzServerId 
                                                   + ", publicKey=" + publicKey 
                                                   + ", fingerprint=" + fingerprint + "]";
    }
}
