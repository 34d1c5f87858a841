/*
 * Assigns a region community to a storage cluster with a priority order. A nested comparator sorts
 * assignments by ascending priority and places nulls last. Ordering looks only at priorityOrder,
 * while equals and hashCode use all three fields.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;
import java.util.Comparator;

public class RegionCommunityAssign {

	private final long storageClusterId;
	private final long regionCommunityId;
	private final int priorityOrder;

	/**
	 * Returns 0 when both arguments are null and puts a null o1 after anything. A non-null o1
	 * delegates to compareTo, which returns -1 for a null o2, so nulls end up last either way; for
	 * example, priorities 3, 1 and null sort as 1, 3, null.
	 */
	public static class PriorityComparator implements Comparator<RegionCommunityAssign>, Serializable {
		private static final long serialVersionUID = -195820651428624508L;
		public PriorityComparator(){}
		@Override
		public int compare(RegionCommunityAssign o1,RegionCommunityAssign o2){
				if (o1 == null && o2 == null) return 0;
				if (o1 == null) return 1;
				return o1.compareTo(o2);
		}
	}

	public RegionCommunityAssign(final long storageClusterId, final long regionCommunityId, final int priorityOrder) {
		super();
		this.storageClusterId = storageClusterId;
		this.regionCommunityId = regionCommunityId;
		this.priorityOrder = priorityOrder;
	}

	public long getStorageClusterId() {
		return storageClusterId;
	}

	public long getRegionCommunityId() {
		return regionCommunityId;
	}

	public int getPriorityOrder() {
		return priorityOrder;
	}

	/**
	 * A lower priorityOrder, or a null argument, sorts first. Equal priorities return 0 even when
	 * the ids differ, so a sorted set or map ordered this way keeps only one of them.
	 */
	public int compareTo(final RegionCommunityAssign assign) {
		if ((assign == null) || (priorityOrder < assign.priorityOrder)) return -1;
		if (priorityOrder > assign.priorityOrder) return 1;
		return 0;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (int) (regionCommunityId ^ (regionCommunityId >>> 32));
		result = prime * result + (int) (storageClusterId ^ (storageClusterId >>> 32));
		result = prime * result + priorityOrder;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RegionCommunityAssign other = (RegionCommunityAssign) obj;
		if (regionCommunityId != other.regionCommunityId) {
			return false;
		}
		if (storageClusterId != other.storageClusterId) {
			return false;
		}
		if (priorityOrder != other.priorityOrder) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "RegionCommunityAssign[storageClusterId=" + storageClusterId + ", regionCommunityId=" + regionCommunityId
				+ ", priorityOrder=" + priorityOrder + "]";
	}

}
