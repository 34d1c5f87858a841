/*
 * Value key for a contact's handle map that pairs a handle string with its type. Equal pairs hash
 * alike, so they find the same map entry.
 */
package com.jaltatia.ustore.objectapi;

import java.util.Objects;

/**
 * Key of a contact's handle map (the handledatakey user type): handle and its type.
 */
public class HandleDataKey {
    private final String handle;
    private final String type;

    public HandleDataKey(String handle, String type) {
        this.handle = handle;
        this.type = type;
    }

    public String getHandle() {
        return handle;
    }

    public String getType() {
        return type;
    }

    /**
     * hashCode and equals both use exactly handle and type, and either may be null. Changing the
     * fields used by one without the other breaks map lookups.
     */
    @Override
    public int hashCode() {
        return Objects.hash(handle, type);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of the getClass test, a subclass instance never equals a HandleDataKey, even
        // with the same fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HandleDataKey other = (HandleDataKey) obj;
        return Objects.equals(handle, other.handle) && Objects.equals(type, other.type);
    }

    @Override
    public String toString() {
        return "HandleDataKey [handle=" + handle + ", type=" + type + "]";
    }
}
