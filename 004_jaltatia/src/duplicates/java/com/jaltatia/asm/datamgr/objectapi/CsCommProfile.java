/*
 * Holds one profile row as a serializable value, where the id, type and set id are fixed at
 * construction and only the preferred handle id can change afterwards. Equality and hashing cover
 * all four fields, so calling setPreferredHandleId changes both. An instance held in a hash-based
 * collection has to be removed before that setter runs and added again after it.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

/**
 * CsCommProfile object.
 *
 */
public class CsCommProfile implements Serializable {
	private static final long serialVersionUID = 793837234237190445L;
	protected final long id;
	protected final String type;
	protected final Long csCommProfileSetId;
	
	protected Long preferredHandleId;
	
	/**
	 * The id arrives boxed but is stored in a primitive long, so passing null throws
	 * NullPointerException on unboxing; the other three arguments may be null.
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
	
	public void setPreferredHandleId(Long preferredHandleId) {
		this.preferredHandleId = preferredHandleId;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result	+ ((csCommProfileSetId == null) ? 0 : csCommProfileSetId.hashCode());
		// Folds the 64-bit id into an int by XORing its high and low halves, e.g. id 4294967297
		// (high half 1, low half 1) contributes 0.
		result = prime * result	+ (int) (id ^ (id >>> 32));
		result = prime * result	+ ((preferredHandleId == null) ? 0 : preferredHandleId.hashCode());
		result = prime * result	+ ((type == null) ? 0 : type.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Exact class comparison means a subclass instance is never equal to a base instance, even
		// with identical fields.
		if (getClass() != obj.getClass()) return false;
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

	public String toString() {
		return "CsCommProfile [id=" + id + ", type=" + type + ", csCommProfileSetId=" + csCommProfileSetId
				+ ", preferredHandleId=" + preferredHandleId + "]";
	}
}
