/*
 * Serializable value object holding a comm profile's id, type, owning profile-set id and preferred
 * handle id. The id, type and set id are fixed at construction, and only the preferred handle id
 * can change afterwards. equals, hashCode and toString each read all four fields.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * DO class for a Comm Profile
 */
public class CsCommProfile implements Serializable {
    private static final long serialVersionUID = 793837234237190445L;

    protected final long id;
    protected final String type;
    protected final Long csCommProfileSetId;
    protected Long preferredHandleId;

    /**
     * The id parameter is a boxed Long stored into a primitive long, so passing null throws a
     * NullPointerException during unboxing; the other three values may be null.
     */
    public CsCommProfile(Long id, String type, Long csCommProfileSetId, Long preferredHandleId) {
        this.id = id;
        this.type = type;
        this.csCommProfileSetId = csCommProfileSetId;
        this.preferredHandleId = preferredHandleId;
    }

    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public Long getCsCommProfileSetId() {
        return csCommProfileSetId;
    }

    public Long getPreferredHandleId() {
        return preferredHandleId;
    }

    /**
     * Because equals and hashCode include this field, changing it alters both, so an instance held
     * as a key in a hash-based collection has to be removed before the change and reinserted
     * after.
     */
    public void setPreferredHandleId(Long preferredHandleId) {
        this.preferredHandleId = preferredHandleId;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((csCommProfileSetId == null) ? 0 : csCommProfileSetId.hashCode());
        // Folds the 64-bit id into an int by xoring its high and low halves; for id 5 with every
        // other field null the running result goes 31, 966, 29946, 928326.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((preferredHandleId == null) ? 0 : preferredHandleId.hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CsCommProfile other = (CsCommProfile) obj;
        if (csCommProfileSetId == null) {
            if (other.csCommProfileSetId != null)
                return false;
        } else if (!csCommProfileSetId.equals(other.csCommProfileSetId))
            return false;
        if (id != other.id)
            return false;
        if (preferredHandleId == null) {
            if (other.preferredHandleId != null)
                return false;
        } else if (!preferredHandleId.equals(other.preferredHandleId))
            return false;
        if (type == null) {
            if (other.type != null)
                return false;
        } else if (!type.equals(other.type))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CsCommProfile[" +
                "id=" + id +
                ", type=" + type +
                ", csCommProfileSetId=" + csCommProfileSetId +
                ", preferredHandleId=" + preferredHandleId +
                "]";
    }
}
