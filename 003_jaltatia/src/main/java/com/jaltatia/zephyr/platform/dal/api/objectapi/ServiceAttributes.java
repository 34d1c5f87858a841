/*
 * Serializable, mutable map of named service attributes, with an activated flag derived from the
 * "activated" entry. Each path that replaces or edits the map through this class recomputes the
 * flag. Edits made directly on the map returned by getAttributes skip that step, and the flag
 * stays stale until the next addAttribute, removeAttribute or setAttributes call.
 */
package com.jaltatia.zephyr.platform.dal.api.objectapi;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ServiceAttributes implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ACTIVATED = "activated";

    private boolean activated;

    private Map<String, String> attributes;

    /**
     * Starts with an empty HashMap, so the flag is false; that matches what updateIsActivated
     * would compute for a map with no "activated" key.
     */
    public ServiceAttributes() {
        this.attributes = new HashMap<>();
        this.activated = false;
    }

    /**
     * Keeps the given map itself rather than a copy. A null map throws NullPointerException in
     * updateIsActivated.
     */
    public ServiceAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
        updateIsActivated();
    }

    public boolean isActivated() {
        return activated;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void addAttribute(final String attr, final String value) {
        this.attributes.put(attr, value);
        updateIsActivated();
    }

    public void removeAttribute(final String attr) {
        this.attributes.remove(attr);
        updateIsActivated();
    }

    public void setAttributes(final Map<String, String> attributes) {
        this.attributes = attributes;
        updateIsActivated();
    }

    /**
     * Only the text "true" in any letter case, or "1", counts as activated. For example,
     * {"activated":"TRUE"} gives true, while "yes" or a missing key (where get returns null) gives
     * false.
     */
    private void updateIsActivated() {
        this.activated =
                ("true".equalsIgnoreCase(this.attributes.get(ACTIVATED)) || "1".equalsIgnoreCase(this.attributes
                        .get(ACTIVATED)));
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append("ServiceAttributes [activated=").append(activated).append(", attributes=").append(attributes)
                .append("]");
        return builder.toString();
    }

}
