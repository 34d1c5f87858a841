/*
 * Immutable value holder that pairs a profile's primitive id with five optional Long references,
 * read back only through getters. All fields are final and set once in the constructor, so an
 * instance cannot change after it is built. equals and hashCode both cover all six fields, so any
 * differing reference, including null against a value, makes two instances unequal.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class SkinnyAsmCommProfile {

	/**
	 * Primitive, so it is never null; each other reference below is a boxed Long that may be null.
	 */
	private final long id;
	private final Long userCommunityId;
	private final Long survivabilityServerId;
	private final Long homeLocationId;
	private final Long asmAssignPolicyId;
	private final Long asmRegionCommunityId;

	/**
	 * Constructor
	 */
	public SkinnyAsmCommProfile(final long id, final Long userCommunityId, final Long survivabilityServerId,
			final Long homeLocationId, final Long asmAssignPolicyId, final Long asmRegionCommunityId) {
		// Stores the arguments as given, with no null or range checks; null is accepted for every
		// Long argument.
		this.id = id;
		this.userCommunityId = userCommunityId;
		this.survivabilityServerId = survivabilityServerId;
		this.homeLocationId = homeLocationId;
		this.asmAssignPolicyId = asmAssignPolicyId;
		this.asmRegionCommunityId = asmRegionCommunityId;
	}

	/**
	 * @return the id
	 */
	public long getId() {
		return id;
	}

	/**
	 * @return the userCommunityId
	 */
	public Long getUserCommunityId() {
		return userCommunityId;
	}

	/**
	 * @return the survivabilityServerId
	 */
	public Long getSurvivabilityServerId() {
		return survivabilityServerId;
	}

	/**
	 * @return the homeLocationId
	 */
	public Long getHomeLocationId() {
		return homeLocationId;
	}

	/**
	 * @return the asmAssignPolicyId
	 */
	public Long getAsmAssignPolicyId() {
		return asmAssignPolicyId;
	}

	/**
	 * @return the asmRegionCommunityId
	 */
	public Long getAsmRegionCommunityId() {
		return asmRegionCommunityId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Folds all six fields with multiplier 31, with null contributing 0. Example: id=5 and
		// every Long null gives 1, 31, 961, 29791, then 29791*31+5=923526, then 28629306, then
		// 887508486.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((asmAssignPolicyId == null) ? 0 : asmAssignPolicyId.hashCode());
		result = prime * result + ((asmRegionCommunityId == null) ? 0 : asmRegionCommunityId.hashCode());
		result = prime * result + ((homeLocationId == null) ? 0 : homeLocationId.hashCode());
		// Folds the 64-bit id into an int by XORing its high and low halves, the same value
		// Long.hashCode returns.
		result = prime * result + (int) (id ^ (id >>> 32));
		result = prime * result + ((survivabilityServerId == null) ? 0 : survivabilityServerId.hashCode());
		result = prime * result + ((userCommunityId == null) ? 0 : userCommunityId.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Compares exact classes rather than using instanceof, so a subclass instance never equals
		// a base instance and equals stays symmetric.
		if (getClass() != obj.getClass())
			return false;
		final SkinnyAsmCommProfile other = (SkinnyAsmCommProfile) obj;
		// Boxed ids are compared with equals, because == on Long compares object identity and can
		// be false for equal values outside the small cached range.
		if (asmAssignPolicyId == null) {
			if (other.asmAssignPolicyId != null)
				return false;
		} else if (!asmAssignPolicyId.equals(other.asmAssignPolicyId))
			return false;
		if (asmRegionCommunityId == null) {
			if (other.asmRegionCommunityId != null)
				return false;
		} else if (!asmRegionCommunityId.equals(other.asmRegionCommunityId))
			return false;
		if (homeLocationId == null) {
			if (other.homeLocationId != null)
				return false;
		} else if (!homeLocationId.equals(other.homeLocationId))
			return false;
		if (id != other.id)
			return false;
		if (survivabilityServerId == null) {
			if (other.survivabilityServerId != null)
				return false;
		} else if (!survivabilityServerId.equals(other.survivabilityServerId))
			return false;
		if (userCommunityId == null) {
			if (other.userCommunityId != null)
				return false;
		} else if (!userCommunityId.equals(other.userCommunityId))
			return false;
		return true;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SkinnyAsmCommProfile[id=" + id + ", userCommunityId=" + userCommunityId + ", survivabilityServerId="
				+ survivabilityServerId + ", homeLocationId=" + homeLocationId + ", asmAssignPolicyId="
				+ asmAssignPolicyId + ", asmRegionCommunityId=" + asmRegionCommunityId + "]";
	}
}
