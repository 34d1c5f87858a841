/*
 * Serializable value object for a handle: its id, handle string, credential and the ids of its
 * domain, profile set, type and optional subtype. Only the credential can change after
 * construction. equals compares all seven fields, while hashCode reads only the id, which keeps
 * the two consistent because equal handles always share an id.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * Data Object class for a handle
 */
public class CsHandle implements Serializable {
    private static final long serialVersionUID = -6937021024461412842L;

    private String handle = null;
    private String credential = null;
    /**
     * The -1 defaults on the primitive ids are always replaced by the sole constructor; only the
     * subtype id is boxed and may be null.
     */
    private long csDomainId = -1;
    private long csCommProfileSetId = -1;
    private long csHandleTypeId = -1;
    private Long csHandleSubTypeId = null;
    private long id = -1;

    public CsHandle(long id,
                    String handle,
                    long csDomainId,
                    String credential,
                    long csCommProfileSetId,
                    long csHandleTypeId,
                    Long csHandleSubTypeId) {
        this.id = id;
        this.handle = handle;
        this.csDomainId = csDomainId;
        this.credential = credential;
        this.csCommProfileSetId = csCommProfileSetId;
        this.csHandleTypeId = csHandleTypeId;
        this.csHandleSubTypeId = csHandleSubTypeId;
    }

    public long getId() {
        return id;
    }

    public String getHandle() {
        return handle;
    }

    public long getCsDomainId() {
        return csDomainId;
    }

    public String getCredential() {
        return credential;
    }

    public void setCredential(String credential) {
        this.credential = credential;
    }

    public long getCsCommProfileSetId() {
        return csCommProfileSetId;
    }

    public long getCsHandleTypeId() {
        return csHandleTypeId;
    }

    public Long getCsHandleSubTypeId() {
        return csHandleSubTypeId;
    }

    @Override
    public String toString() {
        return "CsHandle[id=" + id + ", handle=" + handle + ", csDomainId=" + csDomainId + ", credential=" + credential + ", csCommProfileSetId=" + csCommProfileSetId + ", csHandleTypeId=" + csHandleTypeId + ", csHandleSubTypeId=" + csHandleSubTypeId + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }

        if (o == this) {
            return true;
        }

        // Uses an instanceof test rather than a class comparison, so a subclass instance with
        // matching fields compares equal; handle, subtype and credential get null-safe checks.
        if (o instanceof CsHandle) {
            CsHandle compareTarget = (CsHandle) o;
            return (id == compareTarget.id) &&
                    ((handle == null) ? compareTarget.handle == null : handle.equals(compareTarget.handle)) &&
                    (csDomainId == compareTarget.csDomainId) &&
                    (csCommProfileSetId == compareTarget.csCommProfileSetId) &&
                    (csHandleTypeId == compareTarget.csHandleTypeId) &&
                    ((csHandleSubTypeId == null) ? compareTarget.csHandleSubTypeId == null : csHandleSubTypeId.equals(compareTarget.csHandleSubTypeId)) &&
                    ((credential == null) ? compareTarget.credential == null : credential.equals(compareTarget.credential));
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits of the id before multiplying by 32, so id 3 hashes
        // to 96 and distinct ids can share a hash; the credential is excluded, so setCredential
        // leaves the hash unchanged.
        return 32 * (int) id;
    }
}
