package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * This object represents an ASM application or feature. It holds the media
 * attributes and the name/value attributes of the application.
 */
public class AsmApplication implements Serializable {

    private static final long serialVersionUID = -4070954004351099388L;
    protected long id;
    protected long sipEntityId;
    protected MediaAttributes mediaAttributes;
    /**
     * Never null, since both constructors create it. getHandle and getURIParams read fixed keys
     * from it.
     */
    protected Map<String, String> attributes;

    /**
     * This copy constructor copies the media attributes and the attribute map
     * so the top-level fields are not shared.
     * 
     * @param that
     */
    public AsmApplication(AsmApplication that) {
        this.id = that.id;
        this.sipEntityId = that.sipEntityId;
        // Uses MediaAttributes' copy constructor. Strings are immutable, so the copied map is
        // independent.
        this.mediaAttributes = new MediaAttributes(that.mediaAttributes);
        this.attributes = new HashMap<String, String>();
        this.attributes.putAll(that.attributes);
    }

    /**
     * Basic constructor.
     * 
     * @param id
     * @param sipEntityId
     * @param mediaAttributes
     */
    public AsmApplication(long id, long sipEntityId,
            MediaAttributes mediaAttributes) {
        this.id = id;
        this.sipEntityId = sipEntityId;
        // Stored by reference and may be null; equals and hashCode allow for that.
        this.mediaAttributes = mediaAttributes;
        this.attributes = new HashMap<String, String>();
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public long getId() {
        return id;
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
        // Returns null when the attribute is absent.
        return attributes.get("Application Handle");
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public String getURIParams() {
        return attributes.get("URI Parameters");
    }

    /**
     * Basic accessor.
     * 
     * @param name
     *            to look up
     * @return the value of an attribute
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /**
     * Basic accessor.
     * 
     * @return
     */
    public Map<String, String> getAttributes() {
        // The view is read-only but live, reflecting later setAttribute calls.
        return Collections.unmodifiableMap(attributes);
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
     * Basic executor for new MediaAttributes if required.
     * 
     * @param mediaAttributes
     *            Stores the given new MediaAttributes in the instance variable.
     */
    public void setMediaAttributes(MediaAttributes mediaAttributes) {
        this.mediaAttributes = mediaAttributes;
    }

    /**
     * Basic executor.
     * 
     * @param name
     */
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * Basic executor.
     */
    public void removeAllAttributes() {
        attributes.clear();
    }

    /**
     * Basic executor.
     * 
     * @param name
     * @param value
     */
    public void setAttribute(String name, String value) {
        attributes.put(name, value);
    }

    /**
     * Use to set attribute value pairs.
     * 
     * @param attributes
     */
    public void setAttributes(Map<String, String> attributes) {
        // The map is cleared first, so passing this object's own getAttributes() view leaves it
        // empty. Later changes to the argument are not seen.
        this.attributes.clear();
        this.attributes.putAll(attributes);
    }

    /**
     * Equal when id, sipEntityId, mediaAttributes and attributes are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (obj instanceof AsmApplication) {
            // mediaAttributes is compared null-safely and attributes by content.
            return (id == ((AsmApplication) obj).id)
                    && (sipEntityId == ((AsmApplication) obj).sipEntityId)
                    && ((mediaAttributes == ((AsmApplication) obj).mediaAttributes) ||
                     (mediaAttributes != null && mediaAttributes
                    .equals(((AsmApplication) obj).mediaAttributes)))
                    && attributes.equals(((AsmApplication) obj).attributes);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Attributes are excluded, so objects differing only in attributes share a hash. Example:
        // id=1, sipEntityId=2, null media gives 96.
        return 32 * (int) (id + sipEntityId
                + (mediaAttributes == null ? 0 : mediaAttributes.hashCode()));
    }

    /**
     * Returns a string as id: <id> sipEntity: <sipEntity> mediaAttributes:
     * <mediaAttributes> attributes: <attributes>
     * 
     * @return
     */
    @Override
    public String toString() {
        return "AsmApplication[" + "id = " + id + ", sipEntityId = "
                + sipEntityId + ", mediaAttributes = " + mediaAttributes
                + ", attributes = " + attributes + "]";
    }
}
