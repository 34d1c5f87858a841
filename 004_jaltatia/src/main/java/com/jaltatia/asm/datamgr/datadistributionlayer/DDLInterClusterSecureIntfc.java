package com.jaltatia.asm.datamgr.datadistributionlayer;

/**
 * Inter-SM cluster interface for creating secure comms
 *
 */
public interface DDLInterClusterSecureIntfc {

    /**
     * Pass back the encryption key store private key password.
     */
    public String getKeyPassword();

    /**
     * Pass back the encryption key store password.
     */
    public String getStorePassword();
}
