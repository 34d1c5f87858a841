/*
 * Immutable, serializable result value holding a user community id, a survivability server id, a
 * local flag and a flag reporting whether the database changed. Fields are set once in the
 * constructor. equals and hashCode use all four fields, and the two Long fields may be null.
 */
package com.jaltatia.asm.datamgr.objectapi;

import java.io.Serializable;

public class DynamicSMAssignResponse implements Serializable
{
	private final Long		userCommunityId;
	private final Long		survivabilityServerId;
	private final boolean	isLocal;
	private final boolean	dbChanged;

	/**
	 * This fixed constant keeps the serialized form compatible; changing it breaks deserialization
	 * of instances written earlier.
	 */
	private static final long	serialVersionUID	= -9011702100846087112L;

	public DynamicSMAssignResponse(Long userCommunityId,
			Long survivabilityServerId, boolean isLocal, boolean dbChanged)
	{
		super();
		this.userCommunityId = userCommunityId;
		this.survivabilityServerId = survivabilityServerId;
		this.isLocal = isLocal;
		this.dbChanged = dbChanged;
	}

	public Long getUserCommunityId()
	{
		return userCommunityId;
	}

	public Long getSurvivabilityServerId()
	{
		return survivabilityServerId;
	}

	public boolean isLocal()
	{
		return isLocal;
	}

	public boolean isDbChanged()
	{
		return dbChanged;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Worked case with both Longs null and both flags false: 31+1237 = 1268, then 31*1268+1237
		// = 40545, then 40545*31 = 1256895, then 1256895*31 = 38963745.
		result = prime * result + (dbChanged ? 1231 : 1237);
		result = prime * result + (isLocal ? 1231 : 1237);
		result = prime
				* result
				+ ((survivabilityServerId == null) ? 0 : survivabilityServerId
						.hashCode());
		result = prime * result
				+ ((userCommunityId == null) ? 0 : userCommunityId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
		{
			return true;
		}
		if (obj == null)
		{
			return false;
		}
		if (getClass() != obj.getClass())
		{
			return false;
		}
		DynamicSMAssignResponse other = (DynamicSMAssignResponse) obj;
		// The primitive flags are compared first, so the cheap checks run before the null-safe
		// Long comparisons.
		if (dbChanged != other.dbChanged)
		{
			return false;
		}
		if (isLocal != other.isLocal)
		{
			return false;
		}
		if (survivabilityServerId == null)
		{
			if (other.survivabilityServerId != null)
			{
				return false;
			}
		}
		else if (!survivabilityServerId.equals(other.survivabilityServerId))
		{
			return false;
		}
		if (userCommunityId == null)
		{
			if (other.userCommunityId != null)
			{
				return false;
			}
		}
		else if (!userCommunityId.equals(other.userCommunityId))
		{
			return false;
		}
		return true;
	}

	@Override
	public String toString()
	{
		return "DynamicSMAssignResponse[userCommunityId=" + userCommunityId
				+ ", survivabilityServerId=" + survivabilityServerId
				+ ", isLocal=" + isLocal + ", dbChanged=" + dbChanged + "]";
	}

}
