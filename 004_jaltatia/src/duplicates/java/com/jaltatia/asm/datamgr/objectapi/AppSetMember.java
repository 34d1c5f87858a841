package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Description of an application.
 */
public class AppSetMember implements Serializable {

    private static final long serialVersionUID = 3511360085052312971L;
    /**
     * Serialization writes this field too, so a non-null value must itself be serializable.
     */
    private MediaAttributes mediaAttributes;
    private boolean mandatory;
    private boolean primaryFS;
    private long sipEntityId;
    private String handle;
    /**
     * There are no setters, so these references never change after construction.
     */
    private String uriParams;

    /**
     * Constructs a new Application Description.
     * 
     * @param mediaAttributes
     * @param mandatory
     * @param primaryFS
     * @param sipEntityId
     * @param handle
     * @param uriParams
     */
    public AppSetMember(MediaAttributes mediaAttributes, boolean mandatory,
            boolean primaryFS, long sipEntityId, String handle, String uriParams) {
        // Arguments are stored as given without copying, so mediaAttributes is shared with the
        // caller.
        this.mediaAttributes = mediaAttributes;
        this.mandatory = mandatory;
        this.primaryFS = primaryFS;
        this.sipEntityId = sipEntityId;
        this.handle = handle;
        this.uriParams = uriParams;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public MediaAttributes getMediaAttributes() {
        return mediaAttributes;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public boolean getMandatory() {
        return mandatory;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public boolean getPrimaryFS() {
        return primaryFS;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getSipEntityId() {
        return sipEntityId;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public String getHandle() {
        return handle;
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public String getURIParams() {
        return uriParams;
    }

    /**
     * String. For debug only.
     */
    @Override
    public String toString() {
        // Delegates to mediaAttributes' own toString; a null prints as "null".
        return "AppSetMember[mediaAttributes=" + mediaAttributes
                + ", mandatory=" + mandatory + ", primaryFS=" + primaryFS
                + ", sipEntityId=" + sipEntityId + ", handle=" + handle
                + ", uriParams=" + uriParams + "]";
    }
}
