/*
 * Immutable, serializable settings of a push-notification provider: how it is reached (company
 * domain, address, port), its system id, a private and a public key, and whether a forward proxy
 * is used. toString replaces the private key with asterisks, which keeps it out of any log that
 * prints the object.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * A push-notification provider: where it is and the keys to use.
 */
public class PushNotificationProvider implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Long id;
    private final String name;
    private final String companyDomain;
    private final String address;
    /**
     * A primitive int with no range check in the constructor, so any value, including 0 or a
     * negative one, is stored as given.
     */
    private final int port;
    private final String systemId;
    /**
     * Held as a plain String and returned unchanged by getKeyPrivate; only toString hides it.
     */
    private final String keyPrivate;
    private final String keyPublic;
    private final boolean useFwdProxy;

    public PushNotificationProvider(Long id, String name, String companyDomain, String address, int port, String systemId, String keyPrivate, String keyPublic, boolean useFwdProxy) {
        this.id = id;
        this.name = name;
        this.companyDomain = companyDomain;
        this.address = address;
        this.port = port;
        this.systemId = systemId;
        this.keyPrivate = keyPrivate;
        this.keyPublic = keyPublic;
        this.useFwdProxy = useFwdProxy;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCompanyDomain() {
        return companyDomain;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getKeyPrivate() {
        return keyPrivate;
    }

    public String getKeyPublic() {
        return keyPublic;
    }

    public boolean isUseFwdProxy() {
        return useFwdProxy;
    }

    @Override
    public String toString() {
        // Prints "****" when a private key is set and "null" when it is not, so the output still
        // shows whether one exists. The public key and every other field are printed in full.
        return "PushNotificationProvider [" + "id=" + id + ", " + "name=" + name + ", " + "companyDomain=" + companyDomain + ", " + "address=" + address + ", " + "port=" + port + ", " + "systemId=" + systemId + ", " + "keyPrivate=" + (keyPrivate == null ? null : "****") + ", " + "keyPublic=" + keyPublic + ", " + "useFwdProxy=" + useFwdProxy + "]";
    }
}
