/*
 * Immutable serializable record that ties a SIP entity id to an adaptation id, plus an integer
 * order value. All four fields take part in equals and hashCode, so two links with the same ids
 * but different orders are distinct.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class SipEntityToAdaptation implements Serializable {
	private static final long serialVersionUID = -5691266970691637440L;
	
    private final long id;
    /**
     * These three wrapper-typed fields may be null; equals and hashCode treat a null as matching
     * only another null.
     */
    private final Long sipEntityId;
    private final Long adaptationId;
    private final Integer adaptationOrder;
    
	public SipEntityToAdaptation( long id, Long sipEntityId, Long adaptationId, Integer adaptationOrder ) {
		this.id = id;
		this.sipEntityId = sipEntityId;
		this.adaptationId = adaptationId;
		this.adaptationOrder = adaptationOrder;
	}
	public long getId() { return id; }
	public Long getSipEntityId() { return sipEntityId; }
	public Long getAdaptationId() { return adaptationId; }
	public Integer getAdaptationOrder() { return adaptationOrder; }

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the four fields with the usual multiplier of 31, mapping null to 0 and folding the
		// long id into an int by xoring its high and low halves. It uses the same fields as
		// equals, so equal objects hash equally.
		result = prime * result + ((adaptationId == null) ? 0 : adaptationId.hashCode());
		result = prime * result + ((adaptationOrder == null) ? 0 : adaptationOrder.hashCode());
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((sipEntityId == null) ? 0 : sipEntityId.hashCode());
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
		SipEntityToAdaptation other = (SipEntityToAdaptation) obj;
		if (adaptationId == null) {
			if (other.adaptationId != null)
				return false;
		} else if (!adaptationId.equals(other.adaptationId))
			return false;
		if (adaptationOrder == null) {
			if (other.adaptationOrder != null)
				return false;
		} else if (!adaptationOrder.equals(other.adaptationOrder))
			return false;
		if (id != other.id)
			return false;
		if (sipEntityId == null) {
			if (other.sipEntityId != null)
				return false;
		} else if (!sipEntityId.equals(other.sipEntityId))
			return false;
		return true;
	}
	@Override
	public String toString() {
		return "SipEntityToAdaptation [id=" + id + ", sipEntityId=" + sipEntityId + ", adaptationId=" + adaptationId
				+ ", adaptationOrder=" + adaptationOrder + "]";
	}
	
}
