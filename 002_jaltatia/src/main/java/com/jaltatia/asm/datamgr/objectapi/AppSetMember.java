/*
 * Holds one application set member as a serializable value: media attributes, two flags, a SIP
 * entity ID, a list of route policy IDs, a handle and URI parameters. The constructor sets every
 * field, and the class has no setters, so the class itself offers no way to change a field after
 * construction.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.List;

/**
 * A member of an application set.
 */
public class AppSetMember implements Serializable {

    /** Generated serial version UID. */
    private static final long serialVersionUID = 3511360085052312971L;

    private MediaAttributes mediaAttributes;

    private boolean mandatory;

    private boolean primaryFS;

    private long sipEntityId;

    private List<Long> routePolicyIDs;

    private String handle;

    private String uriParams;

    /**
     * Construct a new instance.
     */
    public AppSetMember(MediaAttributes mediaAttributes, boolean mandatory,
                        boolean primaryFS, long sipEntityId,
                        List<Long> routePolicyIDs, String handle,
                        String uriParams) {
        super();
        this.mediaAttributes = mediaAttributes;
        this.mandatory = mandatory;
        this.primaryFS = primaryFS;
        this.sipEntityId = sipEntityId;
        // The list reference is stored as passed, so later changes the caller makes to that list
        // show through getRoutePolicyIDs; null is accepted too.
        this.routePolicyIDs = routePolicyIDs;
        this.handle = handle;
        this.uriParams = uriParams;
    }

    public MediaAttributes getMediaAttributes() {
        return this.mediaAttributes;
    }

    public boolean getMandatory() {
        return this.mandatory;
    }

    public boolean getPrimaryFS() {
        return this.primaryFS;
    }

    public long getSipEntityId() {
        return this.sipEntityId;
    }

    public List<Long> getRoutePolicyIDs() {
        return this.routePolicyIDs;
    }

    public String getHandle() {
        return this.handle;
    }

    public String getURIParams() {
        return this.uriParams;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Lists every field for debugging; string concatenation prints a null list, string or
        // media object as "null" instead of throwing.
        return "AppSetMember["
                + "mediaAttributes=" + mediaAttributes
                + ", mandatory=" + mandatory
                + ", primaryFS=" + primaryFS
                + ", sipEntityId=" + sipEntityId
                + ", routePolicyIDs=" + routePolicyIDs
                + ", handle=" + handle
                + ", uriParams=" + uriParams
                + "]";
    }
}
