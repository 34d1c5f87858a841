/*
 * Holds one handle record as a serializable value: the handle text, its credential, the domain,
 * profile-set and type ids, and an optional subtype id. The constructor sets every field, and only
 * the credential can change afterwards. Equality compares all seven fields, while the hash depends
 * on the id alone.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class CsHandle implements Serializable {
	private static final long serialVersionUID = -6937021024461412842L;
	private String handle = null;
    private String credential = null;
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
    
    /**
     * The credential takes part in equals but not in hashCode, so changing it never alters the
     * hash, though it does change which handles this one is equal to.
     */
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
    
    public String toString() {
        return new StringBuilder().append("CsHandle[id=").append(id)
        .append(", handle=").append(handle).append(", csDomainId=").append(csDomainId)
        .append(", credential=").append(credential)
        .append(", csCommProfileSetId=").append(csCommProfileSetId)
        .append(", cdHandleTypeId=").append(csHandleTypeId)
        .append(", csHandleSubTypeId=").append(csHandleSubTypeId)
        .append("]").toString();
    }

    public boolean equals(Object o) {
        if ( o == null ) {
            return false;
        }
        if ( o == this ) {
            return true;
        }
        // Uses instanceof rather than a class comparison, so a subclass instance can equal a
        // CsHandle with the same field values; the string and subtype fields count two nulls as
        // equal.
        if (o instanceof CsHandle) {
            CsHandle other = (CsHandle)o;
            return (this.id == other.id) &&
                ((this.handle == null) ? (other.handle == null) : this.handle.equals(other.handle)) &&
                (this.csDomainId == other.csDomainId) &&
                (this.csCommProfileSetId == other.csCommProfileSetId) &&
                (this.csHandleTypeId == other.csHandleTypeId) &&
                ((this.csHandleSubTypeId == null) ? (other.csHandleSubTypeId == null) : this.csHandleSubTypeId.equals(other.csHandleSubTypeId)) &&
                ((this.credential == null) ? (other.credential == null) : this.credential.equals(other.credential));
                
        } else {
            return false;
        }
    }

    public int hashCode() {
        // Keeps the low 32 bits of the id and multiplies by 32 with int overflow, e.g. id 3 gives
        // 96. Ids that differ only in their high 32 bits collide, which stays consistent with
        // equals because equal handles always share an id.
        return (((int)this.id) * 32);
    }

}
