/*
 * Models an application with a numeric ID, a SIP entity ID, media attributes, a map of string
 * attributes and an optional list of route policy IDs. The handle and URI parameters are not
 * separate fields but entries in the attribute map, read by fixed keys. Equality compares all five
 * values. hashCode uses only the ID, the entity ID and the media attributes, so objects that are
 * equal still share a hash.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of an ASM application.
 */
public class AsmApplication implements Serializable {

    /** Generated serial version UID. */
    private static final long serialVersionUID = -4070954004351099388L;

    protected long id;

    protected long sipEntityId;

    protected MediaAttributes mediaAttributes;

    /**
     * Every constructor here fills this with a new HashMap, so the attribute methods below use it
     * without a null check.
     */
    protected Map<String, String> attributes;

    protected List<Long> routePolicyIDs;

    /**
     * Copy constructor.
     */
    public AsmApplication(AsmApplication that) {
        this.id = that.id;
        this.sipEntityId = that.sipEntityId;
        this.mediaAttributes = new MediaAttributes(that.mediaAttributes);
        // A new map, so later attribute changes on the copy do not reach the source object's map;
        // the String keys and values themselves are shared.
        this.attributes = new HashMap<String, String>();
        this.attributes.putAll(that.attributes);
        // A null list in the source stays null here; otherwise a new ArrayList holding the same
        // Long values is built.
        this.routePolicyIDs = null;
        if (that.routePolicyIDs != null) {
            this.routePolicyIDs = new ArrayList<Long>();
            this.routePolicyIDs.addAll(that.routePolicyIDs);
        }
    }

    /**
     * Construct a new instance.
     */
    public AsmApplication(long id, long sipEntityId,
                          MediaAttributes mediaAttributes) {
        super();
        this.id = id;
        this.sipEntityId = sipEntityId;
        this.mediaAttributes = mediaAttributes;
        this.attributes = new HashMap<String, String>();
        this.routePolicyIDs = null;
    }

    /**
     * Construct a new instance which don't have sip entity.
     */
    public AsmApplication(long id, List<Long> routePolicyIDs,
                          MediaAttributes mediaAttributes) {
        // Delegates with a sipEntityId of 0, then replaces the null list set by that constructor
        // with the given list reference.
        this(id, 0, mediaAttributes);
        this.routePolicyIDs = routePolicyIDs;
    }

    public long getId() {
        return this.id;
    }

    public long getSipEntityId() {
        return this.sipEntityId;
    }

    public String getHandle() {
        return this.attributes.get("Application Handle");
    }

    public String getURIParams() {
        return this.attributes.get("URI Parameters");
    }

    public String getAttribute(String name) {
        return this.attributes.get(name);
    }

    public Map<String, String> getAttributes() {
        // Returns a read-only view that still reflects later setAttribute and removeAttribute
        // calls; writing through the view throws UnsupportedOperationException.
        return Collections.unmodifiableMap(this.attributes);
    }

    public MediaAttributes getMediaAttributes() {
        return this.mediaAttributes;
    }

    public void setMediaAttributes(MediaAttributes mediaAttrs) {
        this.mediaAttributes = mediaAttrs;
    }

    public void removeAttribute(String attrName) {
        this.attributes.remove(attrName);
    }

    public void removeAllAttributes() {
        this.attributes.clear();
    }

    public void setAttribute(String attrName, String attr) {
        this.attributes.put(attrName, attr);
    }

    public void setAttributes(Map<String, String> attributes) {
        // Existing entries are dropped first, so keys missing from the argument disappear; a null
        // argument makes putAll throw NullPointerException after the clear has already emptied the
        // map.
        this.attributes.clear();
        this.attributes.putAll(attributes);
    }

    public List<Long> getRoutePolicyIDs() {
        return this.routePolicyIDs;
    }

    public void setRoutePolicyIDs(List<Long> routePolicyIDs) {
        this.routePolicyIDs = routePolicyIDs;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        if (this == o) {
            return true;
        }

        if (o instanceof AsmApplication) {
            AsmApplication a = (AsmApplication) o;
            // Two null media attributes or two null lists match through the == test; otherwise the
            // left side's equals decides. Because the check uses instanceof, a subclass instance
            // can compare equal to a plain AsmApplication.
            return ((this.id == a.id)
                    && (this.sipEntityId == a.sipEntityId)
                    && ((this.mediaAttributes == a.mediaAttributes)
                            || ((this.mediaAttributes != null)
                                    && this.mediaAttributes
                                        .equals(a.mediaAttributes)))
                    && (this.attributes.equals(a.attributes))
                    && ((this.routePolicyIDs == a.routePolicyIDs)
                            || ((this.routePolicyIDs != null)
                                    && this.routePolicyIDs
                                        .equals(a.routePolicyIDs))));
        } else {
            return false;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The long sum is cast to int, keeping its low 32 bits, then multiplied by 32; for
        // example, id 5, sipEntityId 7 and null media give 32 * 12 = 384. Leaving out attributes
        // and route policy IDs still gives equal objects equal hashes.
        return 32 * (int) (this.id + this.sipEntityId
                + ((this.mediaAttributes == null) ? 0 : this.mediaAttributes.hashCode()));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return "AsmApplication["
                + "id=" + id
                + ", sipEntityId=" + sipEntityId
                + ", mediaAttributes=" + mediaAttributes
                + ", attributes=" + attributes
                + ", routePolicyIDs=" + routePolicyIDs
                + "]";
    }
}
