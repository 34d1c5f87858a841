package com.jaltatia.asm.datamgr.objectapi;

import com.jaltatia.asm.core.AsmConstants;

import java.io.Serializable;

/**
 * This is the holder class of all the asset related information for a particular link.
 */
public class AssetLinkInfo implements Serializable {
    /**
     * An immutable holder: values are stored as given, and none is checked for null.
     */
    private static final long serialVersionUID = 7825995507183398857L;

    private final String entityIp;
    private final Integer assetNearEndPort;
    private final AsmConstants.TRANSPORT  assetTransport;
    
    public AssetLinkInfo(String entityIp, Integer assetNearEndPort, AsmConstants.TRANSPORT  assetTransport) {
        this.entityIp = entityIp;
        this.assetNearEndPort = assetNearEndPort;
        this.assetTransport = assetTransport;

    }
    /**
     * @return Returns the entityIp.
     */
    public String getEntityIp() {
        return entityIp;
    }
    /**
     * @return Returns the assetNearEndPort.
     */
    public Integer getAssetNearEndPort() {
        return assetNearEndPort;
    }
   
    /**
     * @return Returns the assetTransport.
     */
    public AsmConstants.TRANSPORT  getAssetTransport() {
        return assetTransport;
    }
   
    /**
     * A null entityIp means the link has no asset. Otherwise only the port is printed, not the IP
     * or the transport.
     */
    public String toString() {
        if (entityIp == null)
            return "Asset not applicable.";
        else
            return "Asset NE Port: " + assetNearEndPort;
    }

}
