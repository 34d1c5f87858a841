/*
 * Holds a contact handle string with an optional type and sub-type, all three changeable through
 * setters and all three nullable. equals and hashCode both use every field, treating a null field
 * as equal only to another null.
 */
package com.jaltatia.ustore.client.objectapi;

/**
 *  The HandleInfo class holds a contact handle with its type and sub-type.
 */

public class HandleInfo {
    /**
     * No check is made here; the constructor and setHandle accept null, which equals, hashCode and
     * toString handle without error.
     */
    private String handle;
    private String handleType;
    private String handleSubtype;
    
    /**
     * Construct a new HandleInfo
     * 
     * @param handle            Contact handle
     * @param handleType        Handle type (optional)
     * @param handleSubtype     Handle sub-type (optional)
     */
    public HandleInfo(String handle, String handleType, String handleSubtype) {
        this.handle = handle;
        this.handleType = handleType;
        this.handleSubtype = handleSubtype;
    }

    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getHandleType() {
        return handleType;
    }

    public void setHandleType(String handleType) {
        this.handleType = handleType;
    }

    public String getHandleSubtype() {
        return handleSubtype;
    }

    public void setHandleSubtype(String handleSubtype) {
        this.handleSubtype = handleSubtype;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Fields are combined in the order handle, subtype, type, so swapping the type and subtype
        // values between two instances usually gives different hashes, and equals also tells them
        // apart.
        result = prime * result + ((handle == null) ? 0 : handle.hashCode());
        result = prime * result + ((handleSubtype == null) ? 0 : handleSubtype.hashCode());
        result = prime * result + ((handleType == null) ? 0 : handleType.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so subclasses never compare equal to a HandleInfo.
        if (getClass() != obj.getClass())
            return false;
        HandleInfo other = (HandleInfo) obj;
        if (handle == null) {
            if (other.handle != null)
                return false;
        } else if (!handle.equals(other.handle))
            return false;
        if (handleSubtype == null) {
            if (other.handleSubtype != null)
                return false;
        } else if (!handleSubtype.equals(other.handleSubtype))
            return false;
        if (handleType == null) {
            if (other.handleType != null)
                return false;
        } else if (!handleType.equals(other.handleType))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // Null fields print as null; a handle x with no type gives HandleInfo [handle=x,
        // handleType=null, handleSubtype=null].
        return "HandleInfo [handle=" + handle + ", handleType=" + handleType + ", handleSubtype=" + handleSubtype
                + "]";
    }
    
}
