/*
 * Immutable value that ties a time range id to a routing policy id with an integer rank; all three
 * fields take part in equals and hashCode.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class TimeOfDay {
	private final long timeRangeId;
	private final long routingPolicyId;
    private final int rank;

	public TimeOfDay( long timeRangeId, long routingPolicyId, int rank ) {
		this.timeRangeId = timeRangeId;
		this.routingPolicyId = routingPolicyId;
		this.rank = rank;
	}
	public long getTimeRangeId() { return timeRangeId; }
	public long getRoutingPolicyId() { return routingPolicyId; }
	public int getRank() { return rank; }
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + rank;
		// Each long is folded into an int by xoring its high 32 bits onto its low 32 bits before
		// it is mixed in; rank is added unchanged.
		result = prime * result + (int) (routingPolicyId ^ (routingPolicyId >>> 32));
		result = prime * result + (int) (timeRangeId ^ (timeRangeId >>> 32));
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
		TimeOfDay other = (TimeOfDay) obj;
		if (rank != other.rank)
			return false;
		if (routingPolicyId != other.routingPolicyId)
			return false;
		if (timeRangeId != other.timeRangeId)
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "TimeOfDay [timeRangeId=" + timeRangeId + ", routingPolicyId=" + routingPolicyId + ", rank=" + rank
				+ "]";
	}	
}
