package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Authorization PKI details of an application: key pair, fingerprint, identifiers and certificate expiry.
 */

public final class AuthorizationPki implements Serializable {

    /**
     * Changing this value makes instances serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /** Public key */
    private final String publicKey;

    /** Private key */
    private final String privateKey;

    /** Fingerprint */
    private final String fingerprint;

    /** Application name */
    private final String appName;

    /** Service version id */
    private final Long serviceVersionId;

    /** Cluster id */
    private final Long clusterId;

    /** Application id */
    private final String appId;

    /** Server id */
    private final Long serverId;

    /** Vm client id */
    private final Long clientId;

    /** Authorization service identifier */
    private final String authServiceIdentifier;
    
    /** Certificate expiry */

    private final String certExpiry;

    /**
     * Creates an Authorization pki object.
     * 
     * @param publicKey
     * @param privateKey
     * @param fingerprint
     * @param appName
     * @param serviceVersionId
     * @param clusterId
     * @param appId
     * @param serverId
     * @param clientId
     * @param authServiceIdentifier
     * @param certExpiry
     */
    public AuthorizationPki(String publicKey, String privateKey, String fingerprint, String appName, Long serviceVersionId,
            Long clusterId, String appId, Long serverId, Long clientId, String authServiceIdentifier,String certExpiry
            ) {
        // No argument is checked or converted. The certificate expiry is kept as a String and is
        // never parsed here.
        super();
        this.publicKey = publicKey;
        this.privateKey = privateKey;
        this.fingerprint = fingerprint;
        this.appName = appName;
        this.serviceVersionId = serviceVersionId;
        this.clusterId = clusterId;
        this.appId = appId;
        this.serverId = serverId;
        this.clientId = clientId;
        this.authServiceIdentifier = authServiceIdentifier;
        this.certExpiry = certExpiry;
    }


    /**
     * Get the public key
     * 
     * @return Public key
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * Get the private key.
     * 
     * @return Private key
     */
    public String getPrivateKey() {
        return privateKey;
    }

    /**
     * Get the fingerprint
     * 
     * @return fingerprint
     */
    public String getFingerprint() {
        return fingerprint;
    }

    /**
     * Get the application name
     * 
     * @return Application name
     */
    public String getAppName() {
        return appName;
    }

    /**
     * Get the service version id
     * 
     * @return Service version id
     */
    public Long getServiceVersionId() {
        return serviceVersionId;
    }

    /**
     * Get the cluster id
     * 
     * @return Cluster id
     */
    public Long getClusterId() {
        return clusterId;
    }

    /**
     * Get the application id
     * 
     * @return Application id
     */
    public String getAppId() {
        return appId;
    }

    /**
     * Get the server id
     * 
     * @return Server id
     */
    public Long getServerId() {
        return serverId;
    }

    /**
     * Get the vm client id
     * 
     * @return Vm client id
     */
    public Long getClientId() {
        return clientId;
    }

    /**
     * Get the authorization service identifier
     * 
     * @return Authorization service identifier
     */
    public String getAuthServiceIdentifier() {
        return authServiceIdentifier;
    }
    
    /**
     * Get the certificate expiry
     * 
     * @return Certificate expiry
     */

    public String getCertExpiry() {
        return certExpiry;
    }


    /**
     * Two instances are equal only when their runtime classes match and all eleven fields match.
     * EqualsBuilder treats two nulls as equal.
     */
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

        AuthorizationPki other = (AuthorizationPki) obj;

        // Any field added to the class has to be appended here and in hashCode. Otherwise equal
        // objects could hash differently.
        return new EqualsBuilder().append(publicKey, other.getPublicKey()).append(privateKey, other.getPrivateKey())
                .append(fingerprint, other.getFingerprint()).append(appName, other.getAppName())
                .append(serviceVersionId, other.getServiceVersionId()).append(clusterId, other.getClusterId())
                .append(appId, other.getAppId()).append(serverId, other.getServerId()).append(clientId, other.getClientId())
                .append(certExpiry, other.certExpiry).append(authServiceIdentifier, other.getAuthServiceIdentifier()).isEquals();
    }

    /**
     * This appends the same eleven fields that equals compares, so equal instances always produce
     * the same hash.
     */
    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(publicKey).append(privateKey)
                .append(fingerprint).append(appName).append(serviceVersionId).append(clusterId).append(appId).append(serverId)
                .append(clientId).append(certExpiry).append(authServiceIdentifier).toHashCode();
    }

    @Override
    public String toString() {
        // Every field is written out as stored, except privateKey, which is masked.
        return "AuthorizationPki [publicKey=" + publicKey + ", privateKey=" + (privateKey == null ? null : "****") + ", fingerprint=" + fingerprint
                + ", appName=" + appName + ", serviceVersionId=" + serviceVersionId + ", clusterId=" + clusterId + ", appId="
                + appId + ", serverId=" + serverId + ", clientId=" + clientId + ", authServiceIdentifier="
                + authServiceIdentifier + ", certExpirt =" +certExpiry+" ]";
    }
}
