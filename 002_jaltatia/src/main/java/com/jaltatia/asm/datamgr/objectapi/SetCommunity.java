/*
 * Pairs a comm profile set id with a user community id as an immutable value compared by content,
 * so it can serve as a key in hash-based collections; either id may be null, and nulls in the same
 * position count as equal.
 */
package com.jaltatia.asm.datamgr.objectapi;

public class SetCommunity {
	
	private final Long commProfileSetId;
	
	private final Long userCommunityId;

	public SetCommunity(final Long commProfileSetId, final Long userCommunityId) {
		super();
		this.commProfileSetId = commProfileSetId;
		this.userCommunityId = userCommunityId;
	}

	public Long getCommProfileSetId() {
		return commProfileSetId;
	}

	public Long getUserCommunityId() {
		return userCommunityId;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((commProfileSetId == null) ? 0 : commProfileSetId.hashCode());
		result = prime * result + ((userCommunityId == null) ? 0 : userCommunityId.hashCode());
		return result;
	}

	/**
	 * Requires the exact same class and compares the boxed ids with equals rather than ==, because
	 * Long values outside the cached range of -128 to 127 can be distinct objects with the same
	 * value.
	 */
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
		SetCommunity other = (SetCommunity) obj;
		if (commProfileSetId == null) {
			if (other.commProfileSetId != null) {
				return false;
			}
		} else if (!commProfileSetId.equals(other.commProfileSetId)) {
			return false;
		}
		if (userCommunityId == null) {
			if (other.userCommunityId != null) {
				return false;
			}
		} else if (!userCommunityId.equals(other.userCommunityId)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return "SetCommunity[commProfileSetId=" + commProfileSetId + ", userCommunityId=" + userCommunityId + "]";
	}

}
